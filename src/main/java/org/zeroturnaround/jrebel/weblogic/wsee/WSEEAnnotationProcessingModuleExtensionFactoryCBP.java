package org.zeroturnaround.jrebel.weblogic.wsee;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the factory a JrWSEEAnnotationProcessingModuleExtensionFactory that registers itself with
 * each web module it is created for, so that the module runs it again on reload and newly
 * annotated web services are processed.
 */
public class WSEEAnnotationProcessingModuleExtensionFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected code name JrWebAppModule without its package.
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.ejb.container");

    ctClass.addInterface(cp.get(JrWSEEAnnotationProcessingModuleExtensionFactory.class.getName()));

    // create(extCtx, appCtx, module, standardDD): a web module it runs for gets this factory as a
    // dependency; modules of other kinds are left alone.
    CtMethod create = ctClass.getDeclaredMethod("create");
    // jrReinitialize calls create too, so this registration runs again on every reload.
    create.insertBefore(
        "if ($3 instanceof JrWebAppModule) {" +
        "  ((JrWebAppModule) $3).addJrDependencyWeb(this);" +
        "}");

    // Casts to create's parameter types; an argument of any other type throws ClassCastException.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize(Object extCtx, Object appCtx, Object module, Object descriptor) {" +
        "  create((ModuleExtensionContext) extCtx, (ApplicationContextInternal) appCtx," +
        "      (weblogic.application.Module) module, (weblogic.descriptor.Descriptor) descriptor);" +
        "}",
        ctClass));
  }
}
