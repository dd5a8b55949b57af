/*
 * Patches the component creator broker so it implements JrEjbComponentCreatorBroker and forwards
 * class initialization and late wiring to its component contributor, whichever field holds it. It
 * also hooks the five-argument initialize so that, during a redeploy, a plugin contributor passed
 * in receives the metadata of the contributor already in the field.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EjbComponentCreatorBrokerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.jee.inject");

    ctClass.addInterface(cp.get(JrEjbComponentCreatorBroker.class.getName()));
    final String cc;
    // The contributor field is named differently across WebLogic versions
    CtField componentContributorField;
    // Tries componentContributor, then ecc, then compContributor on the superclass. If all three
    // are missing, the NotFoundException ends processing.
    try {
      componentContributorField = ctClass.getDeclaredField("componentContributor");
    } catch (NotFoundException e) {
      try {
        componentContributorField = ctClass.getDeclaredField("ecc");
      } catch (NotFoundException e2) {
        componentContributorField = ctClass.getSuperclass().getDeclaredField("compContributor");
      }
    }

    cc = "this." + componentContributorField.getName();

    // Both methods do nothing unless the contributor is a JrEjbComponentContributor.
    ctClass.addMethod(CtNewMethod.make("public void jrInitializeComponent(Class klass) {" +
            "  if (" + cc + " instanceof JrEjbComponentContributor) {" +
            "    ((JrEjbComponentContributor) " + cc + ").jrContribute(klass);" +
            "  }" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrLateWireComponent(Class klass, Set visitedMetadata) {" +
            "  if (" + cc + " instanceof JrEjbComponentContributor) {" +
            "    ((JrEjbComponentContributor) " + cc + ").jrLateWire(klass, visitedMetadata);" +
            "  }" +
            "}", ctClass));

    // The fifth parameter type comes from the field that was found, so the signature matches that
    // variant. The inserted code runs before the body, while the field still holds its previous
    // contributor.
    CtMethod initializeMethod = ctClass.getDeclaredMethod("initialize", new CtClass[]{ cp.get("java.lang.ClassLoader"), cp.get("java.lang.String"), cp.get("java.lang.String"), CtClass.booleanType, componentContributorField.getType() });
    initializeMethod.insertBefore("if (" + cc + " != null && WeblogicUtil.isRedeployActive() && $5 instanceof JrEjbComponentContributor) {" +
            "  ((JrEjbComponentContributor) $5).copyMetaData(" + cc + ");" +
            "}");
  }
}
