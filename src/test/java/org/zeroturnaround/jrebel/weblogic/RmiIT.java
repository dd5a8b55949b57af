/*
 * Compiles a remote Hello interface and HelloImpl into deployed classes and into a ws workspace,
 * calls HelloImpl through RMI requests, then recompiles the workspace with a new version string.
 * The answer must change while count keeps rising, and the generated skeleton, _CBV and stub
 * classes must reload after the implementation.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J6: an exported remote object called through its stub; a change of its class re-makes descriptor, skeleton and stub. */
public class RmiIT {

  private static final String[] J6 = {"BasicRuntimeDescriptorCBP", "CodeGeneratorCBP", "ReloadableGeneratorCBP", "DescriptorManagerCBP",
      "ServerHelperCBP", "StubGeneratorCBP", "StubInfoCBP", "BasicServerRefCBP"};
  private static final String HELLO = "package com.acme; public interface Hello extends java.rmi.Remote {"
      + " String hello(String name) throws java.rmi.RemoteException; int count() throws java.rmi.RemoteException; }";

  /**
   * version goes into a Java string literal; hello answers "hello <name> from <version>" and count
   * returns ++n, starting at 1.
   */
  private static void compile(File into, String version) throws Exception {
    ServerRun.compile(into, "com/acme/Hello.java", HELLO, "com/acme/HelloImpl.java", "package com.acme; public class HelloImpl"
        + " implements Hello { private int n; public String hello(String name) { return \"hello \" + name + \" from " + version
        + "\"; } public int count() { return ++n; } }");
  }

  @Test
  public void callsThroughTheStubReachTheChangedClass() throws Exception {
    File app = Files.createTempDirectory("app").toFile().getCanonicalFile();
    File classes = new File(app, "web/WEB-INF/classes");
    compile(classes, "deployed");
    ServerRun.write(new File(classes, "rebel.xml"), "<application><classpath><dir name=\"../../../ws\"/></classpath></application>");
    // The first answer says v1, not deployed, so the workspace serves from the start.
    compile(new File(app, "ws"), "v1");
    try (ServerRun run = new ServerRun(app)) {
      assertEquals("hello bob from v1", run.request("RMI com.acme.HelloImpl hello bob"));
      assertEquals("1", run.request("RMI com.acme.HelloImpl count"));
      compile(new File(app, "ws"), "v2, changed");
      assertEquals("hello bob from v2, changed", run.request("RMI com.acme.HelloImpl hello bob"));
      // An answer of 2 after the change shows that the instance and its n field outlived the class
      // reload.
      assertEquals("2", run.request("RMI com.acme.HelloImpl count"));
      String out = run.output();
      // Only output from HelloImpl's reload line onward is searched, so the generated classes must
      // reload after it; without that line, substring throws.
      String change = out.substring(out.indexOf("[agent] reloaded com.acme.HelloImpl\n"));
      for (String generated : new String[] {"_WLSkel", "_CBV", "_WLStub"}) {
        assertTrue(change.contains("[agent] reloaded com.acme.HelloImpl" + generated + "\n"), out);
      }
      ServerRun.assertPatched(out, J6);
    }
  }
}
