package org.zeroturnaround.jrebel.weblogic.wsee;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers each EJB WSEE module that the extension creates as a re-init dependency of its EJB
 * module, so the module re-prepares it after its own reinitialization.
 */
public class WseeEjbModuleExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source names JrEJBModule and JrWSEEModule without their packages. These imports
    // let Javassist resolve those names when it compiles the replacement.
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.ejb.deployer");
    cp.importPackage(JrWSEEModule.class.getName());

    // Modules of any other kind than JrEJBModule are left alone.
    CtMethod ms[] = ctClass.getDeclaredMethods();
    for (int i = 0; i < ms.length; i++) {
      ms[i].instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          // Only constructions of this one class are rewritten, in every method the class
          // declares. Other `new` expressions keep their bytecode.
          if ("weblogic.wsee.deploy.WSEEEjbModule".equals(e.getClassName())) {
            // `$_ = $proceed($$)` still builds the module from the original arguments, and only
            // then is it registered. The cast requires the created object to implement
            // JrWSEEModule.
            e.replace("$_ = $proceed($$);" +
                "if (module instanceof JrEJBModule) {" +
                "  ((JrEJBModule) module).addJrDependencyEJB((JrWSEEModule) $_);" +
                "}");
          }
        }
      });
    }
  }
}
