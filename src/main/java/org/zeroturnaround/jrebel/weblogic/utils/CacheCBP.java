package org.zeroturnaround.jrebel.weblogic.utils;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Test mode: the metadata cache never answers a lookup, so classes that change between
 * deployments are always scanned again instead of being taken from the cache.
 */
public class CacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Covers every overload of get declared here; inherited get methods are untouched.
    for (CtMethod m : ctClass.getDeclaredMethods("get")) {
      m.setBody("return null;");
    }
  }
}
