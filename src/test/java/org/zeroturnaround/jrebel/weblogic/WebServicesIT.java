/*
 * Starts a server on an exploded application in a temporary folder, whose rebel.xml files point
 * modules at workspace folders. While the server runs, new class versions are compiled into those
 * folders and the same requests are sent again. The first test covers a web module and an EJB
 * module. The second covers a session bean packed in the WAR, and a servlet that gains resource
 * injection.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J10: new web services of the web module, the EJB module and the EJBs of the WAR are published on the next request, changed ones answer anew. */
public class WebServicesIT {

  /**
   * Ends in a space so it can stand right before "public class".
   */
  private static final String WS = "@javax.jws.WebService ";

  /**
   * Builds the source of a stateless bean in com.acme, and annotations must be empty or end in a
   * space. For example, bean("ShopBean", "Shop", "", "public String buy(String what)", "\"bought
   * \" + what") gives a class ShopBean implementing Shop whose buy returns "bought " + what.
   */
  private static String bean(String name, String iface, String annotations, String method, String body) {
    return "package com.acme; @javax.ejb.Stateless " + annotations + "public class " + name + " implements " + iface + " { "
        + method + " { return " + body + "; } }";
  }

  /**
   * The method is a bare signature; the semicolon is added here.
   */
  private static String iface(String name, String method) {
    return "package com.acme; public interface " + name + " { " + method + "; }";
  }

  /** An application whose modules (of those named) take their classes from the workspace ws-<module>. */
  private static File app(String... modules) throws Exception {
    // Canonical, so the absolute workspace paths written into rebel.xml have no symbolic links or
    // relative parts.
    File app = Files.createTempDirectory("app").toFile().getCanonicalFile();
    for (String module : modules) {
      // "web" writes web/WEB-INF/classes/rebel.xml and any other name writes ejb/rebel.xml, each
      // naming ws-<module>. For app("web", "ejb") the web module reads ws-web and the EJB module
      // reads ws-ejb.
      ServerRun.write(new File(app, module.equals("web") ? "web/WEB-INF/classes/rebel.xml" : "ejb/rebel.xml"),
          "<application><classpath><dir name=\"" + new File(app, "ws-" + module) + "\"/></classpath></application>");
    }
    return app;
  }

  @Test
  public void newServicesArePublishedAndChangedOnesAnswerAnew() throws Exception {
    File app = app("web", "ejb");
    ServerRun.write(new File(app, "web/WEB-INF/web.xml"), "<web-app><env-entry><env-entry-name>greeting</env-entry-name>"
        + "<env-entry-type>java.lang.String</env-entry-type><env-entry-value>hi</env-entry-value></env-entry></web-app>");
    String greeter = iface("Greeter", "String hello(String name)");
    // The greeting field has no @Resource yet, so nothing is injected and hello answers "hello " +
    // name.
    ServerRun.compile(new File(app, "ws-web"), "com/acme/Hello.java", "package com.acme; " + WS + "public class Hello { private String greeting;"
        + " public String hello(String name) { return \"hello \" + name; } }");
    ServerRun.compile(new File(app, "ws-ejb"), "com/acme/Greeter.java", greeter,
        "com/acme/GreeterBean.java", bean("GreeterBean", "Greeter", WS, "public String hello(String name)", "\"ejb hello \" + name"));
    try (ServerRun run = new ServerRun(app)) {
      assertEquals("hello bob", run.request("GET /HelloService?hello=bob"));
      assertEquals("ejb hello bob", run.request("GET /GreeterBeanService?hello=bob"));
      // Bye does not exist yet, so its service is not found.
      assertEquals("404 /ByeService", run.request("GET /ByeService?bye=bob"));
      // Hello gains @Resource on greeting, so the next request must answer with the env-entry
      // value "hi". Bye is a new service.
      ServerRun.compile(new File(app, "ws-web"), "com/acme/Hello.java", "package com.acme; " + WS + "public class Hello {"
          + " @javax.annotation.Resource(name = \"greeting\") private String greeting; public String hello(String name) { return greeting + \" \" + name; } }",
          "com/acme/Bye.java", "package com.acme; " + WS + "public class Bye { public String bye(String name) { return \"bye \" + name; } }");
      // The hello method is renamed to the operation greet, so the old hello query must give 404.
      // CounterBean is a new bean whose serviceName makes it answer at /Count and not at
      // /CounterBeanService.
      ServerRun.compile(new File(app, "ws-ejb"), "com/acme/Greeter.java", greeter, "com/acme/GreeterBean.java", bean("GreeterBean", "Greeter", WS,
          "@javax.jws.WebMethod(operationName = \"greet\") public String hello(String name)", "\"ejb hey \" + name"),
          "com/acme/Counter.java", iface("Counter", "String count(String what)"),
          "com/acme/CounterBean.java", bean("CounterBean", "Counter", "@javax.jws.WebService(serviceName = \"Count\") ", "public String count(String what)", "\"1 \" + what"));
      assertEquals("hi bob", run.request("GET /HelloService?hello=bob"));
      assertEquals("bye bob", run.request("GET /ByeService?bye=bob"));
      assertEquals("ejb hey bob", run.request("GET /GreeterBeanService?greet=bob"));
      assertEquals("404 /GreeterBeanService?hello=bob", run.request("GET /GreeterBeanService?hello=bob"));
      assertEquals("1 sheep", run.request("GET /Count?count=sheep"));
      String out = run.output();
      // The changed GreeterBean is expected to have its descriptor updated in place rather than
      // being deployed as new.
      assertTrue(out.contains("[WebLogic] Update webservice descriptor for GreeterBean in GreeterBeanService"), out);
      ServerRun.assertPatched(out, "WSEEModuleCBP", "WSEEEjbModuleCBP", "WSEEWebModuleCBP", "WsEJBDeployListenerCBP", "WSEEAnnotationProcessorCBP",
          "WSEEAnnotationProcessingModuleExtensionFactoryCBP", "JAXWSDeployedServletCBP", "WSEEWebComponentContributorCBP");
    }
  }

  /** A servlet of the WAR that answers with its field greeting, which has @Resource or not. */
  private static String greet(String annotation) {
    // The annotation must be empty or end in a space; with "" the field stays null and the servlet
    // answers "greet null".
    return "package com.acme; public class Greet extends javax.servlet.http.HttpServlet { " + annotation + "private String greeting; protected void"
        + " doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
        + " r.getWriter().print(\"greet \" + greeting); } }";
  }

  @Test
  public void newBeanOfTheWarIsCallableAndItsServicePublished() throws Exception {
    File app = app("web");
    ServerRun.write(new File(app, "web/WEB-INF/web.xml"), "<web-app><servlet><servlet-name>greet</servlet-name><servlet-class>com.acme.Greet"
        + "</servlet-class></servlet><servlet-mapping><servlet-name>greet</servlet-name><url-pattern>/greet</url-pattern></servlet-mapping>"
        + "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-value>hi</env-entry-value></env-entry></web-app>");
    // Pairs of path and source, spread into compile as its arguments.
    String[] shop = {"com/acme/Shop.java", iface("Shop", "String buy(String what)"),
        "com/acme/ShopBean.java", bean("ShopBean", "Shop", "", "public String buy(String what)", "\"bought \" + what")};
    ServerRun.compile(new File(app, "ws-web"), shop);
    ServerRun.compile(new File(app, "ws-web"), "com/acme/Greet.java", greet(""));
    try (ServerRun run = new ServerRun(app)) {
      // ShopBean has no @WebService, so it is reached only as a bean call.
      assertEquals("bought tea", run.request("CALL ShopBean buy tea"));
      assertEquals("greet null", run.request("GET /greet"));
      assertEquals("404 ClockBean", run.request("CALL ClockBean time utc"));
      // ClockBean is new and a web service, and Greet now asks for the env-entry greeting by
      // @Resource.
      ServerRun.compile(new File(app, "ws-web"), "com/acme/Clock.java", iface("Clock", "String time(String zone)"),
          "com/acme/ClockBean.java", bean("ClockBean", "Clock", WS, "public String time(String zone)", "\"noon in \" + zone"),
          "com/acme/Greet.java", greet("@javax.annotation.Resource(name = \"greeting\") "));
      assertEquals("noon in utc", run.request("CALL ClockBean time utc"));
      // With no serviceName, the service takes the class name plus "Service".
      assertEquals("noon in cet", run.request("GET /ClockBeanService?time=cet"));
      assertEquals("greet hi", run.request("GET /greet"));
      ServerRun.assertPatched(run.output(), "EjbModuleExtensionCBP", "WseeEjbModuleExtensionCBP", "WSEEEjbModuleCBP");
    }
  }
}
