/*
 * Stops two methods of the processed class from adding duplicates: inside addAnnotatedClass and
 * addImplementation, every call named add is rewritten to check contains on the same receiver
 * first. When the element is already present, add is skipped and its result is false, matching the
 * Collection.add convention.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassInfoImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    patchMethodToNotAddDuplicates(ctClass, "addAnnotatedClass");
    patchMethodToNotAddDuplicates(ctClass, "addImplementation");
  }

  private void patchMethodToNotAddDuplicates(CtClass ctClass, String methodName) throws CannotCompileException, NotFoundException {
    // getDeclaredMethod throws NotFoundException when the method is absent, which aborts process;
    // if addAnnotatedClass is missing, addImplementation is not patched either.
    CtMethod method = ctClass.getDeclaredMethod(methodName);
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matching is by name only, so any add call in these methods is rewritten whatever its
        // receiver type.
        if (m.getMethodName().equals("add")) {
          // $0 is the receiver and $1 the first argument, so a repeated element leaves the
          // collection unchanged.
          m.replace(
              "if (!$0.contains($1)) {" +
              "  $_ = $proceed($$);" +
              "} else {" +
              "  $_ = false;" +
              "}"
              );
        }
      }
    });
  }
}
