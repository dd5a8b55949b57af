/*
 * Rewrites every object creation in the target's deploy methods. When an instance of a class whose
 * name ends in .inject.Enricher is built with a JrGenericApplicationContext as first argument, the
 * new instance is stored on that context through jrSetEnricher. That setter is added by
 * GenericApplicationContextCBP.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Bootstrap CBP
 */
public class BootstrapCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Importing the JrGenericApplicationContext name lets the injected source use the short type
    // name in its instanceof and cast.
    CBPs
        .process(cp, ctClass)
        .importPackage("org.zeroturnaround.javarebel")
        .importPackage("org.zeroturnaround.jrebel.weblogic.jee.inject.JrGenericApplicationContext")
        .instrumentAll("deploy", new ExprEditor() {
          public void edit(NewExpr e) throws CannotCompileException {
            // The suffix match accepts the Enricher class under any package prefix.
            if (e.getClassName().endsWith(".inject.Enricher")) {
              // The constructor still runs first via $proceed. $1 is its first argument, so only
              // enrichers built with a context get linked, with a trace line naming both.
              e.replace("{" +
                  "  $_ = $proceed($$);" +
                  "  if ($1 instanceof JrGenericApplicationContext) {" +
                  "    LoggerFactory.getLogger(\"WebLogic-Bootstrap\")" +
                  "        .trace(\"Setting enricher of \" + $1 + \" to \" + $_);" +
                  "    ((JrGenericApplicationContext) $1).jrSetEnricher($_);" +
                  "  }" +
                  "}");
            }
          }
        });
  }
}
