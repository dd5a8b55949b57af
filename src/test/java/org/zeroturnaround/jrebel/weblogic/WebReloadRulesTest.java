package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Predicate;

import javax.naming.Context;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EnvEntryRecordCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EnvironmentBuilderCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.JrEnvironmentBuilder;
import org.zeroturnaround.jrebel.weblogic.servlet.WebFragmentMergeDispatcherCBP;

import weblogic.j2ee.descriptor.EnvEntryBean;
import weblogic.j2ee.descriptor.J2eeEnvironmentBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.WebAppBeanImpl;

/** What the reload of a web module rests on: a rebuilt environment binds each entry once, fragments never make the descriptor metadata-complete. */
public class WebReloadRulesTest {

  /** A loader of its own for the server classes it owns, those in the map as their processors patch them. */
  static ClassLoader patching(final Predicate<String> owns, final Map<String, JavassistClassBytecodeProcessor> processors) {
    // Classes that are not owned come from the test's loader, so types such as
    // JrEnvironmentBuilder, WebAppBean and PortComponentBean are the same classes on both sides,
    // and casts to them hold.
    return new ClassLoader(WebReloadRulesTest.class.getClassLoader()) {
      // Synchronized so that two threads cannot define the same class twice; a second defineClass
      // of one name in one loader throws LinkageError.
      protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!owns.test(name)) {
          return super.loadClass(name, resolve);
        }
        // A class this loader already defined is returned as it is; defining it again would throw
        // LinkageError.
        Class<?> c = findLoadedClass(name);
        if (c == null) {
          byte[] bytes;
          // The bytes are read from the parent's class path, but the class is defined here, so it
          // and the owned classes it uses belong to this loader.
          try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            bytes = in.readAllBytes();
          } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
          }
          // Owned classes without a processor are still defined here, unpatched, so they share a
          // loader and runtime package with the patched ones.
          if (processors.containsKey(name)) {
            bytes = processors.get(name).process(getParent(), name, bytes);
          }
          c = defineClass(name, bytes, 0, bytes.length);
        }
        return c;
      }
    };
  }

  /** The class of that name as the processor patches it, in a loader of its own. */
  static Class<?> patched(String name, JavassistClassBytecodeProcessor processor) throws ClassNotFoundException {
    // Only the exact name is owned; every other class, nested classes included, comes from the
    // parent.
    return patching(name::equals, Map.of(name, processor)).loadClass(name);
  }

  /**
   * A descriptor with one Integer env entry, e.g. descriptor("first", "1") binds first to Integer
   * 1.
   */
  private static WebAppBean descriptor(String entry, String value) {
    WebAppBean bean = new WebAppBeanImpl();
    bean.addEnvEntry(new EnvEntryBean(entry, "java.lang.Integer", value));
    return bean;
  }

  /** The same descriptor contributed again adds nothing, another one adds its entries; the builder's re-init unbinds what was bound. */
  @Test
  public void rebuiltEnvironmentBindsEachEntryOnce() throws Exception {
    String builderClass = "weblogic.application.naming.EnvironmentBuilder";
    // The prefix owns the builder and its nested classes; EnvEntryRecord gets its own processor,
    // and the others are defined unpatched beside them.
    Object builder = patching(name -> name.startsWith(builderClass), Map.of(builderClass, new EnvironmentBuilderCBP(), builderClass + "$EnvEntryRecord",
        new EnvEntryRecordCBP())).loadClass(builderClass).getConstructor().newInstance();
    // The builder is called by reflection, because its class in this loader is not the one the
    // test was compiled against.
    Method contribute = builder.getClass().getMethod("contributeEnvEntries", J2eeEnvironmentBean.class, Object.class, Object.class);
    Method bind = builder.getClass().getMethod("bindEnvEntries");
    WebAppBean first = descriptor("first", "1");
    contribute.invoke(builder, first, null, null);
    // The first bind comes before the re-init, so the re-init has something bound to undo; the
    // cast holds because JrEnvironmentBuilder comes from the parent loader.
    bind.invoke(builder);
    ((JrEnvironmentBuilder) builder).jrInitializeBuilder();
    // The same descriptor again after the re-init must not add a second first entry; otherwise the
    // next bind would meet first twice.
    contribute.invoke(builder, first, null, null);
    contribute.invoke(builder, descriptor("second", "2"), null, null);
    bind.invoke(builder);
    Context context = (Context) builder.getClass().getMethod("getContext").invoke(builder);
    // The entry type is java.lang.Integer, so the value "1" looks up as Integer 1, which the boxed
    // 1 equals.
    assertEquals(1, context.lookup("first"));
    assertEquals(2, context.lookup("second"));
  }

  /** A metadata-complete fragment adds its entries but leaves the descriptor open to the next annotation scan. */
  @Test
  public void fragmentsMergeAllButMetadataComplete() throws Exception {
    String dispatcherClass = "weblogic.servlet.internal.fragment.WebFragmentMergeDispatcher";
    // The prefix also owns the dispatcher's nested classes, so they are defined in the same loader
    // as the patched dispatcher.
    Class<?> dispatcher = patching(name -> name.startsWith(dispatcherClass), Map.of(dispatcherClass, new WebFragmentMergeDispatcherCBP())).loadClass(dispatcherClass);
    WebAppBean target = new WebAppBeanImpl();
    WebAppBean fragment = descriptor("greeting", "1");
    // The fragment is marked metadata-complete to check that this flag alone is not carried over
    // to the target.
    fragment.setMetadataComplete(true);
    dispatcher.getMethod("merge", WebAppBean.class, WebAppBean.class).invoke(dispatcher.getConstructor().newInstance(), target, fragment);
    assertFalse(target.isMetadataComplete());
    // The entry is still merged, so only the flag is held back.
    assertEquals("greeting", target.getEnvEntries()[0].getEnvEntryName());
  }
}
