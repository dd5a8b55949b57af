package org.zeroturnaround.javarebel;

import java.util.Set;

/** Stand-in SDK: a servlet container initializer that can run again for the classes that were reloaded. */
public interface RebelServletContainerInitializer {
  void onReload(Set<Class<?>> classes, RebelServletContext ctx);
}
