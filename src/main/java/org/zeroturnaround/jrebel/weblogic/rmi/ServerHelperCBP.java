/*
 * Patches exportObject(Remote), and exportObject(Remote, int) when it exists. Each patched method
 * saves the exported object at entry. Before every getStub call inside it, the method tells that
 * call's first argument, cast to JrReinitializable, the runtime class of the exported object.
 */
package org.zeroturnaround.jrebel.weblogic.rmi;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServerHelperCBP extends JavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		CtMethod m = null;
		// The one-argument overload is required. If it is missing, the exception leaves process.
		m = ctClass.getDeclaredMethod("exportObject", cp.get(new String[] {"java.rmi.Remote"}));
		processExportObject(cp, m);

		// Any exception here is swallowed, whether from the lookup or from patching the
		// two-argument overload.
		try {
			m = ctClass.getDeclaredMethod("exportObject", new CtClass[] {
				cp.get("java.rmi.Remote"), CtClass.intType
			});
			processExportObject(cp, m); 
		} catch (Exception e) {
			// the (Remote, int) overload is optional
		}
	}

	private void processExportObject(ClassPool cp, CtMethod m) throws Exception {
		m.addLocalVariable("__remote", cp.get(Object.class.getName()));
		// The object is saved at entry because, inside the getStub replacement, $1 means getStub's
		// own argument rather than the exported object.
		m.insertBefore("__remote = $1;");
		m.instrument(new ExprEditor() {
			public void edit(MethodCall m)
	                  throws CannotCompileException {
				if ("getStub".equals(m.getMethodName())) {
					// This requires getStub's first argument to implement JrReinitializable.
					// Otherwise the cast throws ClassCastException before getStub runs.
					m.replace("((" + JrReinitializable.class.getName() + ")$1).setJrSourceClass(__remote.getClass());" +
	              			  "$_ = $proceed($$);");
				}
			}
		});
	}
}
