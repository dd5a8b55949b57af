/*
 * Rewrites a class that declares performJavaEEInjection so that its instances record reloaded
 * classes and reinject their instances the next time that method asks for their component
 * metadata. A hook after each two-argument constructor registers the new object as a reload
 * listener. onClassEvent fills a weak set with reloaded classes, and the edited
 * getComponentMetaData calls inside performJavaEEInjection read that set and drain it.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * This CBP tries to hook into perform injections to ensure that hotswapped classes
 * are getting their injections properly
 *
 */
public class ModuleContainerIntegrationServiceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the Javassist source strings below use simple names such as WeakUtil,
    // ReloaderFactory and JrJsr250Metadata, so they must be set before any CtField.make or
    // CtNewMethod.make compiles those strings.
    cp.importPackage("com.oracle.injection");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.application");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.util.collections");
    cp.importPackage("org.zeroturnaround.jrebel.weld.weblogic");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.jee.inject");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");

    // Classes without this method are left unchanged.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "performJavaEEInjection")) {

      // add some hooks
      ctClass.addField(CtField.make("private final Set _reloadedClasses = WeakUtil.createWeakHashSet();", ctClass));
      ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-ModuleContainerIntegrationService\");", ctClass));

      ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
      ctClass.addMethod(CtNewMethod.make("public int priority() {\n" +
        "  return 1000;" +
        "}", ctClass));
      // Only direct and dependency reload events add to the set, and a class already in it stays
      // there once.
      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {\n" +
        "  if (eventType == ClassEventListener.EVENT_RELOADED || eventType == ClassEventListener.EVENT_DEPENDENCY_RELOADED) {\n" +
        "    _reloadedClasses.add(clazz);\n" +
        "  }" +
        "}", ctClass));

      for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
        // Only constructors with exactly two parameters get the hook. insertAfter runs it at the
        // end of the body, after the field initialisers, so $0 is a constructed listener when it
        // is wrapped by WeakUtil.weakCEL and handed to the reloader.
        if (ctConstructor.getParameterTypes().length == 2) {
          ctConstructor.insertAfter("{\n" +
            "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL((ClassEventListener)$0));" +
            "}");
        }
      }

      ctClass.getDeclaredMethod("performJavaEEInjection").instrument(new ExprEditor() {

        public void edit(MethodCall m)
          throws CannotCompileException {
          // The original call still runs and its result is kept in $_. When that result is a
          // JrJsr250Metadata for a recorded class, its instances are reinjected and the class is
          // removed, so it is reinjected again only after another reload event.
          if ("getComponentMetaData".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);" +
              "if ($_ instanceof JrJsr250Metadata && _reloadedClasses.contains($_.getComponentClass())) {\n" +
              "  ((JrJsr250Metadata)$_).jrReinjectInstances($_.getComponentClass());\n" +
              "  _reloadedClasses.remove($_.getComponentClass());" +
              "}");
          }
        }
      });
    }
  }
}
