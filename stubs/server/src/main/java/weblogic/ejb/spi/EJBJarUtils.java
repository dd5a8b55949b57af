package weblogic.ejb.spi;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;

import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.jars.VirtualJarFactory;
import weblogic.utils.jars.VirtualJarFile;

/** Part of the server stand-in: finds the classes of an EJB jar that carry one of the given annotations. */
public class EJBJarUtils {

  public static Set<Class<?>> getIdentityAnnotatedClasses(VirtualJarFile vjf, GenericClassLoader cl, Class[] annotations)
      throws IOException, ClassNotFoundException {
    Set<Class<?>> result = new HashSet<Class<?>>();
    for (File root : vjf.getRootFiles()) {
      VirtualJarFile jar = VirtualJarFactory.createVirtualJar(root);
      for (Iterator<?> it = jar.entries(); it.hasNext(); ) {
        String name = ((ZipEntry) it.next()).getName();
        if (name.endsWith(".class")) {
          Class<?> c = cl.loadClass(name.substring(0, name.length() - 6).replace('/', '.'));
          for (Class a : annotations) {
            if (c.isAnnotationPresent(a)) {
              result.add(c);
            }
          }
        }
      }
    }
    return result;
  }
}
