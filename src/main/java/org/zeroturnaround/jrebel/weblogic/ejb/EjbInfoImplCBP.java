package org.zeroturnaround.jrebel.weblogic.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registered for the EJB info class. No other part of the plug-in calls on anything it could add,
 * so it leaves the class as it is.
 */
public class EjbInfoImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * An empty body passes the class through with its bytecode unchanged.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
  }

}
