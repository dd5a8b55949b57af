package org.zeroturnaround.jrebel.weblogic.jndi;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.internal.JrWLEventContextImpl;

/**
 * Makes the binder a JrJNDIBinder that forwards storing and releasing of bound values to the
 * naming contexts it binds into.
 */
public class GeneralPortableJNDIBinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Every field declared as javax.naming.Context is forwarded to; contexts that are not a
   * JrWLEventContextImpl are skipped.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected code name JrWLEventContextImpl without its package.
    cp.importPackage(JrWLEventContextImpl.class.getName());

    ctClass.addInterface(cp.get(JrJNDIBinder.class.getName()));

    String store = "";
    String release = "";
    CtField fs[] = ctClass.getDeclaredFields();
    for (int i = 0; i < fs.length; i++) {
      // Matches the exact descriptor, so fields typed as a Context subtype or as Object are not
      // forwarded to.
      if ("Ljavax/naming/Context;".equals(fs[i].getSignature())) {
        String f = fs[i].getName();
        // instanceof is also false for a null field, which is then skipped.
        store += "if (" + f + " instanceof JrWLEventContextImpl) ((JrWLEventContextImpl) " + f + ").jrStoreOldBoundedValues();";
        release += "if (" + f + " instanceof JrWLEventContextImpl) ((JrWLEventContextImpl) " + f + ").jrReleaseStoredValues();";
      }
    }

    // With no Context fields, both bodies are empty and the methods do nothing.
    ctClass.addMethod(CtNewMethod.make("public void jrStoreOldBoundedValues() {" + store + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrReleaseStoredValues() {" + release + "}", ctClass));
  }
}
