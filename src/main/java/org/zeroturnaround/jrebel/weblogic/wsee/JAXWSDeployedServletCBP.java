package org.zeroturnaround.jrebel.weblogic.wsee;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Hands each web service component contributor that the servlet creates to its servlet context,
 * which then lets it reinject instances of the reloaded service class.
 */
public class JAXWSDeployedServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected code name JrWebAppServletContext without its package.
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.ejb.container");

    // The servlet context must be a JrWebAppServletContext; otherwise the cast throws.
    CtMethod ms[] = ctClass.getDeclaredMethods();
    // Every declared method is edited, so a contributor is registered wherever the servlet
    // constructs one.
    for (int i = 0; i < ms.length; i++) {
      ms[i].instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          // Matches the exact class name, so subclasses constructed here are not registered.
          if ("weblogic.wsee.jaxws.injection.WSEEWebComponentContributor".equals(e.getClassName())) {
            // Registered right after construction, before the servlet uses the contributor.
            e.replace("$_ = $proceed($$);" +
                "((JrWebAppServletContext) getServletContext()).jrAddContributor($_);");
          }
        }
      });
    }
  }
}
