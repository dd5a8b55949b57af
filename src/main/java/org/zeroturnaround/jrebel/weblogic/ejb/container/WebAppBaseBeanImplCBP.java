/*
 * Adds two fields and two methods to the bean. jrStarted copies the current EJB and EJB local
 * references into the fields, and jrReinitializeWABean writes them back through the setters and
 * always returns false. jrStarted has to run first; otherwise both fields are still null and null
 * goes to both setters.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Implements the JrWebAppBean interface: the EJB references are remembered on start
 * and restored on reinitialization.
 */
public class WebAppBaseBeanImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("weblogic.j2ee.descriptor");
    ctClass.addInterface(cp.get(JrWebAppBean.class.getName()));
    ctClass.addField(CtField.make("private EjbRefBean[] jr_EjbRefs = null;", ctClass));
    ctClass.addField(CtField.make("private EjbLocalRefBean[] jr_EjbLocalRefs = null;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean jrReinitializeWABean() {" +
            "  setEjbRefs(jr_EjbRefs);" +
            "  setEjbLocalRefs(jr_EjbLocalRefs);" +
            "  return false;" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrStarted() {" +
            "  jr_EjbRefs = getEjbRefs();" +
            "  jr_EjbLocalRefs = getEjbLocalRefs();" +
            "}", ctClass));
  }
}
