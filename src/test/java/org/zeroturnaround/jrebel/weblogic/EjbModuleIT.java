/*
 * Deploys an EJB module that takes its classes from a workspace named by rebel.xml. It then
 * compiles new sources into that workspace while the server runs, and checks through bean calls
 * and log lines that a changed bean, a changed timer and a new bean all take effect. A second test
 * starts the server twice on one plain module folder, reached through the WAR's rebel.xml, and
 * checks that the second start does a dummy compilation and that a later change still recompiles.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J4: the EJB module deploys a bean new in its workspace and reinitializes a changed one. */
public class EjbModuleIT {

  /**
   * Processors that assertPatched must find as applied in the output of the first test.
   */
  static final String[] J4 = {"EJBModuleCBP", "EJBDeployerCBP", "MBeanDeploymentInfoImplCBP", "BeanInfoImplCBP",
      "ClientDrivenBeanInfoImplCBP", "SessionBeanInfoImplCBP", "SessionBeanBeanImplCBP", "EjbDescriptorReaderImplCBP",
      "EjbAnnotationProcessor2CBP", "ContainerTransactionBeanImplCBP", "CompositeMBeanDescriptorCBP", "AbstractDescriptorLoader2CBP",
      "EjbJarDescriptorCBP", "EjbDescriptorBeanCBP", "EJBJarUtilsCBP", "RuntimeHelperCBP", "SecurityHelperCBP", "ApplicationContextImplCBP"};
  static final String CLOCK = "package com.acme; public interface Clock { String last(); }";
  static final String GREETER = "package com.acme; public interface Greeter { String hello(String name); }";

  /**
   * The body is pasted in as the return expression of hello. For example "\"hi \" + name" makes
   * hello("bob") return "hi bob".
   */
  static String greeterBean(String body) {
    return "package com.acme; @javax.ejb.Stateless public class GreeterBean implements Greeter {"
        + " @javax.ejb.TransactionAttribute public String hello(String name) { return " + body + "; } }";
  }

  /**
   * A singleton whose schedule fires every second. Each tick stores "timer " plus the info, so
   * last() answers "none" until the first tick and "timer v1" after it.
   */
  static String clockBean(String info) {
    return "package com.acme; @javax.ejb.Singleton public class ClockBean implements Clock { private String last = \"none\";"
        + " @javax.ejb.Schedule(second = \"*\", minute = \"*\", hour = \"*\", info = \"" + info + "\")"
        + " void tick(javax.ejb.Timer t) { last = \"timer \" + t.getInfo(); } public String last() { return last; } }";
  }

  /** The answer once it is the one expected (a timer sets it), else the last one, after about 5 s. */
  static String await(ServerRun run, String request, String expected) throws InterruptedException {
    // Retries at most 50 times, 100 ms apart. It returns the last answer even when that is wrong,
    // so the caller's assertion shows what actually came back.
    String answer = run.request(request);
    for (int i = 0; i < 50 && !answer.equals(expected); i++) {
      Thread.sleep(100);
      answer = run.request(request);
    }
    return answer;
  }

  /** An application whose EJB module takes its classes from the workspace ws (its rebel.xml). */
  static File app(String... sources) throws Exception {
    File app = Files.createTempDirectory("app").toFile().getCanonicalFile();
    // "../ws" is resolved from the ejb folder and names the sibling ws folder, into which the
    // sources are compiled.
    ServerRun.write(new File(app, "ejb/rebel.xml"), "<application><classpath><dir name=\"../ws\"/></classpath></application>");
    ServerRun.compile(new File(app, "ws"), sources);
    return app;
  }

  @Test
  public void newBeanIsCallableAndChangedBeanAnswersAnew() throws Exception {
    File app = app("com/acme/Greeter.java", GREETER, "com/acme/GreeterBean.java", greeterBean("\"hello \" + name"),
        "com/acme/Clock.java", CLOCK, "com/acme/ClockBean.java", clockBean("v1"));
    ServerRun.write(new File(app, "META-INF/application.xml"), "<application><module><ejb>ejb</ejb></module></application>");
    try (ServerRun run = new ServerRun(app, "-Drebel.debug.ejb-jar=true")) {
      assertEquals("hello bob", run.request("CALL GreeterBean hello bob"));
      // await is needed because the first tick may not have fired yet.
      assertEquals("timer v1", await(run, "CALL ClockBean last", "timer v1"));
      // CounterBean is not deployed yet, so the call answers "404 CounterBean".
      assertEquals("404 CounterBean", run.request("CALL CounterBean count"));
      String before = run.output();
      // Before the recompile the reload check has found no changed module.
      assertTrue(before.contains("found 0 changed modules") && !before.contains("found 1"), before);
      // Recompiles all four existing sources, with a new greeting and timer info, and adds the
      // Counter pair. No redeploy is asked for.
      ServerRun.compile(new File(app, "ws"), "com/acme/Greeter.java", GREETER, "com/acme/GreeterBean.java", greeterBean("\"hi \" + name"),
          "com/acme/Clock.java", CLOCK, "com/acme/ClockBean.java", clockBean("v2"),
          "com/acme/Counter.java", "package com.acme; public interface Counter { String count(); }",
          "com/acme/CounterBean.java", "package com.acme; @javax.ejb.Stateless public class CounterBean implements Counter {"
              + " private int n; public String count() { return \"count \" + (++n); } }");
      // n starts at 0 and is raised before it is returned, so the first call gives "count 1".
      assertEquals("count 1", run.request("CALL CounterBean count"));
      assertEquals("count 2", run.request("CALL CounterBean count"));
      assertEquals("hi bob", run.request("CALL GreeterBean hello bob"));
      assertEquals("timer v2", await(run, "CALL ClockBean last", "timer v2"));
      String out = run.output();
      assertTrue(out.contains("Weblogic mega reload check: found 1 changed modules"), out);
      assertTrue(out.contains("Recompiling EJB 'GreeterBean'"), out);
      assertTrue(out.contains("Reinitializing EJB class 'com.acme.GreeterBean_GreeterBean_GreeterImpl'"), out);
      assertTrue(out.contains("Registering local EJB 'com.acme.Counter' and 'com.acme.CounterBean_CounterBean_CounterImpl'"), out);
      assertTrue(out.contains("[Weblogic-BeanInfoImpl] after: timer methods=1, md=1"), out);
      ServerRun.assertPatched(out, J4);
      assertTrue(out.contains("[WebLogic-EJB] setEjb called with value: ejb"), out);
      ServerRun.assertPatched(out, "EJBTimerManagerCBP", "ModuleBeanImplCBP");
    }
  }

  @Test
  public void unchangedJarIsNotCompiledAgainAndItsCompilerIsKept() throws Exception {
    // The EJB module folder has no rebel.xml of its own here.
    File app = Files.createTempDirectory("app").toFile().getCanonicalFile();
    File ejb = new File(app, "ejb");
    ServerRun.compile(ejb, "com/acme/Greeter.java", GREETER, "com/acme/GreeterBean.java", greeterBean("\"hello \" + name"));
    // no rebel.xml in the EJB module; the WAR's names the module's folder, so its classes still reload
    ServerRun.write(new File(app, "web/WEB-INF/classes/rebel.xml"), "<application><classpath><dir name=\"../../../ejb\"/></classpath></application>");
    try (ServerRun run = new ServerRun(app)) {
      assertEquals("hello bob", run.request("CALL GreeterBean hello bob"));
      // The first start does no dummy compilation.
      assertFalse(run.output().contains("Executing dummy EJB compilation"), run.output());
    }
    try (ServerRun run = new ServerRun(app)) {
      assertEquals("hello bob", run.request("CALL GreeterBean hello bob"));
      // The second start over the same, unchanged folder does a dummy EJB compilation.
      assertTrue(run.output().contains("Weblogic-EJB: Executing dummy EJB compilation"), run.output());
      // Changes the bean in the module's own folder, which is reached through the WAR's rebel.xml.
      ServerRun.compile(ejb, "com/acme/Greeter.java", GREETER, "com/acme/GreeterBean.java", greeterBean("\"hi \" + name"));
      assertEquals("hi bob", run.request("CALL GreeterBean hello bob"));
      String out = run.output();
      assertTrue(out.contains("Recompiling EJB 'GreeterBean'"), out);
      assertFalse(out.contains("Compiler missing"), out);
    }
  }
}
