/*
 * Makes the stub info class implement JrReinitializable by adding a field that holds the source
 * class of its stub, with a getter and a setter. Before readResolve runs, an unset field is filled
 * from WeblogicUtil.getCurrentParentClass().
 */
package org.zeroturnaround.jrebel.weblogic.rmi;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StubInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * Process stub info class
     */
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.jrebel.weblogic");

        // remember the source class the stub is generated for
        ctClass.addField(CtField.make("private Class klass = null;", ctClass));
        // StubGeneratorCBP casts stub infos to this interface to read jrSourceClass.
        ctClass.addInterface(cp.get(JrReinitializable.class.getName()));
        ctClass.addMethod(CtNewMethod.make("public Class jrSourceClass() { " +
                " return klass;}", ctClass));
        // A null argument is ignored, so a class already stored is never cleared by it.
        ctClass.addMethod(CtNewMethod.make("public void setJrSourceClass(Class param) { " +
                " if (param != null) " +
                "    klass = param;}", ctClass));

        CtMethod method = ctClass.getDeclaredMethod("readResolve");
        // The parent class is used only when no class is stored yet and the parent is non-null; a
        // value set earlier wins.
        method.insertBefore("Class parent = WeblogicUtil.getCurrentParentClass();" +
                "if (klass == null && parent != null) {" +
                " klass = parent;" +
                "}");
    }

}
