/*
 * Unit checks that load server classes through WebReloadRulesTest.patched or patching, so that one
 * class carries its bytecode processor. Each calls the patched code once outside and once inside
 * the state it reacts to: the monitor named Jsr250MetadataCBP.MONITOR_NAME, or the redeploy flag
 * of WeblogicUtil. The state is always left in a finally block, so a failed call does not leave it
 * set for the following tests.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.naming.Context;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.weblogic.jee.inject.BaseComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.FieldInjectionCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.Jsr250MetadataCBP;
import org.zeroturnaround.jrebel.weblogic.springframework.AdvisedSupportCBP;

import com.bea.core.repackaged.springframework.aop.Advisor;
import com.oracle.pitchfork.inject.Jsr250Metadata;
import com.oracle.pitchfork.intercept.JeeInterceptorInterceptor;
import com.oracle.pitchfork.intercept.JeeInterceptorPointcutAdvisor;
import com.oracle.pitchfork.interfaces.inject.Jsr250MetadataI;

import weblogic.j2ee.descriptor.EjbLocalRefBeanImpl;
import weblogic.j2ee.descriptor.InjectionTargetBean;
import weblogic.j2ee.descriptor.J2eeEnvironmentBean;
import weblogic.j2ee.descriptor.SessionBeanBeanImpl;

/** What re-injection rests on: while it runs, set fields are kept and missing target fields pass; a redeploy adds no interceptor twice. */
public class InjectionRulesTest {

  /**
   * The target class of the injections; its one field "value" is also the name bound in the JNDI
   * context.
   */
  static class Holder {
    String value;
  }

  private static Holder holding(String value) {
    Holder holder = new Holder();
    holder.value = value;
    return holder;
  }

  /** Outside a refresh a field injection sets the field; in one it fills only an empty field. */
  @Test
  public void refreshKeepsInjectedFieldsAndFillsEmptyOnes() throws Exception {
    String name = "com.oracle.pitchfork.inject.FieldInjection";
    Class<?> injection = WebReloadRulesTest.patched(name, new FieldInjectionCBP());
    // A FieldInjection for Holder.value that looks up the JNDI name "value".
    Object field = injection.getConstructor(java.lang.reflect.Field.class, String.class).newInstance(Holder.class.getDeclaredField("value"), "value");
    Method apply = injection.getMethod("apply", Object.class, Context.class);
    Context context = weblogic.jndi.Environment.newContext();
    // The context maps "value" to "new".
    context.bind("value", "new");
    Holder set = holding("old");
    Holder empty = holding(null);
    // Outside the monitor the set field is overwritten: "old" becomes "new".
    apply.invoke(field, set, context);
    assertEquals("new", set.value);
    set.value = "old";
    MonitorUtil.enter(Jsr250MetadataCBP.MONITOR_NAME);
    try {
      // Inside the monitor the field holding "old" keeps it, while the null field gets "new".
      apply.invoke(field, set, context);
      apply.invoke(field, empty, context);
    } finally {
      MonitorUtil.exit(Jsr250MetadataCBP.MONITOR_NAME);
    }
    assertEquals("old", set.value);
    assertEquals("new", empty.value);
  }

  /** A descriptor that names a field the class lacks fails a deploy; in a refresh it is passed over and the other fields are injected. */
  @Test
  public void refreshPassesOverMissingTargetFields() throws Exception {
    String base = "weblogic.j2ee.injection.BaseComponentContributor";
    String ejb = "weblogic.ejb.container.injection.EjbComponentContributor";
    // Only the injection package and the EJB contributor class load through this loader, and only
    // BaseComponentContributor gets the processor. The contributor therefore extends the patched
    // base.
    ClassLoader loader = WebReloadRulesTest.patching(n -> n.startsWith("weblogic.j2ee.injection.") || n.equals(ejb),
        Map.of(base, new BaseComponentContributorCBP()));
    // Creates the contributor through its first constructor, with null and the test's class loader
    // as arguments.
    Object contributor = loader.loadClass(ejb).getConstructors()[0].newInstance(null, getClass().getClassLoader());
    Method build = loader.loadClass(base).getDeclaredMethod("buildInjectionMetadata", Jsr250MetadataI.class, J2eeEnvironmentBean.class);
    // buildInjectionMetadata is looked up as declared on the base class; setAccessible lets the
    // test call it whatever its access.
    build.setAccessible(true);
    SessionBeanBeanImpl bean = new SessionBeanBeanImpl();
    // Two local EJB refs: "missing" names no field of Holder, while "value" names a real one.
    for (String field : new String[] {"missing", "value"}) {
      bean.addEjbLocalRef(new EjbLocalRefBeanImpl(field, null, "x", new InjectionTargetBean(Holder.class.getName(), field)));
    }
    Jsr250Metadata metadata = new Jsr250Metadata("holder", Holder.class);
    // Outside a refresh the missing field makes the build fail. Reflection wraps the
    // IllegalStateException in an InvocationTargetException.
    InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> build.invoke(contributor, metadata, bean));
    assertInstanceOf(IllegalStateException.class, e.getCause());
    MonitorUtil.enter(Jsr250MetadataCBP.MONITOR_NAME);
    try {
      build.invoke(contributor, metadata, bean);
    } finally {
      MonitorUtil.exit(Jsr250MetadataCBP.MONITOR_NAME);
    }
    // Inside the refresh only the ref with a real field, "value", is recorded.
    assertEquals(1, metadata.getInjections().size());
  }

  /** During a redeploy an advisor of an interceptor instance the proxy already has is not added; another instance, or outside one, is. */
  @Test
  public void redeployAddsNoInterceptorInstanceTwice() throws Exception {
    String name = "com.bea.core.repackaged.springframework.aop.framework.";
    // ProxyFactory is loaded through the patching loader, so its AdvisedSupport superclass carries
    // the processor.
    Object factory = WebReloadRulesTest.patching(n -> n.startsWith(name), Map.of(name + "AdvisedSupport", new AdvisedSupportCBP()))
        .loadClass(name + "ProxyFactory").getConstructor(Object.class).newInstance("target");
    Method add = factory.getClass().getMethod("addAdvisor", Advisor.class);
    Object shout = new Object();
    Method around = Object.class.getMethod("toString");
    // Advisor 1, added outside a redeploy.
    add.invoke(factory, new JeeInterceptorPointcutAdvisor(new JeeInterceptorInterceptor(shout, around)));
    WeblogicUtil.enterRedeploy();
    try {
      // Same interceptor instance during a redeploy: skipped. The next call uses a new instance,
      // so it is added as advisor 2.
      add.invoke(factory, new JeeInterceptorPointcutAdvisor(new JeeInterceptorInterceptor(shout, around)));
      add.invoke(factory, new JeeInterceptorPointcutAdvisor(new JeeInterceptorInterceptor(new Object(), around)));
    } finally {
      WeblogicUtil.exitRedeploy();
    }
    // Outside a redeploy again, the same instance is added once more as advisor 3, for a total of
    // 3.
    add.invoke(factory, new JeeInterceptorPointcutAdvisor(new JeeInterceptorInterceptor(shout, around)));
    assertEquals(3, ((Object[]) factory.getClass().getMethod("getAdvisors").invoke(factory)).length);
  }
}
