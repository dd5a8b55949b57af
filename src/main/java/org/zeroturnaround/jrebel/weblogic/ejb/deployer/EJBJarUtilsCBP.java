/*
 * Instruments getIdentityAnnotatedClasses so that the root files it scans come from
 * WeblogicUtil.getRebelPaths, and every virtual jar it creates carries the matching path filter.
 * Classes without that exact signature are left unchanged.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.utils.FilteredRebelPaths;

public class EJBJarUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		CtMethod getIdentityAnnotatedClasses;
		try {
			getIdentityAnnotatedClasses = ctClass.getDeclaredMethod("getIdentityAnnotatedClasses",
					cp.get(new String[]{"weblogic.utils.jars.VirtualJarFile", "weblogic.utils.classloaders.GenericClassLoader", Class[].class.getName()}));
		} catch (NotFoundException nfe) {
			LoggerFactory.getLogger("Weblogic-EJBJarUtils").info("EJBJarUtils skipped");
			return;
		}

		cp.importPackage("org.zeroturnaround.jrebel.weblogic");

		// The added local carries the FilteredRebelPaths from the getRootFiles call to the later
		// createVirtualJar calls. The insertBefore sets it to null so it is assigned on every path
		// through the method.
		getIdentityAnnotatedClasses.addLocalVariable("rebelPaths", cp.get(FilteredRebelPaths.class.getName()));
		getIdentityAnnotatedClasses.insertBefore("{" +
				"  rebelPaths = null;" +
				"}");

		getIdentityAnnotatedClasses.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("getRootFiles".equals(m.getMethodName())) {
					m.replace(
							"{" +
							"  rebelPaths = WeblogicUtil.getRebelPaths($0, $proceed($$), false, true);" +
							"  $_ = rebelPaths.getPaths();" +
							"}"
					);
				} else if ("createVirtualJar".equals(m.getMethodName())) {
					// Relies on a getRootFiles call earlier in the method, since rebelPaths is
					// still null otherwise. It also relies on the created jar implementing
					// JrVirtualJarFile, since the cast fails otherwise. The filter chosen depends
					// on the first argument.
					m.replace(
							"{" +
							"  $_ = $proceed($$);" +
							"  JrVirtualJarFile jrVJF = (JrVirtualJarFile) $_;" +
							"  jrVJF.jrSetFilter(rebelPaths.getFilter($1));" +
							"}"
					);
				}
			}
		});
	}

}
