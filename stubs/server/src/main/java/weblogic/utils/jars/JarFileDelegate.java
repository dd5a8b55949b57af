package weblogic.utils.jars;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import weblogic.utils.classloaders.Source;
import weblogic.utils.classloaders.ZipSource;

/**
 * Part of the server stand-in: a jar file as a VirtualJarFile.
 */
public class JarFileDelegate implements VirtualJarFile {

  private final JarFile jar;

  public JarFileDelegate(JarFile jar) {
    this.jar = jar;
  }

  public String getName() {
    return jar.getName();
  }

  public JarFile getJarFile() {
    return jar;
  }

  public File[] getRootFiles() {
    return new File[] {new File(jar.getName())};
  }

  public Iterator<?> entries() {
    return Collections.list(jar.entries()).iterator();
  }

  public ZipEntry getEntry(String name) {
    return jar.getEntry(name);
  }

  public Source getSource(ZipEntry entry) {
    return new ZipSource(jar, entry);
  }
}
