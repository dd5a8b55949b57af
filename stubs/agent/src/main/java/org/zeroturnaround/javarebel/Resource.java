package org.zeroturnaround.javarebel;

import java.net.URL;

/** Stand-in SDK: a resource that a source found. */
public interface Resource {
  URL toURL();
}
