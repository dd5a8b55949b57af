/*
 * Makes the session remote method invoker call WeblogicUtil.ensureNoRedeploy at the start of every
 * invoke, before the original body of the method runs.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

public class SessionRemoteMethodInvokerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("invoke").insertBefore(
            WeblogicUtil.class.getName() + ".ensureNoRedeploy();");
  }
  
}
