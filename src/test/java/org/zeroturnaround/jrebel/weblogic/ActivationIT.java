/*
 * Starts the server with the agent under three setups and reads the "[agent] registered" lines of
 * its output to see which bytecode processors were registered. The three setups are the full
 * server jar, a copy of that jar without weblogic/appc.class, and the full jar with rmi switched
 * off. Each run first fetches a static file, so the server has answered before its output is taken
 * and checked.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

/** J1: the agent activates the plug-in, which registers its processors as the server allows. */
public class ActivationIT {

  /**
   * The eight RMI classes whose processors the client-only run expects, plus two more, and none of
   * which may be processed once rmi is switched off.
   */
  private static final String[] RMI = {"weblogic.rmi.internal.BasicRuntimeDescriptor", "weblogic.utils.classfile.utils.CodeGenerator",
      "weblogic.rmi.internal.CBVWrapperGenerator", "weblogic.rmi.internal.SkelGenerator", "weblogic.rmi.internal.DescriptorManager",
      "weblogic.rmi.extensions.server.ServerHelper", "weblogic.rmi.internal.StubGenerator", "weblogic.rmi.internal.StubInfo"};

  /**
   * Keeps what follows the "[agent] registered " prefix on each line, in output order and with
   * duplicates. For example "[agent] registered XCBP for a.B" gives "XCBP for a.B"; lines without
   * the prefix are dropped.
   */
  private static List<String> registered(String output) {
    List<String> result = new ArrayList<String>();
    for (String line : output.split("\n")) {
      if (line.startsWith("[agent] registered ")) {
        result.add(line.substring("[agent] registered ".length()));
      }
    }
    return result;
  }

  /**
   * The output is read only after the request has answered "hello". Try-with-resources closes the
   * server even when that assertion fails.
   */
  private static String run(File app, String server, String... properties) throws Exception {
    try (ServerRun run = new ServerRun(app, server, properties)) {
      assertEquals("hello", run.request("GET /hello.txt"));
      return run.output();
    }
  }

  /**
   * A fresh temporary app that holds only web/hello.txt with the body "hello", the one file run()
   * asks for.
   */
  private static File app() throws Exception {
    File app = Files.createTempDirectory("app").toFile();
    ServerRun.write(new File(app, "web/hello.txt"), "hello");
    return app;
  }

  @Test
  public void fullServerRegistersEveryProcessor() throws Exception {
    String out = run(app(), ServerRun.SERVER, "-Drebel.enable_test_hacks=true", "-Drebel.debug.ejb-jar=true");
    assertTrue(out.contains("[WebLogic] Is Weblogic 12c: "), out);
    assertTrue(out.contains("[agent] plug-in weblogic_plugin activated: Weblogic EJB Plugin - Supports adding new methods to EJB interfaces."), out);
    List<String> registered = registered(out);
    Set<String> processors = new HashSet<String>();
    for (String r : registered) {
      // The processor name is the text before the first space, so a processor registered for
      // several classes counts once in the set.
      processors.add(r.substring(0, r.indexOf(' ')));
    }
    // 113 registrations but only 100 distinct names, so some processors are registered for more
    // than one class.
    assertEquals(113, registered.size(), out);
    assertEquals(100, processors.size(), out);
    assertTrue(registered.contains("ReloadableGeneratorCBP for weblogic.rmi.internal.SkelGenerator"), out);
    assertTrue(registered.contains("TagFileHelperCBP for weblogic.servlet.jsp.TagFileHelper"), out);
  }

  @Test
  public void clientJarGetsOnlyTheRmiProcessors() throws Exception {
    // Copies every file of the server jar except weblogic/appc.class into a folder, which the run
    // then uses as its server.
    File server = Files.createTempDirectory("client").toFile();
    try (JarFile jar = new JarFile(ServerRun.SERVER)) {
      for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
        JarEntry entry = e.nextElement();
        if (!entry.isDirectory() && !entry.getName().equals("weblogic/appc.class")) {
          File f = new File(server, entry.getName());
          f.getParentFile().mkdirs();
          try (InputStream in = jar.getInputStream(entry)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
    String out = run(app(), server.getPath());
    assertTrue(out.contains("[WebLogic] Has only the client jar of WLS, skip the rest of the plugin"), out);
    List<String> registered = registered(out);
    // Exactly the eight RMI processors plus the two checked just below, and nothing else.
    assertEquals(RMI.length + 2, registered.size(), out);
    assertTrue(registered.contains("BasicServerRefCBP for weblogic.rmi.internal.BasicServerRef"), out);
    assertTrue(registered.contains("RemoteBusinessIntfProxyCBP for weblogic.ejb.container.internal.RemoteBusinessIntfProxy"), out);
  }

  @Test
  public void rmiCanBeSwitchedOff() throws Exception {
    String out = run(app(), ServerRun.SERVER, "-Drebel.weblogic.rmi=false");
    for (String r : registered(out)) {
      for (String name : RMI) {
        // The " for <class>" ending matches the format that registered() returns, so any
        // registration for an RMI class fails here.
        assertTrue(!r.endsWith(" for " + name), r);
      }
    }
    assertTrue(registered(out).contains("BasicServerRefCBP for weblogic.rmi.internal.BasicServerRef"), out);
  }
}
