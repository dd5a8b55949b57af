/*
 * Adds a reload check to classes returned by the target's loadClass. When parseInjectionTarget
 * calls a boolean findTargetMethodOrField, it also makes that call report true while the
 * Jsr250Metadata monitor is active. The loadClass change is required, but the second change is
 * skipped without error if either method is missing.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * BaseComponentContributor processor.
 */
public class BaseComponentContributorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // getDeclaredMethod sits outside the try, so a class without loadClass makes process fail.
    CtMethod m = ctClass.getDeclaredMethod("loadClass");
    // $_ is the class loadClass produced; a null result skips checkAndReload and is returned
    // unchanged.
    m.insertAfter("{" +
        "  if ($_ != null) ReloaderFactory.getInstance().checkAndReload($_);" +
        "  return $_;" +
        "}");

    try {
      m = ctClass.getDeclaredMethod("findTargetMethodOrField");
      // Only the boolean-returning variant is rewritten, because the replacement ORs its result;
      // any other return type leaves parseInjectionTarget untouched.
      if (CtClass.booleanType.equals(m.getReturnType())) {
        ctClass.getDeclaredMethod("parseInjectionTarget").instrument(
            new ExprEditor() {
              public void edit(MethodCall m) throws CannotCompileException {
                if ("findTargetMethodOrField".equals(m.getMethodName())) {
                  // The original call still runs first; its false becomes true while the monitor
                  // is active, e.g. false || true gives true, so the caller sees a match.
                  m.replace("{" +
                      "  $_ = $proceed($$) || " + MonitorUtil.class.getName() + ".isActive(\"" + Jsr250MetadataCBP.MONITOR_NAME + "\");" +
                      "}");
                }
              }
            });
      }
    } catch (NotFoundException e) {
      // just skip this enhancement
    }
  }

}
