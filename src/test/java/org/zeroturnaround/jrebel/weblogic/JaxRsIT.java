/*
 * Starts a WAR whose classes come from a workspace named by rebel.xml. It adds a resource and a
 * second application, then changes the first application's @ApplicationPath, and after each step
 * checks which URLs answer.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J11: new JAX-RS resources and applications answer on the next request, a changed @ApplicationPath moves its application. */
public class JaxRsIT {

  /**
   * Processors that assertPatched must find as applied in the output.
   */
  private static final String[] J11 = {"BaseServletContainerInitializerCBP", "WebAppServletContextCBP"};

  private static String app(String name, String path) {
    // The path is pasted as given, so "api" and "/admin/" are both used as written.
    return "package com.acme; @javax.ws.rs.ApplicationPath(\"" + path + "\") public class " + name + " extends javax.ws.rs.core.Application {}";
  }

  private static String resource(String name, String path) {
    // The resource answers "<path> from <name>", e.g. "bye from Bye".
    return "package com.acme; @javax.ws.rs.Path(\"" + path + "\") public class " + name
        + " { @javax.ws.rs.GET public String get() { return \"" + path + " from " + name + "\"; } }";
  }

  @Test
  public void newResourcesAndApplicationsAnswerAndAMovedPathIsFollowed() throws Exception {
    File app = Files.createTempDirectory("app").toFile().getCanonicalFile();
    File ws = new File(app, "ws");
    File classes = new File(app, "web/WEB-INF/classes");
    // The same two classes go into WEB-INF/classes and into ws, so the app deploys with them and
    // the workspace holds matching classes.
    for (File dir : new File[] {classes, ws}) {
      ServerRun.compile(dir, "com/acme/RestApp.java", app("RestApp", "api"), "com/acme/Hello.java", resource("Hello", "hello"));
    }
    ServerRun.write(new File(classes, "rebel.xml"), "<application><classpath><dir name=\"../../../ws\"/></classpath></application>");
    try (ServerRun run = new ServerRun(app)) {
      assertEquals("hello from Hello", run.request("GET /api/hello"));
      assertEquals("404 /api/bye", run.request("GET /api/bye"));
      // Adds a Bye resource and a second application, AdminApp, at "/admin/". No redeploy is asked
      // for.
      ServerRun.compile(ws, "com/acme/Bye.java", resource("Bye", "bye"), "com/acme/AdminApp.java", app("AdminApp", "/admin/"));
      assertEquals("bye from Bye", run.request("GET /api/bye"));
      // The new application also serves the existing Hello resource, under /admin.
      assertEquals("hello from Hello", run.request("GET /admin/hello"));
      // Moves RestApp from "api" to "rest", so /rest/bye answers and /api/bye gives 404.
      ServerRun.compile(ws, "com/acme/RestApp.java", app("RestApp", "rest"));
      assertEquals("bye from Bye", run.request("GET /rest/bye"));
      assertEquals("404 /api/bye", run.request("GET /api/bye"));
      String out = run.output();
      assertTrue(out.contains("[WebLogic] @ApplicationPath of com.acme.RestApp has changed"), out);
      ServerRun.assertPatched(out, J11);
    }
  }
}
