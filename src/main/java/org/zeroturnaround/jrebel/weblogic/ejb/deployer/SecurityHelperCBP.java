/*
 * Rewrites a security helper class in two ways. Results of getEjbNames pass through
 * RuntimeHelperUtil.filter before being returned. The method-descriptor lists are made
 * synchronized when they are built and are copied on every read, so iterating them does not
 * conflict with concurrent additions.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.RuntimeHelperUtil;

public class SecurityHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the inserted code name Collections and ArrayList without package prefixes.
    cp.importPackage("java.util");

    CtMethod getEjbNames = ctClass.getDeclaredMethod("getEjbNames");
    // insertAfter code runs on normal return, where $_ holds the original result, and that value
    // is replaced by the filtered one.
    getEjbNames.insertAfter("$_ = " + RuntimeHelperUtil.class.getName() + ".filter($_);");

    fixCME(ctClass);
  }

  // Synchronizes the method descriptor lists and hands out copies of them
  private void fixCME(CtClass ctClass) throws CannotCompileException, NotFoundException {

    String[] addMethods = {"addCheckedMethod", "addUncheckedMethod", "addExcludedMethod"};
    // Inside each add method, every new ArrayList is wrapped in Collections.synchronizedList, so
    // the lists those methods create serialize their adds.
    for (String methodName : addMethods) {
      ctClass.getDeclaredMethod(methodName).instrument(new ExprEditor() {
        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          if ("java.util.ArrayList".equals(e.getClassName())) {
            e.replace("$_ = Collections.synchronizedList($proceed($$));");
          }
        }
      });
    }

    String[] getMethods = {"getCheckedMethodDescriptors", "getUncheckedMethodDescriptors", "getExcludedMethodDescriptors"};
    // Each getter returns a fresh ArrayList copy, so callers iterate a snapshot while adds
    // continue on the shared list, and a null result is returned unchanged.
    for (String methodName : getMethods) {
      ctClass.getDeclaredMethod(methodName).insertAfter("if ($_ != null) {" +
          "  $_ = new ArrayList($_);" +
          "}");
    }
  }

}
