package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.jrebel.weblogic.jaxrs.JaxRsUtil;
import org.zeroturnaround.jrebel.weblogic.servlet.ServletContainerInitializerHelper;

/** What a JAX-RS reload rests on: the mapping an @ApplicationPath gives, and when a container initializer runs again. */
public class JaxRsRulesTest {

  @ApplicationPath("api")
  static class Api extends Application {}

  @ApplicationPath("/api/")
  static class Slash extends Application {}

  @ApplicationPath("/api/*")
  static class Pattern extends Application {}

  static class None extends Application {}

  private static String mapping(Class<?> app) {
    return JaxRsUtil.checkMapping("/known/*", app.getName(), JaxRsRulesTest.class.getClassLoader());
  }

  /** Each form of the path maps "/api/*"; without the annotation, or the class, the known mapping stays. */
  @Test
  public void applicationPathGivesAPrefixPattern() {
    assertEquals("/api/*", mapping(Api.class));
    assertEquals("/api/*", mapping(Slash.class));
    assertEquals("/api/*", mapping(Pattern.class));
    assertEquals("/known/*", mapping(None.class));
    // A class name that the loader cannot find leaves the known mapping in place instead of
    // failing.
    assertEquals("/known/*", JaxRsUtil.checkMapping("/known/*", "com.acme.Missing", JaxRsRulesTest.class.getClassLoader()));
  }

  /** It runs on its first pass (with no classes too) and when its classes differ; with the same classes, once after one of them reloaded. */
  @Test
  public void initializerRunsAgainOnlyForChangedOrReloadedClasses() throws Exception {
    ServletContainerInitializerHelper helper = new ServletContainerInitializerHelper(null, null);
    // The listener is read by reflection so that the test can deliver reload events by hand.
    Field f = ServletContainerInitializerHelper.class.getDeclaredField("listener");
    f.setAccessible(true);
    Object initializer = new Object();
    Set<Class<?>> classes = new HashSet<Class<?>>(Arrays.asList(Api.class, Slash.class));
    // A first pass runs even with null classes.
    assertTrue(helper.shouldRun(new Object(), null));
    assertTrue(helper.shouldRun(initializer, classes));
    // An equal set, even as a new instance, counts as the same classes, so there is no second run.
    assertFalse(helper.shouldRun(initializer, new HashSet<Class<?>>(classes)));
    ((ClassEventListener) f.get(helper)).onClassEvent(ClassEventListener.EVENT_RELOADED, None.class);
    // A reload of a class outside the set (None) does not trigger a run.
    assertFalse(helper.shouldRun(initializer, classes));
    ((ClassEventListener) f.get(helper)).onClassEvent(ClassEventListener.EVENT_RELOADED, Api.class);
    assertTrue(helper.shouldRun(initializer, classes));
    // One reload buys exactly one run; the next call with the same classes is false again.
    assertFalse(helper.shouldRun(initializer, classes));
    assertTrue(helper.shouldRun(initializer, new HashSet<Class<?>>(Arrays.asList(Api.class, Pattern.class))));
  }
}
