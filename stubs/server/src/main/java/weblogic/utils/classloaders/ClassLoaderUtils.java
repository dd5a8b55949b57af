package weblogic.utils.classloaders;

/**
 * Part of the server stand-in: makes the extra class loaders of a module.
 */
public class ClassLoaderUtils {

  /** A throw-away loader over the module's classes, to look at them without defining them in its loader. */
  public static GenericClassLoader createTemporaryAppClassLoader(GenericClassLoader loader) {
    return new GenericClassLoader(loader.getClassFinder(), loader.getParent());
  }
}
