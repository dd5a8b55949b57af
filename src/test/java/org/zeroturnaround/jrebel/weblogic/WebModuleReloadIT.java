/*
 * Builds a web module with HelloServlet in both the deployed classes and a ws workspace, a web.xml
 * mapping it to /hello, and a jar whose web fragment declares the env entry greeting=hi. One
 * recompile of the workspace then adds a changed HelloServlet, an annotated GreetServlet that
 * injects greeting, and a GreetFilter on /greet. The next requests must answer with all of them,
 * and the output must report one dirty module and name each listed processor.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J3: the web module takes in new and changed servlets, filters and injected env entries on the next request. */
public class WebModuleReloadIT {

  private static final String[] J3 = {"WarCBP", "WebFragmentMergeDispatcherCBP", "WebAppServletContextCBP", "WebAppModuleCBP",
      "FilterManagerCBP", "WebAppBaseBeanImplCBP", "AnnotationProcessingManagerCBP", "WebComponentContributorCBP", "CompEnvCBP",
      "EnvironmentBuilderCBP", "EnvEntryRecordCBP", "AnnotationDetectorCBP"};
  /**
   * Source prefix ending inside the print( call; each servlet appends its argument and closing
   * braces, so hello("hello v1") prints "hello v1".
   */
  private static final String HTTP = "javax.servlet.http.HttpServlet { protected void doGet(javax.servlet.http.HttpServletRequest q, "
      + "javax.servlet.http.HttpServletResponse r) throws java.io.IOException { r.getWriter().print(";

  private static String hello(String text) {
    return "package com.acme; public class HelloServlet extends " + HTTP + "\"" + text + "\"); } }";
  }

  @Test
  public void newAndChangedComponentsAnswerOnTheNextRequest() throws Exception {
    File app = Files.createTempDirectory("app").toFile().getCanonicalFile();
    File ws = new File(app, "ws");
    File classes = new File(app, "web/WEB-INF/classes");
    ServerRun.compile(classes, "com/acme/HelloServlet.java", hello("hello v1"));
    ServerRun.compile(ws, "com/acme/HelloServlet.java", hello("hello v1"));
    // From web/WEB-INF/classes, "../../../ws" resolves to app/ws, where the first copy matches the
    // deployed one.
    ServerRun.write(new File(classes, "rebel.xml"), "<application><classpath><dir name=\"../../../ws\"/></classpath></application>");
    // Only HelloServlet is mapped, so /greet answers "404 /greet" until GreetServlet appears.
    ServerRun.write(new File(app, "web/WEB-INF/web.xml"), "<web-app><servlet><servlet-name>hello</servlet-name>"
        + "<servlet-class>com.acme.HelloServlet</servlet-class></servlet><servlet-mapping><servlet-name>hello</servlet-name>"
        + "<url-pattern>/hello</url-pattern></servlet-mapping></web-app>");
    // The fragment holds nothing but the env entry that GreetServlet's @Resource injects.
    ServerRun.jar(new File(app, "web/WEB-INF/lib/greeting.jar"), "META-INF/web-fragment.xml",
        "<web-fragment metadata-complete=\"true\"><env-entry><env-entry-name>greeting</env-entry-name>"
        + "<env-entry-type>java.lang.String</env-entry-type><env-entry-value>hi</env-entry-value></env-entry></web-fragment>");
    try (ServerRun run = new ServerRun(app)) {
      assertEquals("hello v1", run.request("GET /hello"));
      assertEquals("404 /greet", run.request("GET /greet"));
      // One compile changes HelloServlet and adds GreetServlet and GreetFilter together, so a
      // single reload must take in all three.
      ServerRun.compile(ws, "com/acme/HelloServlet.java", hello("hello v2, changed"),
          "com/acme/GreetServlet.java", "package com.acme; @javax.servlet.annotation.WebServlet(\"/greet\") public class GreetServlet extends "
              + HTTP + "\"greet \" + greeting); } @javax.annotation.Resource(name = \"greeting\") private String greeting; }",
          "com/acme/GreetFilter.java", "package com.acme; @javax.servlet.annotation.WebFilter(\"/greet\") public class GreetFilter "
              + "implements javax.servlet.Filter { public void init(javax.servlet.FilterConfig c) {} public void destroy() {} "
              + "public void doFilter(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r, javax.servlet.FilterChain c) "
              + "throws java.io.IOException, javax.servlet.ServletException { r.getWriter().print(\"[filtered] \"); c.doFilter(q, r); } }");
      // The first request after the change sees the new filter, the servlet and the injected value
      // together.
      assertEquals("[filtered] greet hi", run.request("GET /greet"));
      assertEquals("hello v2, changed", run.request("GET /hello"));
      // The same answer again shows the filter still prints its prefix once.
      assertEquals("[filtered] greet hi", run.request("GET /greet"));
      String out = run.output();
      assertTrue(out.contains("[WebLogic] We have 1 dirty modules in web"), out);
      ServerRun.assertPatched(out, J3);
    }
  }
}
