/*
 * Builds an application with a GreeterBean and a HelloServlet, starts the server on it through
 * ServerRun, and drives it with typed LOOKUP, GET and CALL requests. An edited servlet and a newly
 * compiled CounterBean must be picked up, and the greeter's names must keep answering the same
 * object. The printed output is checked last.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * J8 in test mode: the names of a bean new in the workspace resolve after the reload, also after a
 * web module reload that stored and released the naming trees' bindings.
 */
public class JndiIT {

  /**
   * The servlet prints text, a space and the injected greeting, so hello("v2") with the env entry
   * below answers "v2 hi"; text goes into a Java string literal and must hold no quotes.
   */
  private static String hello(String text) {
    return "package com.acme; public class HelloServlet extends javax.servlet.http.HttpServlet { @javax.annotation.Resource(name = "
        + "\"greeting\") private String greeting; protected void doGet(javax.servlet.http.HttpServletRequest q, "
        + "javax.servlet.http.HttpServletResponse r) throws java.io.IOException { r.getWriter().print(\"" + text + " \" + greeting); } }";
  }

  @Test
  public void newBeanNamesResolveAndReboundNamesAnswerTheBoundObject() throws Exception {
    File app = EjbModuleIT.app("com/acme/Greeter.java", EjbModuleIT.GREETER, "com/acme/GreeterBean.java", EjbModuleIT.greeterBean("name"));
    ServerRun.compile(new File(app, "web/WEB-INF/classes"), "com/acme/HelloServlet.java", hello("v1"));
    // From web/WEB-INF/classes, "../../../wws" resolves to app/wws, the folder recompiled below;
    // it starts with the same v1 servlet as the deployed classes.
    ServerRun.write(new File(app, "web/WEB-INF/classes/rebel.xml"), "<application><classpath><dir name=\"../../../wws\"/></classpath></application>");
    ServerRun.compile(new File(app, "wws"), "com/acme/HelloServlet.java", hello("v1"));
    ServerRun.write(new File(app, "web/WEB-INF/web.xml"), "<web-app><servlet><servlet-name>hello</servlet-name><servlet-class>com.acme.HelloServlet"
        + "</servlet-class></servlet><servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping>"
        + "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-value>hi</env-entry-value></env-entry></web-app>");
    String global = "LOOKUP java:global/" + app.getName() + "/ejb/";
    try (ServerRun run = new ServerRun(app, "-Drebel.enable_test_hacks=true")) {
      String greeter = run.request(global + "GreeterBean!com.acme.Greeter");
      assertTrue(greeter.startsWith("com.acme.GreeterBean_GreeterBean_GreeterImpl@"), greeter);
      // Equal strings, including the identity part after "@", mean both names answer the same
      // object.
      assertEquals(greeter, run.request("LOOKUP java:app/ejb/GreeterBean!com.acme.Greeter"));
      assertEquals("404 java:app/ejb/CounterBean!com.acme.Counter", run.request("LOOKUP java:app/ejb/CounterBean!com.acme.Counter"));
      ServerRun.compile(new File(app, "wws"), "com/acme/HelloServlet.java", hello("v2"));
      assertEquals("v2 hi", run.request("GET /hello"));
      // The new bean goes into ws, not the servlet's wws folder, and is then reached by both names
      // and by CALL.
      ServerRun.compile(new File(app, "ws"), "com/acme/Counter.java", "package com.acme; public interface Counter { String count(); }",
          "com/acme/CounterBean.java", "package com.acme; @javax.ejb.Stateless public class CounterBean implements Counter {"
              + " public String count() { return \"count 1\"; } }");
      String counter = run.request(global + "CounterBean!com.acme.Counter");
      assertTrue(counter.startsWith("com.acme.CounterBean_CounterBean_CounterImpl@"), counter);
      assertEquals(counter, run.request("LOOKUP java:app/ejb/CounterBean!com.acme.Counter"));
      assertEquals("count 1", run.request("CALL CounterBean count"));
      // The greeter's global name still answers the exact string read first, so the reload did not
      // replace its binding.
      assertEquals(greeter, run.request(global + "GreeterBean!com.acme.Greeter"));
      String out = run.output();
      assertTrue(out.contains("Refreshed! 'web/comp/env'") && out.contains("found 1 changed modules"), out);
      ServerRun.assertPatched(out, "ApplicationNamingNodeCBP", "WLEventContextImplCBP", "GeneralPortableJNDIBinderCBP",
          "JavaURLContextFactoryCBP", "BasicNamingNodeCBP", "DeploymentManagerImplCBP");
    }
  }
}
