/*
 * Rewrites the bytecode of every method declared in the loaded class so that its debug-logging
 * calls always produce output. Each call named isDebugEnabled is made to answer true. Each call
 * named debug first writes its message through the agent's own logger and then runs the original
 * call only when the receiver really has debug enabled.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BasicNamingNodeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source below name LoggerFactory and MiscUtil without package
    // prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Only methods declared on this class are rewritten, not inherited ones.
    CtMethod[] methods = ctClass.getDeclaredMethods();
    
    for (int i = 0; i < methods.length; i++) {
      methods[i].instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          try {
            // Matching uses the method name alone, so any receiver or overload with this name is
            // rewritten.
            if ("isDebugEnabled".equals(m.getMethodName())) {
              m.replace(
                  "{" +
                      "  $_ = true;" +
                      "}");
            } else if ("debug".equals(m.getMethodName())) {
              // The message ($1) is always logged, prefixed with this object's identity string.
              // The original call ($proceed) still runs only if the receiver's isDebugEnabled is
              // true, so the class's own log output is unchanged.
              m.replace(
                  "{" +
                      "  LoggerFactory.getInstance().productPrefix(\"Weblogic-Naming\").log(MiscUtil.identityToString(this) + \" \" + $1);" +
                      "  if ($0.isDebugEnabled())" +
                      "     $_ = $proceed($$);" +
                      "}");
            }
          } catch (CannotCompileException e) {
            // call sites that cannot be replaced are left as they are
          }
        }
      });
    }
  }
}
