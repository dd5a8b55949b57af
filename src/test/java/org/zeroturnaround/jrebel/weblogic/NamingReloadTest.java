/*
 * Loads WebLogic naming node classes rewritten by the plug-in's processors, makes instances by
 * reflection and drives them with reflective bind, rebind and lookup calls. The first test writes
 * inside WeblogicUtil's redeploy span and reads outside it; the second rebinds a global name
 * through a server context and sends the node a reload event.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;

import javax.naming.NameNotFoundException;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.jrebel.weblogic.internal.ApplicationNamingNodeCBP;
import org.zeroturnaround.jrebel.weblogic.internal.BasicNamingNodeCBP;
import org.zeroturnaround.jrebel.weblogic.internal.JrBasicNamingNode;

/** Naming nodes keep their stored bindings for readers until released, and drop cached lookups on a class reload. */
public class NamingReloadTest {

  private static Object call(Object node, String method, Object... args) throws Throwable {
    // One argument selects lookup(String), two select bind or rebind(String, Object); the cause is
    // rethrown so assertThrows sees the NameNotFoundException itself.
    Class<?>[] types = args.length == 1 ? new Class<?>[] {String.class} : new Class<?>[] {String.class, Object.class};
    try {
      return node.getClass().getMethod(method, types).invoke(node, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  @Test
  public void readersOutsideARedeploySeeTheStoredBindingsUntilReleased() throws Throwable {
    Object node = WebReloadRulesTest.patched("weblogic.jndi.internal.BasicNamingNode", new BasicNamingNodeCBP()).getDeclaredConstructor().newInstance();
    call(node, "bind", "a/x", "1");
    ((JrBasicNamingNode) node).jrStoreOldBoundedValues();
    // exitRedeploy sits in finally so a failed assertion does not leave the redeploy state set for
    // later tests.
    WeblogicUtil.enterRedeploy();
    try {
      call(node, "rebind", "a/x", "2");
      call(node, "bind", "a/y", "3");
      assertEquals("2", call(node, "lookup", "a/x"));
    } finally {
      WeblogicUtil.exitRedeploy();
    }
    // Outside the redeploy, readers get the stored snapshot: "1" for a/x, while a/y, bound after
    // the store, is missing.
    assertEquals("1", call(node, "lookup", "a/x"));
    assertThrows(NameNotFoundException.class, () -> call(node, "lookup", "a/y"));
    ((JrBasicNamingNode) node).jrReleaseStoredValues();
    assertEquals("2", call(node, "lookup", "a/x"));
    assertEquals("3", call(node, "lookup", "a/y"));
  }

  @Test
  public void aReloadDropsTheCachedObjectOfAReboundName() throws Throwable {
    Object node = WebReloadRulesTest.patched("weblogic.jndi.internal.ApplicationNamingNode", new ApplicationNamingNodeCBP()).getDeclaredConstructor().newInstance();
    javax.naming.Context server = new weblogic.jndi.Environment().getInitialContext();
    server.rebind("java:global/t/Bean!I", "old");
    assertEquals("old", call(node, "lookup", "java:global/t/Bean!I"));
    server.rebind("java:global/t/Bean!I", "new");
    // The node still answers its cached "old" object after the rebind; a reload event for any
    // class, String here, drops that cache.
    assertEquals("old", call(node, "lookup", "java:global/t/Bean!I"));
    ((ClassEventListener) node).onClassEvent(ClassEventListener.EVENT_RELOADED, String.class);
    assertEquals("new", call(node, "lookup", "java:global/t/Bean!I"));
  }
}
