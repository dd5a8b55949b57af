/*
 * Adds a jrReinitializable() method that returns false, and rewrites every defineCodeGenClass call
 * inside generateClass. When jrReinitializable() is true, the generated bytes are first defined as
 * a reloadable class through the integration, and a failure is logged. The original call then
 * always runs and supplies the result, so with the method as added here, generated classes are
 * defined exactly as before.
 */
package org.zeroturnaround.jrebel.weblogic.rmi;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CodeGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// This import lets the injected code name IntegrationFactory and LoggerFactory without
		// their package.
		cp.importPackage("org.zeroturnaround.javarebel");
		ctClass.addMethod(CtNewMethod.make("public boolean jrReinitializable() {" +
				                  " return false;" +
				                  "}", ctClass));

		ctClass.getDeclaredMethod("generateClass").instrument(
			new ExprEditor() {
				public void edit(MethodCall m) throws CannotCompileException {
					if ("defineCodeGenClass".equals(m.getMethodName())) {
						// Here $0 is the call target, used as the ClassLoader and as the lock, $1
						// is the class name and $2 the bytecode. A null result from
						// defineReloadableClass only logs a message. It does not skip the original
						// call.
						m.replace("if (jrReinitializable()) {" +
								" Class result;" +
								" synchronized ($0) {" +
								"   result = IntegrationFactory.getInstance().defineReloadableClass((ClassLoader)$0, (String)$1, (byte[])$2, null);" +
								" }" +
								" if (result == null) LoggerFactory.getInstance().echoPrefix(\"Could not define reloadable class from gen source'\" + $1 + \"'\");" +
	              			  "}" +
	              		  "$_ = $proceed($$);");
	 
					}
				}
			}
		);
	}
}
