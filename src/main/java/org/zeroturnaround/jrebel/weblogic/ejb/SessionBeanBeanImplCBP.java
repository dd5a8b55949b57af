/*
 * Rewrites a session bean descriptor class: it adds a logger field, the JrSessionBeanBeanImpl
 * interface and a jrResetBean method that logs the EJB and local EJB reference arrays at trace
 * level and then replaces both with empty arrays. It also makes addBusinessLocal ignore an
 * argument already present in _BusinessLocals.
 */
package org.zeroturnaround.jrebel.weblogic.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrSessionBeanBeanImpl;

public class SessionBeanBeanImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as Logger, MiscUtil, Arrays
    // and EjbRefBean.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.j2ee.descriptor");

    ctClass.addField(CtField.make(
        "private static final Logger jrLog = LoggerFactory.getLogger(\"WebLogic\");", ctClass));
    
    ctClass.addInterface(cp.get(JrSessionBeanBeanImpl.class.getName()));

    ctClass.addMethod(CtMethod.make(
        "public void jrResetBean() {" +
        "  jrLog.trace(\"resetting \" + MiscUtil.identityToString(this) + " +
        "    \" refs: \" + Arrays.toString(_EjbRefs) +" +
        "    \" localRefs: \" + Arrays.toString(_EjbLocalRefs));" +
        "" +
        "  _EjbRefs = new EjbRefBean[0];" +
        "  _EjbLocalRefs = new EjbLocalRefBean[0];" + 
        "}", ctClass));

    CtMethod method = ctClass.getDeclaredMethod("addBusinessLocal");
    String copyMethodName = "__" + method.getName();
    // The original body is kept under the name __addBusinessLocal, and the original method becomes
    // a guard that calls it only when $1, its first argument, is not yet in _BusinessLocals; a
    // value already present is skipped.
    CtMethod copy = CtNewMethod.copy(method, copyMethodName, ctClass, null);
    ctClass.addMethod(copy);
    method.setBody("if (!Arrays.asList(_BusinessLocals).contains($1)){ " + copyMethodName + "($1); " +
        " }");
  }
}
