package weblogic.utils.jars;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

/**
 * Part of the server stand-in: opens a folder or a jar file as a VirtualJarFile.
 */
public class VirtualJarFactory {

  public static VirtualJarFile createVirtualJar(File file) throws IOException {
    return file.isDirectory() ? new ExplodedJarFile(file) : new JarFileDelegate(new JarFile(file));
  }
}
