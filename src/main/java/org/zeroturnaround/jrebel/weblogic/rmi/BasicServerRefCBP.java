/*
 * Patches the server-side reference class so that its invoke method and one dispatch overload
 * first call WeblogicUtil.ensureNoRedeploy() and then ask the reloader to check the remote class
 * returned by getDescriptor().getRemoteClass() and reload it if needed.
 */
package org.zeroturnaround.jrebel.weblogic.rmi;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

public class BasicServerRefCBP extends JavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Importing this package lets the injected source name ReloaderFactory without its
		// package.
		cp.importPackage("org.zeroturnaround.javarebel");
		CtMethod m = ctClass.getDeclaredMethod("invoke");
		String src = WeblogicUtil.class.getName() + ".ensureNoRedeploy();";
		src += "ReloaderFactory.getInstance().checkAndReload(getDescriptor().getRemoteClass());";
		// The injected calls run at method entry, with the redeploy guard before the reload check.
		m.insertBefore(src);
		try {
			// The two-argument dispatch is tried first. If that signature or one of its parameter
			// classes cannot be resolved, the single-argument overload is patched instead.
			m = ctClass.getDeclaredMethod("dispatch", cp.get(new String[] { "weblogic.rmi.spi.InboundRequest", "weblogic.rmi.spi.InvokeHandler" }));
			m.insertBefore(src);
		} catch (NotFoundException e) {
			m = ctClass.getDeclaredMethod("dispatch", cp.get(new String[] { "weblogic.rmi.spi.InboundRequest" }));
			m.insertBefore(src);
		}
	}
}
