/*
 * Reads the @ApplicationPath of a JAX-RS Application class by reflection and turns it into a
 * servlet mapping pattern. It falls back to a known path when the class cannot be loaded or has no
 * such annotation.
 */
package org.zeroturnaround.jrebel.weblogic.jaxrs;

import java.lang.annotation.Annotation;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class JaxRsUtil {

  private static final Logger log = LoggerFactory.getLogger("WebLogic");

  public static String checkMapping(String knownPath, String jaxrsAppClassName, ClassLoader cl) {
    try {
      Class< ? > appClass = cl.loadClass(jaxrsAppClassName);
      for (Annotation annotation : appClass.getAnnotations()) {
        // Matching on the type name rather than a class literal finds the annotation whatever
        // package prefix or class loader it comes from.
        if (annotation.annotationType().getName().contains(".ws.rs.ApplicationPath")) {
          String path = createMappingPath(annotation);
          if (!path.equals(knownPath)) {
            log.info("@ApplicationPath of " + jaxrsAppClassName + " has changed");
          }
          return path;
        }
      }
      log.info("Skip " + jaxrsAppClassName + " it does not have @ApplicationPath");
      return knownPath;
    } catch (ClassNotFoundException e) {
      log.error(e);
      return knownPath;
    } catch (NoClassDefFoundError e) {
      log.error(e);
      return knownPath;
    } catch (NullPointerException e) {
      log.error(e);
      throw e;
    }
  }

  private static String createMappingPath(Annotation ap) {
    String path = (String) ReflectionUtil.invoke(ap, "value");
    if (!path.startsWith("/")) {
      path = "/" + path;
    }

    if (!path.endsWith("/*")) {
      if (path.endsWith("/")) {
        path += "*";
      } else {
        path += "/*";
      }
    }
    return path;
  }
}
