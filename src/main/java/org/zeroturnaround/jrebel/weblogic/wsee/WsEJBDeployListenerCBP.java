/*
 * Adds the JrWsEJBDeployListener interface and a module list to the web services EJB deploy
 * listener. Every WSEEEjbModule its methods construct is appended to that list, and the added
 * jrReinitializeListener walks the list to re-prepare each module. Entries are never removed.
 */
package org.zeroturnaround.jrebel.weblogic.wsee;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the EJB deploy listener a JrWsEJBDeployListener that remembers the EJB WSEE modules it
 * creates and re-prepares them when the EJB module is reinitialized.
 */
public class WsEJBDeployListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source name List, ArrayList and Iterator without package prefixes.
    cp.importPackage("java.util");
    cp.importPackage(JrWSEEModule.class.getName());

    ctClass.addInterface(cp.get(JrWsEJBDeployListener.class.getName()));
    // The initializer runs at construction, so the list exists before any instrumented method can
    // add to it.
    ctClass.addField(CtField.make("private final List jrModules = new ArrayList();", ctClass));

    // Every WSEEEjbModule constructed in a method of the listener is recorded.
    CtMethod ms[] = ctClass.getDeclaredMethods();
    for (int i = 0; i < ms.length; i++) {
      ms[i].instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          if ("weblogic.wsee.deploy.WSEEEjbModule".equals(e.getClassName())) {
            // The module is recorded only after $proceed has built it, so a constructor that
            // throws adds nothing.
            e.replace("$_ = $proceed($$); jrModules.add($_);");
          }
        }
      });
    }

    // Re-prepares modules in creation order. Each recorded object must implement JrWSEEModule, or
    // the cast throws.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitializeListener() {" +
        "  for (Iterator it = jrModules.iterator(); it.hasNext();) {" +
        "    ((JrWSEEModule) it.next()).jrReinitializeWSEE();" +
        "  }" +
        "}",
        ctClass));
  }
}
