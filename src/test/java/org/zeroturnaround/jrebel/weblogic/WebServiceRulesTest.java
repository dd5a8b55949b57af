/*
 * Checks what the WSEEModuleCBP patch does to WSEEModule when prepare runs more than once.
 * Servlets, WSEEModule and DeployInfo are loaded through the patching loader of
 * WebReloadRulesTest, and only WSEEModule is patched. The module is reached by reflection, because
 * its class is not the Servlets the test compiled against. Each prepare follows a change to the
 * servlets map, and the test expects a known service to keep its DeployInfo but get a new port. It
 * also expects a prepare with nothing new not to publish.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jws.WebService;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.weblogic.wsee.WSEEModuleCBP;

import weblogic.j2ee.descriptor.PortComponentBean;
import weblogic.j2ee.descriptor.WebservicesBean;
import weblogic.wsee.deploy.DeployInfo;
import weblogic.wsee.deploy.WSEEModule;

/** What publishing web services again rests on: a new prepare deploys only the services not yet known, and hands the known ones their new ports. */
public class WebServiceRulesTest {

  /**
   * A one-operation service: its operation name equals its method name, which is what the check on
   * "b" below relies on.
   */
  @WebService
  public static class A {
    public String a(String s) {
      return s;
    }
  }

  @WebService
  public static class B {
    public String b(String s) {
      return s;
    }
  }

  /** A module of the given servlets (name to class) that counts how often it publishes. */
  public static class Servlets extends WSEEModule {
    /**
     * Kept live and read on each prepare, so entries put after construction show up on the next
     * prepare; insertion order is kept.
     */
    public final Map<String, String> servlets = new LinkedHashMap<String, String>();
    public int published;

    public ClassLoader getClassLoader() {
      return getClass().getClassLoader();
    }

    protected Map<String, String> getImplementations() {
      return servlets;
    }

    protected boolean isEjbModule() {
      return false;
    }

    /**
     * Counts calls only; nothing is really published.
     */
    protected void publish(WebservicesBean wsBean) {
      published++;
    }

    /**
     * Reads the inherited deployInfoMap, keyed by servlet name; gives null for a servlet not yet
     * prepared.
     */
    public Object info(String servlet) {
      return deployInfoMap.get(servlet);
    }
  }

  /**
   * Picks the first public method that matches by name and parameter count, without checking
   * types. Direct calls or casts to Servlets would fail, since the loaded class comes from another
   * loader.
   */
  private static Object call(Object target, String method, Object... args) throws Exception {
    for (java.lang.reflect.Method m : target.getClass().getMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(method);
  }

  @Test
  public void preparingAgainDeploysOnlyNewServicesAndUpdatesKnownPorts() throws Exception {
    String module = WSEEModule.class.getName();
    // Servlets must be defined by the new loader so that its superclass resolves to the patched
    // WSEEModule and not to the parent loader's copy.
    Object m = WebReloadRulesTest.patching(name -> name.equals(module) || name.equals(Servlets.class.getName()) || name.equals(DeployInfo.class.getName()),
        Map.of(module, new WSEEModuleCBP())).loadClass(Servlets.class.getName()).getConstructor().newInstance();
    @SuppressWarnings("unchecked")
    Map<String, String> servlets = (Map<String, String>) m.getClass().getField("servlets").get(m);
    servlets.put("a", A.class.getName());
    call(m, "prepare");
    Object a = call(m, "info", "a");
    Object port = call(a, "getPortComp");
    servlets.put("b", B.class.getName());
    call(m, "prepare");
    // The known service keeps its DeployInfo object, yet its port component is replaced.
    assertSame(a, call(m, "info", "a"));
    assertNotSame(port, call(a, "getPortComp"));
    assertEquals("b", ((PortComponentBean) call(call(m, "info", "b"), "getPortComp")).getOperations().get("b"));
    // No servlet was added this time, so the count stays at two after three prepares.
    call(m, "prepare");
    assertEquals(2, m.getClass().getField("published").get(m));
  }
}
