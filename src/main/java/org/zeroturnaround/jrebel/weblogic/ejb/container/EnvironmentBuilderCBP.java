/*
 * Patches the environment builder so it can be reset and rebuilt without duplicating JNDI bindings
 * or environment entries. The class is made public and made to implement JrEnvironmentBuilder.
 * jrInitializeBuilder unbinds environment entries and clears cached EJB references. The store and
 * release methods forward to the binder when it is a JrJNDIBinder. Existing methods are edited so
 * that repeated adds and binds of the same value are skipped, registerEJBReferences hands the
 * builder to JrPojoEnvironmentBeanImpl, and bindEJBReferences becomes public.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.bytecode.AccessFlag;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weblogic.jndi.JrJNDIBinder;

public class EnvironmentBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.jee.inject");
    cp.importPackage(JrJNDIBinder.class.getName());
    ctClass.addInterface(cp.get(JrEnvironmentBuilder.class.getName()));

    // Sets the PUBLIC bit and keeps all other modifier bits.
    ctClass.setModifiers(ctClass.getModifiers() | Modifier.PUBLIC);

    // jrUnbindEnvEntries gives jrInitializeBuilder a single name, whichever of the two unbind
    // methods this class version declares.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "unbindEnvEntries")) {
      ctClass.addMethod(CtNewMethod.make(
        "private void jrUnbindEnvEntries() {" +
        "  unbindEnvEntries();" +
        "}",
        ctClass)
      );
    } else {
      ctClass.addMethod(CtNewMethod.make(
        "private void jrUnbindEnvEntries() {" +
        "  unbindEnvironmentEntries();" +
        "}",
        ctClass)
      );

      // Only in this branch are bound EJB references tracked, in a map from the name passed as the
      // first argument to the bound object.
      ctClass.addField(CtField.make("private final Map jrBoundEjbRefs = new HashMap();", ctClass));

      // Suppose "ejb/A" is first bound to x: it is recorded in the map. Binding x again returns at
      // once. Binding y then unbinds "ejb/A" from the binder before the original body binds y, and
      // the map now holds y.
      ctClass.getDeclaredMethod("bindEjbReference").insertBefore(
        "Object old = jrBoundEjbRefs.get($1);" +
        "if (old != null) {" +
        "  if (old == $2 || old.equals($2)) {" +
        "    return;" +
        "  }" +
        "  this.binder.unbind($1);" +
        "}" +
        "jrBoundEjbRefs.put($1, $2);"
      );

      // Clearing the map on destroy and in unbindEjbReferences stops a later bind from being
      // skipped for a name that is no longer bound.
      ctClass.getDeclaredMethod("destroy").insertBefore(
        "jrBoundEjbRefs.clear();"
      );
      ctClass.getDeclaredMethod("unbindEjbReferences").insertBefore(
        "jrBoundEjbRefs.clear();"
      );

    }

    if (JavassistUtil.hasDeclaredField(ctClass, "validatedEjbRefs")) { // EJB refs cached in two different fields
      ctClass.addMethod(CtNewMethod.make(
        "private void jrCleanEjbRefs() {" +
        "  ejbRefs.clear();" +
        "  validatedEjbRefs.clear();" +
        "}",
        ctClass)
      );
    } else {
      // Empty when there is no validatedEjbRefs field, so jrInitializeBuilder can call it
      // unconditionally.
      ctClass.addMethod(CtNewMethod.make(
        "private void jrCleanEjbRefs() {" +
        "}",
        ctClass)
      );
    }


    ctClass.addMethod(CtNewMethod.make(
      "public void jrStoreOldBoundedValues() {" +
      "  if (binder instanceof JrJNDIBinder) {" +
      "    ((JrJNDIBinder) binder).jrStoreOldBoundedValues();" +
      "  }" +
      "}",
      ctClass)
    );

    ctClass.addMethod(CtNewMethod.make(
      "public void jrReleaseStoredValues() {" +
      "  if (binder instanceof JrJNDIBinder) {" +
      "    ((JrJNDIBinder) binder).jrReleaseStoredValues();" +
      "  }" +
      "}",
      ctClass)
    );

    // Unbinds environment entries first, then clears the cached EJB reference collections.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrInitializeBuilder() { " +
      "  jrUnbindEnvEntries();" +
      "  jrCleanEjbRefs();" +
      "}",
      ctClass)
    );

    // Each add call in contributeEnvEntries becomes conditional. If the receiver already contains
    // the argument, by its equals, the call yields false and adds nothing.
    CBPs.process(cp, ctClass).instrumentAll("contributeEnvEntries", new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("add".equals(m.getMethodName())) {
          m.replace("$_ = !$0.contains($1) ? $proceed($$) : false;");
        }
      }
    });

    // Runs before the original body. When the first argument is a JrPojoEnvironmentBeanImpl, the
    // builder registers itself there.
    ctClass.getDeclaredMethod("registerEJBReferences").insertBefore(
        "{" +
            "  if ($1 instanceof JrPojoEnvironmentBeanImpl) {" +
            "    ((JrPojoEnvironmentBeanImpl)$1).addEnvironmentBuilder($0);" +
            "  }" +
            "}");

    CtMethod bindEJBReferences = ctClass.getDeclaredMethod("bindEJBReferences");
    // Clears PRIVATE and sets PUBLIC, because & and ~ bind tighter than |.
    int flags = bindEJBReferences.getModifiers() & ~AccessFlag.PRIVATE | AccessFlag.PUBLIC;
    bindEJBReferences.setModifiers(flags);
  }
}
