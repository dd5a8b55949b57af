package org.zeroturnaround.jrebel.weblogic.wsee;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the web service annotation processor read the annotations of the current version of each
 * class it loads, so a re-run of process() sees changed web service classes.
 */
public class WSEEAnnotationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected code name ReloaderFactory without its package.
    cp.importPackage("org.zeroturnaround.javarebel");

    // Only loadClass calls inside process are edited.
    ctClass.getDeclaredMethod("process").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadClass".equals(m.getMethodName())) {
          // checkAndReload runs before process reads the class's annotations, so it sees the
          // newest version; the loaded class is returned unchanged.
          m.replace("{" +
                    "  $_ = $proceed($$);" +
                    "  ReloaderFactory.getInstance().checkAndReload($_);" +
                    "}");
        }
      }
    });
  }
}
