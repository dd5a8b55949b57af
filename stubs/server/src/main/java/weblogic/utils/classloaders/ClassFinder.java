package weblogic.utils.classloaders;

import java.util.Enumeration;

/**
 * Part of the server stand-in: finds the classes and resources of one part of a class path.
 */
public interface ClassFinder {

  /** The resource at the path (such as com/a/B.class or rebel.xml), or null. */
  Source getSource(String name);

  /** The class file of the class, or null. */
  Source getClassSource(String className);

  /** Every Source the finder holds. */
  Enumeration<Source> entries();

  /** The folders and jars it reads, joined with the path separator. */
  String getClassPath();
}
