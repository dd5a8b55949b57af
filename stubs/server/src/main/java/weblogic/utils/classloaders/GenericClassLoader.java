package weblogic.utils.classloaders;

import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Part of the server stand-in: the class loader of a module, over the module's class finder
 * (parent first). A class is defined with the folder or jar it came from as its CodeSource.
 */
public class GenericClassLoader extends SecureClassLoader {

  private final ClassFinder finder;

  public GenericClassLoader(ClassFinder finder, ClassLoader parent) {
    super(parent);
    this.finder = finder;
  }

  public ClassFinder getClassFinder() {
    return finder;
  }

  protected Class<?> findClass(String name) throws ClassNotFoundException {
    Source source = finder.getSource(name.replace('.', '/') + ".class");
    if (source == null) {
      throw new ClassNotFoundException(name);
    }
    try {
      byte[] bytes = source.getBytes();
      return defineClass(name, bytes, 0, bytes.length, new CodeSource(source.getCodeSourceURL(), (Certificate[]) null));
    } catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    }
  }

  /** Defines a class generated for the module; a class of that name already defined here stays. */
  public synchronized Class<?> defineCodeGenClass(String name, byte[] bytes, URL codebase) {
    Class<?> loaded = findLoadedClass(name);
    return loaded != null ? loaded : defineClass(name, bytes, 0, bytes.length);
  }

  protected URL findResource(String name) {
    Source source = finder.getSource(name);
    return source == null ? null : source.getURL();
  }

  protected Enumeration<URL> findResources(String name) {
    URL url = findResource(name);
    return url == null ? Collections.<URL>emptyEnumeration() : Collections.enumeration(Collections.singletonList(url));
  }
}
