/*
 * Gives the target class JrGenericApplicationContext with a private jrEnricher field and its
 * getter and setter. These hold the enricher that BootstrapCBP's deploy code stores for each
 * context.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * GenericApplicationContext processor.
 */
public class GenericApplicationContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // jrEnricher stays null until jrSetEnricher is called; the getter returns whatever was stored,
    // typed as Object.
    CBPs.process(cp, ctClass)
        .addInterface(JrGenericApplicationContext.class)
        .addField("private Object jrEnricher;")
        .addMethod("public Object jrGetEnricher() { return jrEnricher; }")
        .addMethod("public void jrSetEnricher(Object enricher) { jrEnricher = enricher; }");
  }
}
