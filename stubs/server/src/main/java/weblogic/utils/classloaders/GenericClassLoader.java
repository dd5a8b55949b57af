package weblogic.utils.classloaders;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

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
    Source source = getSource(name.replace('.', '/') + ".class");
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

  protected URL findResource(String name) {
    Source source = getSource(name);
    return source == null ? null : source.getURL();
  }

  protected Enumeration<URL> findResources(String name) {
    URL url = findResource(name);
    return url == null ? Collections.<URL>emptyEnumeration() : Collections.enumeration(Collections.singletonList(url));
  }

  /**
   * Stands in for the agent's integration of this loader: a path that a classpath folder of the
   * rebel.xml among the module's resources accepts and holds comes from that folder, ahead of the
   * module's own finder.
   */
  private Source getSource(String path) {
    Source xml = finder.getSource("rebel.xml");
    RebelSource[] dirs = xml == null ? null : RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(xml.getURL());
    for (int i = 0; dirs != null && i < dirs.length; i++) {
      File f = new File(dirs[i].getDir(), path);
      if (dirs[i].acceptPath(path) && f.isFile()) {
        return new FileSource(dirs[i].getDir().getPath(), f);
      }
    }
    return finder.getSource(path);
  }
}
