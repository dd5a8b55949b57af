/*
 * At class load, adds an interface to the processed class and widens one existing method's
 * visibility so it can be reached through that interface.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Exposes deployAllPolicies through the JrRuntimeHelper interface.
 */
public class RuntimeHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrRuntimeHelper.class.getName()));
    CtMethod m = ctClass.getDeclaredMethod("deployAllPolicies");
    // ORing in PUBLIC keeps the method's other modifier flags, such as static or synchronized, in
    // place.
    m.setModifiers(Modifier.PUBLIC | m.getModifiers());
  }

}
