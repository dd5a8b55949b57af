/*
 * Prepares the EJB descriptor reader class in the pool by adding a static jrReinitialize that
 * always returns true. The dd.xml package name is tried first, and the metadata package is used
 * when that class is absent.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;

public abstract class BaseEJBModuleHelper {

	public static void prepareDependencies(ClassPool cp) throws Exception {
		cp.importPackage("weblogic.ejb.spi");
		cp.importPackage("weblogic.utils.jars");

		CtClass edrClass = cp.getOrNull("weblogic.ejb.container.dd.xml.EjbDescriptorReaderImpl");
		if (edrClass == null) edrClass = cp.get("weblogic.ejb.container.metadata.EjbDescriptorReaderImpl");

		edrClass.addMethod(CtNewMethod.make(
				"public static boolean jrReinitialize(EjbDescriptorBean edb, VirtualJarFile vjf, ClassLoader cl) {" +
				"  return true;" +
				"}",
				edrClass));
	}

}
