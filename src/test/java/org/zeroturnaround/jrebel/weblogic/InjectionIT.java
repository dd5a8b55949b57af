/*
 * Compiles the sources of one app in four steps while the server runs. Step 1 has no annotations;
 * step 2 adds @Resource and @EJB fields; step 3 adds an interceptor on GreeterBean; step 4 points
 * the servlet's @EJB at a bean that does not exist. After each step the servlet and the bean are
 * called, and the answers show that the new fields got values and the interceptor took hold
 * without a redeploy.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J7: a field of the running servlet or bean that gets @Resource or @EJB is injected, and an added interceptor wraps the running bean. */
public class InjectionIT {

  /**
   * Processors that assertPatched must find as applied in the output.
   */
  static final String[] J7 = {"BaseComponentContributorCBP", "J2eeComponentContributorCBP", "Jsr250MetadataCBP", "InterceptionMetadataCBP",
      "FieldInjectionCBP", "EjbComponentContributorCBP", "InjectionBasedEjbComponentContributorCBP", "EjbComponentCreatorBrokerImplCBP",
      "EjbComponentCreatorImplCBP", "InjectionBasedEjbComponentCreatorCBP", "GenericApplicationContextCBP", "BootstrapCBP", "AdvisedSupportCBP",
      "ModuleContainerIntegrationServiceCBP", "PojoEnvironmentBeanImplCBP", "PojoAnnotationProcessingFlowCBP", "JavaURLContextFactoryCBP"};

  /** The servlet, the beans, an interceptor and a managed bean; the annotations are there from the given step on. */
  private static String[] sources(int step) {
    // Which annotations appear depends on the step: step > 1 adds the servlet's @Resource and @EJB
    // and the bean's @EJB; step > 2 adds @Interceptors(Shout.class); step > 3 changes the
    // servlet's @EJB to beanName "NoSuchBean".
    return new String[] {"com/acme/Hello.java", "package com.acme; public class Hello extends javax.servlet.http.HttpServlet { "
        + (step > 1 ? "@javax.annotation.Resource(name = \"greeting\") " : "") + "private String greeting; "
        + (step > 3 ? "@javax.ejb.EJB(beanName = \"NoSuchBean\") " : step > 1 ? "@javax.ejb.EJB " : "") + "private Counter counter; protected void doGet("
        + "javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
        + " r.getWriter().print(greeting + \" web\" + (counter == null ? \"\" : \", \" + counter.count())); } }",
        "com/acme/Greeter.java", EjbModuleIT.GREETER, "com/acme/Counter.java", "package com.acme; public interface Counter { String count(); }",
        "com/acme/CounterBean.java", "package com.acme; @javax.ejb.Stateless public class CounterBean implements Counter { private int n;"
        + " public String count() { return \"count \" + (++n); } }",
        "com/acme/GreeterBean.java", "package com.acme; @javax.ejb.Stateless " + (step > 2 ? "@javax.interceptor.Interceptors(Shout.class) " : "")
        + "public class GreeterBean implements Greeter { " + (step > 1 ? "@javax.ejb.EJB " : "") + "private Counter counter;"
        + " public String hello(String name) { return \"hello \" + name + (counter == null ? \"\" : \", \" + counter.count()); } }",
        "com/acme/Shout.java", "package com.acme; public class Shout { @javax.interceptor.AroundInvoke public Object around("
        + "javax.interceptor.InvocationContext c) throws Exception { return String.valueOf(c.proceed()).toUpperCase(); } }",
        "com/acme/Note.java", "package com.acme; @javax.annotation.ManagedBean public class Note { @javax.annotation.Resource private String note; }"};
  }

  @Test
  public void addedInjectionsAndInterceptorsReachRunningComponents() throws Exception {
    File app = Files.createTempDirectory("app").toFile().getCanonicalFile();
    File ws = new File(app, "ws");
    ServerRun.compile(ws, sources(1));
    // The EJB module takes every workspace class except Hello.class, and the WAR below takes only
    // Hello.class. The servlet therefore reloads with the web module and the beans reload with the
    // EJB module.
    ServerRun.write(new File(app, "ejb/rebel.xml"), "<application><classpath><dir name=\"../ws\"><exclude name=\"com/acme/Hello.class\"/>"
        + "</dir></classpath></application>");
    ServerRun.write(new File(app, "ejb/META-INF/beans.xml"), "<beans/>");
    ServerRun.write(new File(app, "web/WEB-INF/classes/rebel.xml"), "<application><classpath><dir name=\"../../../ws\">"
        + "<include name=\"com/acme/Hello.class\"/></dir></classpath></application>");
    // The env-entry "greeting" with value "hi" is what @Resource(name = "greeting") injects from
    // step 2 on.
    ServerRun.write(new File(app, "web/WEB-INF/web.xml"), "<web-app><servlet><servlet-name>hello</servlet-name><servlet-class>com.acme.Hello"
        + "</servlet-class></servlet><servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping>"
        + "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-value>hi</env-entry-value></env-entry></web-app>");
    try (ServerRun run = new ServerRun(app)) {
      // Step 1 has no injections: greeting is null and counter is null, so the answer is "null
      // web".
      assertEquals("null web", run.request("GET /hello"));
      assertEquals("hello bob", run.request("CALL GreeterBean hello bob"));
      ServerRun.compile(ws, sources(2));
      // Both the servlet and GreeterBean now hold a Counter reference; the count goes 1 and then 2
      // across the two calls.
      assertEquals("hi web, count 1", run.request("GET /hello"));
      assertEquals("hello bob, count 2", run.request("CALL GreeterBean hello bob"));
      ServerRun.compile(ws, sources(3));
      // Shout upper-cases the whole result of hello, counter part included.
      assertEquals("HELLO BOB, COUNT 3", run.request("CALL GreeterBean hello bob"));
      ServerRun.compile(ws, sources(4));
      // In step 4 the reference names no bean, yet the servlet still answers with the injected
      // greeting. The log then names the reference it could not resolve.
      assertTrue(run.request("GET /hello").startsWith("hi web"));
      String out = run.output();
      assertTrue(out.contains("No bean for the EJB reference com.acme.Hello/counter"), out);
      assertTrue(out.contains("Reinjecting: com.acme.Hello, instances: 1") && out.contains("Reinjecting: GreeterBean, instances: 1"), out);
      ServerRun.assertPatched(out, J7);
    }
  }
}
