package org.zeroturnaround.jrebel.weblogic.rmi;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the code generator define the classes of this generator (skeletons, by-value wrappers) as
 * reloadable, so that generating them again for a changed remote class replaces them.
 */
public class ReloadableGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Always true: every class this generator defines is reloadable, with no per-class choice.
    ctClass.addMethod(CtNewMethod.make("public boolean jrReinitializable() { return true; }", ctClass));
  }
}
