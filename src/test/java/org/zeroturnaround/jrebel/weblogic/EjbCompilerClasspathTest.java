/*
 * Writes a rebel.xml that names a workspace folder, then runs the EJB compiler class path through
 * WeblogicEjbClasspathUtil.processClasspath twice: once with a loader that finds that file and
 * once with one that does not.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.WeblogicEjbClasspathUtil;

/** The EJB compiler's class path: a module's workspace folders go just before its compiler cache. */
public class EjbCompilerClasspathTest {

  @TempDir
  File dir;

  @Test
  public void workspaceGoesBeforeTheCompilerCacheOnlyWhereARebelXmlNamesOne() throws Exception {
    // The same canonical path is written into rebel.xml and expected in the result, so the two
    // strings can match.
    File ws = new File(dir, "ws").getCanonicalFile();
    ws.mkdirs();
    File module = new File(dir, "ejb");
    ServerRun.write(new File(module, "rebel.xml"), "<application><classpath><dir name=\"" + ws + "\"/></classpath></application>");
    String sep = File.pathSeparator;
    // The empty entry between the two separators is gone in the expected result: "/lib/a.jar", "",
    // cache, "/lib/b.jar" becomes "/lib/a.jar", ws, cache, "/lib/b.jar".
    String cp = "/lib/a.jar" + sep + sep + "/tmp/EJBCompilerCache/1" + sep + "/lib/b.jar";
    try (URLClassLoader cl = new URLClassLoader(new URL[] {module.toURI().toURL()}, null);
        URLClassLoader plain = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null)) {
      assertEquals("/lib/a.jar" + sep + ws + sep + "/tmp/EJBCompilerCache/1" + sep + "/lib/b.jar",
          WeblogicEjbClasspathUtil.processClasspath(cp, cl));
      // The loader rooted at dir finds no rebel.xml at its top, so the call returns null.
      assertNull(WeblogicEjbClasspathUtil.processClasspath(cp, plain));
    }
  }
}
