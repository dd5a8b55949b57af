package org.zeroturnaround.javarebel;

/** Stand-in SDK: a source that can serve resources by their relative path. */
public interface ResourceSource {
  Resource getLocalResource(String path);
}
