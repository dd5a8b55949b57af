package weblogic.utils.classloaders;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipFile;

/**
 * Part of the server stand-in: the class finder of a jar file, which reads it through a
 * ZipClassFinder.
 */
public class JarClassFinder implements ClassFinder {

  private final ClassFinder delegate;

  public JarClassFinder(File jar) throws IOException {
    delegate = new ZipClassFinder(new ZipFile(jar));
  }

  public ClassFinder getDelegate() {
    return delegate;
  }

  public Source getSource(String name) {
    return delegate.getSource(name);
  }

  public Source getClassSource(String className) {
    return delegate.getClassSource(className);
  }

  public Enumeration<Source> entries() {
    return delegate.entries();
  }

  public String getClassPath() {
    return delegate.getClassPath();
  }
}
