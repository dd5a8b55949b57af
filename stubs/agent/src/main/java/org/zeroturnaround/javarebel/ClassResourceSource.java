package org.zeroturnaround.javarebel;

/** Stand-in SDK: finds the class file of a class by its dotted name, or null. */
public interface ClassResourceSource {
  Resource getClassResource(String className);
}
