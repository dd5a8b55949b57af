/*
 * Adds jrReinitialize methods so an EJB jar descriptor can pass reinitialization on to its
 * ejbJarDescriptor.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EjbJarDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.zeroturnaround.jrebel.weblogic");
		cp.importPackage("org.zeroturnaround.jrebel.weblogic.jee.inject");

		// An empty jrReinitialize is added to AbstractDescriptorLoader2 in the pool. The
		// ejbJarDescriptor.jrReinitialize() call below compiles only if the field's type declares
		// such a method.
		CtClass abstractDescriptorLoader2 = cp.get("weblogic.application.descriptor.AbstractDescriptorLoader2");
		abstractDescriptorLoader2.addMethod(CtNewMethod.make(
				"public void jrReinitialize() {" +
				"}",
				abstractDescriptorLoader2));
		
		try {
			// The null check makes the call do nothing when the field is unset.
			ctClass.addMethod(CtNewMethod.make(
					"public void jrReinitialize() {" +
					"  if (ejbJarDescriptor != null)" +
					"    ejbJarDescriptor.jrReinitialize();" +
					"}",
					ctClass));
		} catch (CannotCompileException ccex) {
			// no ejbJarDescriptor field in this version, method is not added
		}
		
	}

}
