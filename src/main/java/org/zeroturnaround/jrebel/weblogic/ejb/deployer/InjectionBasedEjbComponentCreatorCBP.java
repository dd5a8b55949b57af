/*
 * Rewrites a class with Javassist so that it implements JrEjbComponentCreator by forwarding both
 * hooks to a creator held in one of its fields. It looks up which field name the class declares,
 * adds the interface, and then compiles two method bodies that name that field. A class that
 * declares neither field is left unchanged.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds <tt>jrInitializeComponent</tt> and <tt>jrLateWireComponent</tt>, which delegate to the wrapped
 * <tt>PitchforkEjbComponentCreator</tt> when it supports them.
 */
public class InjectionBasedEjbComponentCreatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // The prefixed name is tried first. If neither name is declared, the method returns before the
    // interface is added, so the class never gets the interface without the methods behind it.
    String field = "m_pitchforkEjbComponentCreator";
    if (!JavassistUtil.hasDeclaredField(ctClass, field)) {
      field = "pitchforkEjbComponentCreator";
      if (!JavassistUtil.hasDeclaredField(ctClass, field)) {
        return;
      }
    }

    ctClass.addInterface(cp.get(JrEjbComponentCreator.class.getName()));

    // If the wrapped creator is not a JrEjbComponentCreator, the calls do nothing.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrInitializeComponent(Class klass) {" +
        "  if (" + field + " instanceof " + JrEjbComponentCreator.class.getName() + ") {" +
        "    ((" + JrEjbComponentCreator.class.getName() + ")" + field + ").jrInitializeComponent(klass);" +
        "  }" +
        "}",
        ctClass
    ));
    // The visited set is passed to the wrapped creator as it is, so that creator decides how it is
    // used.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrLateWireComponent(Class klass, java.util.Set visitedMetadata) {" +
        "  if (" + field + " instanceof " + JrEjbComponentCreator.class.getName() + ") {" +
        "    ((" + JrEjbComponentCreator.class.getName() + ")" + field + ").jrLateWireComponent(klass, visitedMetadata);" +
        "  }" +
        "}",
        ctClass
    ));
  }
}
