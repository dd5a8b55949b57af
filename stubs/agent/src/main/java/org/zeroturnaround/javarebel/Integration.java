package org.zeroturnaround.javarebel;

import java.net.URL;
import java.security.ProtectionDomain;

/** Stand-in SDK: registers processors and defines reloadable classes. */
public interface Integration {
  /** Runs the processor on the named class when the given loader or one of its children loads it. */
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor);

  /** Runs the processor on the named class in any loader. */
  void addIntegrationProcessor(String className, ClassBytecodeProcessor processor);

  /**
   * Defines the class in the loader, or redefines it there when it is already defined, and fires
   * the reload events. Returns null when it could not.
   */
  Class<?> defineReloadableClass(ClassLoader cl, String className, byte[] bytes, ProtectionDomain pd);

  /** No processor runs on classes that this loader loads from now on. */
  void disablePlugins(ClassLoader cl);

  /** The workspace folders (as URLs) that the rebel.xml files seen by this loader name, or null. */
  URL[] getRebelURLs(ClassLoader cl, boolean includeParents);
}
