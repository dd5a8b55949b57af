/*
 * Gives an EJB descriptor bean a jrBeforeEjbRescan method that resets cached session bean entries
 * before a jar is scanned again.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.utils.jars.JrVirtualJarFile;

public class EjbDescriptorBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		cp.importPackage("weblogic.j2ee.descriptor");
		cp.importPackage(JrSessionBeanBeanImpl.class.getName());
		cp.importPackage(JrVirtualJarFile.class.getName());

		ctClass.addInterface(cp.get(JrEjbDescriptorBean.class.getName()));

		// Resets only sessions that are JrSessionBeanBeanImpl instances with an EJB class accepted
		// by the jar's filter. The class name is turned into a path first, so a.b.Foo is tested as
		// "a/b/Foo.class".
		ctClass.addMethod(CtMethod.make(
				"public void jrBeforeEjbRescan(JrVirtualJarFile jf) {" +
				"  SessionBeanBean[] sessions = ejbJar.getEnterpriseBeans().getSessions();" +
				"  for (int i = 0; i < sessions.length; i++) {" +
				"    SessionBeanBean session = sessions[i];" +
				"    if ((session instanceof JrSessionBeanBeanImpl) &&" +
				"        session.getEjbClass() != null &&" +
				"        jf.jrGetFilter().accept(session.getEjbClass().replace('.', '/') + \".class\")) {" +
				"      ((JrSessionBeanBeanImpl) session).jrResetBean();" +
				"    }" +
				"  }" +
				"}",
				ctClass));
	}

}
