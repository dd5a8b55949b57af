/*
 * Patches the component creator so it implements JrEjbComponentCreator, forwarding class
 * initialization and late wiring to its broker. Where code using the broker field cannot compile,
 * the calls go directly to its ecc contributor instead. In that fallback, initialize is also
 * rewritten so that, during a redeploy, each contributor it creates copies the metadata of the one
 * in ecc.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;
import org.zeroturnaround.jrebel.weblogic.jee.inject.JrEjbComponentContributor;

public class EjbComponentCreatorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrEjbComponentCreator.class.getName()));


    // A CannotCompileException from either source string, such as when ejbComponentCreatorBroker
    // is not declared, switches to the ecc-based fallback.
    try {
      // Forwards only when the broker implements JrEjbComponentCreatorBroker; otherwise the call
      // does nothing.
      ctClass.addMethod(CtNewMethod.make("public void jrInitializeComponent(Class klass) {" +
              "  if (ejbComponentCreatorBroker instanceof " + JrEjbComponentCreatorBroker.class.getName() + ") {" +
              "    ((" + JrEjbComponentCreatorBroker.class.getName() + ")ejbComponentCreatorBroker).jrInitializeComponent(klass);" +
              "  }" +
              "}", ctClass));
      ctClass.addMethod(CtNewMethod.make("public void jrLateWireComponent(Class klass, Set visitedMetadata) {" +
              "  if (ejbComponentCreatorBroker instanceof " + JrEjbComponentCreatorBroker.class.getName() + ") {" +
              "    ((" + JrEjbComponentCreatorBroker.class.getName() + ")ejbComponentCreatorBroker).jrLateWireComponent(klass, visitedMetadata);" +
              "  }" +
              "}", ctClass));
    } catch (CannotCompileException e) {
      LoggerFactory.getInstance().productPrefix("Weblogic-EjbComponentCreator").log("JRebel: patching EjbComponentCreator for WLS 10.0");
      // WLS 10.0
      ctClass.addMethod(CtNewMethod.make("public void jrInitializeComponent(Class klass) {" +
              "  if (ecc instanceof " + JrEjbComponentContributor.class.getName() + ") {" +
              "    ((" + JrEjbComponentContributor.class.getName() + ")ecc).jrContribute(klass);" +
              "  }" +
              "}", ctClass));

      ctClass.addMethod(CtNewMethod.make("public void jrLateWireComponent(Class klass, Set visitedMetadata) {" +
              "  if (ecc instanceof " + JrEjbComponentContributor.class.getName() + ") {" +
              "    ((" + JrEjbComponentContributor.class.getName() + ")ecc).jrLateWire(klass, visitedMetadata);" +
              "  }" +
              "}", ctClass));

      // Each creation in initialize of a class whose name ends in EjbComponentContributor still
      // happens. Afterwards, if ecc is set, a redeploy is active and the new object is a
      // JrEjbComponentContributor, the new object copies metadata from ecc. At that point ecc has
      // not yet received the new object.
      ctClass.getDeclaredMethod("initialize").instrument(new ExprEditor() {
        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          if (e.getClassName().endsWith("EjbComponentContributor")) {
            e.replace(
                    "$_ = $proceed($$); " +
                            "if(this.ecc!= null && " + WeblogicUtil.class.getName() + ".isRedeployActive() && $_ instanceof " + JrEjbComponentContributor.class.getName() + "){" +
                            "    ((" + JrEjbComponentContributor.class.getName() + ")$_).copyMetaData(this.ecc); " +
                            "}"
            );
          }
        }
      });

    }
  }
}
