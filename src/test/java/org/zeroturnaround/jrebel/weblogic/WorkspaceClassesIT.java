/*
 * Builds a WAR whose rebel.xml sends class loading to the workspace folder ws, which excludes
 * com/acme/old. Deployed copies of HelloServlet and Old sit in WEB-INF/classes, and Lib sits only
 * in a jar under WEB-INF/lib. One answer shows where each class came from: HelloServlet and New
 * from the workspace, Old from the deployed classes, and Lib from the jar. Recompiling the
 * workspace while the server runs must change the answer on the next request.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

/** J2: the web module's classes come from the workspace that its rebel.xml names. */
public class WorkspaceClassesIT {

  /**
   * Processor names passed to assertPatched once the requests are done.
   */
  private static final String[] J2 = {"FileSourceCBP", "ZipSourceCBP", "JarFileDelegateCBP", "ExplodedJarFileCBP",
      "ClassfinderClassInfosCBP", "AggregateClassInfoFinderCBP", "ClassInfoFinderFactoryCBP", "ClassInfoImplCBP", "MultiClassFinderCBP",
      "ClassLoaderUtilsCBP", "CacheCBP"};
  private static final String LIB = "package com.acme.lib; public class Lib { public static String text() { return \"lib\"; } }";

  /**
   * The answer is a Java expression printed by doGet.
   */
  private static String servlet(String answer) {
    return "package com.acme; public class HelloServlet extends javax.servlet.http.HttpServlet { protected void doGet("
        + "javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
        + " r.getWriter().print(" + answer + "); } }";
  }

  /**
   * Tells the copies of Old apart by where they were compiled.
   */
  private static String old(String where) {
    return "package com.acme.old; public class Old { public static String text() { return \"old from " + where + "\"; } }";
  }

  /** Compiles the workspace version; Lib is compiled against only, it stays in the WAR's jar. */
  private static void workspace(File ws, String version) throws Exception {
    // Compiled together so that HelloServlet compiles against New, Old and Lib.
    ServerRun.compile(ws, "com/acme/HelloServlet.java",
        servlet("\"workspace " + version + "; \" + New.text() + \"; \" + com.acme.old.Old.text() + \"; \" + com.acme.lib.Lib.text()"),
        "com/acme/New.java", "package com.acme; public class New { public static String text() { return \"only in workspace\"; } }",
        "com/acme/old/Old.java", old("workspace"), "com/acme/lib/Lib.java", LIB);
    // With its class file gone from the workspace, Lib can come only from lib.jar.
    Files.delete(new File(ws, "com/acme/lib/Lib.class").toPath());
  }

  @Test
  public void workspaceClassesWinAndChangesShowOnTheNextRequest() throws Exception {
    // The expected log line below is built from File objects under this folder, so the canonical
    // form keeps them as absolute paths without links.
    File app = Files.createTempDirectory("app").toFile().getCanonicalFile();
    File ws = new File(app, "ws");
    File classes = new File(app, "web/WEB-INF/classes");
    File lib = new File(app, "lib");
    // The deployed versions, which the workspace must shadow except where excluded.
    ServerRun.compile(classes, "com/acme/HelloServlet.java", servlet("\"deployed\""), "com/acme/old/Old.java", old("deployed"));
    ServerRun.compile(lib, "com/acme/lib/Lib.java", LIB);
    File jar = new File(app, "web/WEB-INF/lib/lib.jar");
    jar.getParentFile().mkdirs();
    // The jar holds only Lib.class, under its package path.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new JarEntry("com/acme/lib/Lib.class"));
      out.write(Files.readAllBytes(new File(lib, "com/acme/lib/Lib.class").toPath()));
    }
    // The dir is relative to WEB-INF/classes: from app/web/WEB-INF/classes, "../../../ws" climbs
    // to app and reaches app/ws. Everything under com/acme/old is excluded from it.
    ServerRun.write(new File(classes, "rebel.xml"),
        "<application><classpath><dir name=\"../../../ws\"><exclude name=\"com/acme/old/**\"/></dir></classpath></application>");
    ServerRun.write(new File(app, "web/WEB-INF/web.xml"), "<web-app><servlet><servlet-name>hello</servlet-name>"
        + "<servlet-class>com.acme.HelloServlet</servlet-class></servlet><servlet-mapping><servlet-name>hello</servlet-name>"
        + "<url-pattern>/hello</url-pattern></servlet-mapping></web-app>");
    workspace(ws, "v1");
    try (ServerRun run = new ServerRun(app, "-Drebel.enable_test_hacks=true")) {
      // Each part of the answer names its source: workspace servlet, workspace-only New, deployed
      // Old (excluded from ws) and jar Lib.
      assertEquals("workspace v1; only in workspace; old from deployed; lib", run.request("GET /hello"));
      // Recompiled while the server runs; no redeploy follows.
      workspace(ws, "v2, changed");
      assertEquals("workspace v2, changed; only in workspace; old from deployed; lib", run.request("GET /hello"));
      String out = run.output();
      // The workspace folder must come before WEB-INF/classes in the paths the server gets, which
      // is why workspace classes win.
      assertTrue(out.contains("[WebLogic] getRebelPaths(null, [" + classes + "], false, true) -> [" + ws + ", " + classes + "]"), out);
      ServerRun.assertPatched(out, J2);
    }
  }
}
