/*
 * Makes the patched deployment info class implement JrDeploymentInfo. It adds a public wrapper
 * around the class's initializeTransactionAttribute and a jrReinitialize that always returns
 * false.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DeploymentInfoImplCBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    cp.importPackage("org.zeroturnaround.javarebel");
    

    ctClass.addInterface(cp.get(JrDeploymentInfo.class.getName()));
    

    // Delegates straight to the existing method, so its behaviour and exceptions are unchanged.
    ctClass.addMethod(CtNewMethod.make("public void jrInitializeTransactionAttribute() {  initializeTransactionAttribute();}", ctClass));
    


    ctClass.addMethod(CtNewMethod.make("public boolean jrReinitialize() {  return false;}", ctClass));
  }
}
