/*
 * Deploys a stateless EchoBean behind a remote interface, calls it, recompiles it in ws with a new
 * prefix and calls again. The output must show forced generation, recompiling and reloaded
 * generated classes. A second run on the same folder, without the property, still answers with the
 * changed bean.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** J5: with a rebel.xml, EJB generation is forced, and a changed bean's generated classes are made anew. */
public class RemoteBusinessCallIT {

  static final String[] J5 = {"EJBCompilerCBP", "VersionHelperCBP", "EjbCodeGeneratorCBP", "GeneratorFactoryCBP",
      "RemoteBusinessIntfProxyCBP", "SessionRemoteMethodInvokerCBP"};
  static final String ECHO = "package com.acme; @javax.ejb.Remote public interface Echo { String echo(String text); }";

  /**
   * The bean answers prefix, a space and the text: echoBean("echo2") called with y gives "echo2
   * y".
   */
  static String echoBean(String prefix) {
    return "package com.acme; @javax.ejb.Stateless public class EchoBean implements Echo {"
        + " public String echo(String text) { return \"" + prefix + " \" + text; } }";
  }

  @Test
  public void remoteCallReachesTheChangedBeanThroughRemadeClasses() throws Exception {
    File app = EjbModuleIT.app("com/acme/Echo.java", ECHO, "com/acme/EchoBean.java", echoBean("echo"));
    // Only this first run sets force_generation; the log then reports its original value as false.
    try (ServerRun run = new ServerRun(app, "-Drebel.weblogic.force_generation=true")) {
      assertEquals("echo x", run.request("CALL EchoBean echo x"));
      ServerRun.compile(new File(app, "ws"), "com/acme/Echo.java", ECHO, "com/acme/EchoBean.java", echoBean("echo2"));
      assertEquals("echo2 y", run.request("CALL EchoBean echo y"));
      String out = run.output();
      assertTrue(out.contains("Enabling EJB Classes ForceGeneration, original = false"), out);
      assertTrue(out.contains("Recompiling EJB 'EchoBean'"), out);
      assertTrue(out.contains("[agent] reloaded com.acme.EchoBean_EchoBean_EchoRemoteImpl"), out);
      assertTrue(out.contains("[agent] reloaded com.acme.Echo_RBI"), out);
      ServerRun.assertPatched(out, J5);
    }
    // This run starts without force_generation and must log that it ignores an old cache.
    try (ServerRun run = new ServerRun(app)) {
      assertEquals("echo2 z", run.request("CALL EchoBean echo z"));
      assertTrue(run.output().contains("Ignore old cache in"), run.output());
    }
  }
}
