/*
 * Instruments setEjb so that each call first logs the value passed in and then logs a new
 * Throwable, which makes the log show the call stack that reached setEjb.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ModuleBeanImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the inserted code refer to LoggerFactory by its short name.
    CBPs.process(cp, ctClass)
        .importPackage("org.zeroturnaround.javarebel")
        .insertBefore("setEjb", "" +
            "LoggerFactory.getLogger(\"WebLogic-EJB\").info(\"setEjb called with value: {}\", $1);" +
            "LoggerFactory.getLogger(\"WebLogic-EJB\").info(\"from:\", new Throwable());");
  }

}
