/*
 * Adds JrWebComponentContributor support to a web component contributor class. buildJsr250MetaData
 * is overridden to remember the metadata the superclass builds, and jrContribute uses that
 * metadata to reinject instances of a class equal to the jws field.
 */
package org.zeroturnaround.jrebel.weblogic.wsee;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.jee.inject.JrWebComponentContributor;

public class WSEEWebComponentContributorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.oracle.pitchfork.interfaces.inject");
    cp.importPackage("org.springframework.jee.interfaces.inject");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.jee.inject");
    
    ctClass.addInterface(cp.get(JrWebComponentContributor.class.getName()));

    ctClass.addField(CtField.make(
        "private JrJsr250Metadata jrJsr250Metadata = null;",
        ctClass));

    // Delegates to the superclass with all arguments via $$, and keeps the result, cast to
    // JrJsr250Metadata, for jrContribute.
    ctClass.addMethod(CtNewMethod.make(
        "public Jsr250MetadataI buildJsr250MetaData(EnricherI enricher, String componentName, String className) {" +
        "  Jsr250MetadataI r = super.buildJsr250MetaData($$);" +
        "  jrJsr250Metadata = (JrJsr250Metadata)r;" +
        "  return r;" +
        "}",
        ctClass));

    // Compares with equals against the class held in jws.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean isComponentClass(Class klass) {" +
        "  return jws.equals(klass);" +
        "}",
        ctClass));

    // Does nothing until buildJsr250MetaData has run, or when klass is not the jws class.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrContribute(Class klass) {" +
        "  if (jrJsr250Metadata != null && isComponentClass(klass)) {" +
        "    jrJsr250Metadata.jrReinjectInstances(klass);" +
        "  }" +
        "}",
        ctClass));
    
  }

}
