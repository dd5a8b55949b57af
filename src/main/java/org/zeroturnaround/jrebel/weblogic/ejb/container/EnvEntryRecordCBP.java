/*
 * Adds an equals method to the nested EnvEntryRecord class of EnvironmentBuilder, so that
 * collections can recognise a record they already hold.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EnvEntryRecordCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("weblogic.application.naming");

    // Two records are equal only when their runtime classes match and envBean, wlEnvBean and
    // runAsSubject are the same objects by ==. Separate but equal beans therefore stay unequal.
    ctClass.addMethod(CtMethod.make("public boolean equals(Object o) {"+
        "  if (this == o)"+
        "    return true;"+
        "  if (o == null || getClass() != o.getClass())"+
        "    return false;"+
        ""+
        "  EnvironmentBuilder$EnvEntryRecord other = (EnvironmentBuilder$EnvEntryRecord) o;"+
        ""+
        "  return envBean == other.envBean"+
        "      && wlEnvBean == other.wlEnvBean"+
        "      && runAsSubject == other.runAsSubject;"+
        "}", ctClass));
  }
}
