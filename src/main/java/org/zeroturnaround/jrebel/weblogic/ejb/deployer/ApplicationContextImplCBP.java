/*
 * Adds to an application context a way to run a redeploy under a remembered deployment initiator.
 * rememberState copies deploymentInitiator into a private field. enterRedeploy swaps the two
 * values and sets a flag, returning false without swapping if the flag is already set.
 * exitRedeploy swaps them back and clears the flag.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ApplicationContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		ctClass.addInterface(cp.get(JrApplicationContext.class.getName()));

		cp.importPackage("weblogic.security.acl.internal");

		ctClass.addField(CtField.make("private AuthenticatedSubject __deploymentInitiator;", ctClass));
		ctClass.addField(CtField.make("private boolean __redeploying = false;", ctClass));

		ctClass.addMethod(CtNewMethod.make(
				"public void rememberState() {" +
				"  __deploymentInitiator = deploymentInitiator;" +
				"}",
				ctClass));

		// Call rememberState first, or the swap installs null as the initiator. Run exitRedeploy
		// only after this returned true, since exitRedeploy swaps without checking the flag.
		ctClass.addMethod(CtNewMethod.make(
				"public boolean enterRedeploy() {" +
				"  if (__redeploying) {" +
				"    return false;" +
				"  }" +
				"  AuthenticatedSubject tmp = deploymentInitiator;" +
				"  deploymentInitiator = __deploymentInitiator;" +
				"  __deploymentInitiator = tmp;" +
				"  __redeploying = true;" +
				"  return true;" +
				"}",
				ctClass));

		ctClass.addMethod(CtNewMethod.make(
				"public void exitRedeploy() {" +
				"  AuthenticatedSubject tmp = __deploymentInitiator;" +
				"  __deploymentInitiator = deploymentInitiator;" +
				"  deploymentInitiator = tmp;" +
				"  __redeploying = false;" +
				"}",
				ctClass));
	}

}
