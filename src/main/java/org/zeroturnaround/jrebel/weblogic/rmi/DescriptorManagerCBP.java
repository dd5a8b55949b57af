/*
 * Turns the descriptor manager into a class-reload listener. When a registered class reloads, the
 * listener fetches that class's runtime descriptor and, if it is a JrBasicRuntimeDescriptor,
 * reinitializes it from the map returned by getDescriptorAsMap. getBasicRuntimeDescriptor
 * registers the listener for each class it is asked about, bound to the calling thread's context
 * class loader. One bound listener is cached per loader. getDescriptor also pins each descriptor
 * it stores to its class key, and trace logging of resource lookups is added when trace is on.
 */
package org.zeroturnaround.jrebel.weblogic.rmi;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DescriptorManagerCBP extends JavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("weblogic.rmi.internal");

		// Declaring the interface depends on the priority and onClassEvent methods added just
		// below.
		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

		// PRIORITY_DEFAULT is inherited from ClassEventListener, so this listener's priority is
		// 200 below the default.
		ctClass.addMethod(CtNewMethod.make("public int priority() {return PRIORITY_DEFAULT - 200;}", ctClass));
		// The presence of either method selects the newer layout. In that case the descriptor is
		// looked up with getDescriptor(klass), otherwise with descriptorMap.get(klass).
		boolean wls12 = JavassistUtil.hasDeclaredMethod(ctClass, "createCompositeKey")
			         || JavassistUtil.hasDeclaredMethod(ctClass, "getClassLoaderForKey");

		ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
		                  "  Logger log = LoggerFactory.getInstance().productPrefix(\"Weblogic-DescriptorManager\");" +
		                  "  if (log.isTraceEnabled())" +
		                  "     log.trace(\"Regenerate skeletons for \" + klass);" +
		                  "  Object brd = " + (wls12 ? "getDescriptor" : "descriptorMap.get") + "(klass);" +
                          "  if (brd != null && brd instanceof "+JrBasicRuntimeDescriptor.class.getName()+") {" +
                          "    (("+JrBasicRuntimeDescriptor.class.getName()+")brd).jrReinitialize(getDescriptorAsMap(klass));" +
                          "  }" +
                          "  if (log.isTraceEnabled())" +
                          "     log.trace(\"Skeletons done for \" + klass);" +
                          "}", ctClass));

		// One shared DescriptorManager instance is created when the class initializes. The name
		// resolves through the imported weblogic.rmi.internal package.
		ctClass.addField(CtField.make("private static ClassEventListener __LISTENER = new DescriptorManager();", ctClass));
		// Keyed by class loader identity, so each loader gets its own bound copy of the shared
		// listener.
		ctClass.addField(CtField.make("private static Map __LISTENERS = new WeakIdentityHashMap();", ctClass));
		
		CtMethod m = ctClass.getDeclaredMethod("getBasicRuntimeDescriptor");
		String instrSrc = "ClassLoader cl = MiscUtil.getContextClassLoader();";
		instrSrc += "ClassEventListener l = __LISTENERS.get(cl);";
		instrSrc += "if (l == null) {";
		instrSrc += "  l = " + ClassEventListenerUtil.class.getName()+".bindContextClassLoader(__LISTENER);";
		instrSrc += "  __LISTENERS.put(cl, l);";
		instrSrc += "}";
		// This runs on every call. The cache above only avoids binding a new listener each time,
		// and $1 is the class passed to getBasicRuntimeDescriptor.
		instrSrc += "ReloaderFactory.getInstance().addClassReloadListener((Class)$1, l);";
		m.insertBefore(instrSrc);

		m = ctClass.getDeclaredMethod("getDescriptor", cp.get(new String[] {Class.class.getName()}));
		m.instrument(
				new ExprEditor() {

					public void edit(MethodCall m) throws CannotCompileException {
						if ("put".equals(m.getMethodName())) {
							// The original put runs first. Then, if the stored value ($2) is a
							// JrBasicRuntimeDescriptor, preventGc receives the key ($1).
							m.replace("$_ = $proceed($$);" +
									"if ($2 instanceof " + JrBasicRuntimeDescriptor.class.getName() + ") {" +
									"  ((" + JrBasicRuntimeDescriptor.class.getName() + ") $2).preventGc($1);" +
									"}");
            			}
					}
		}
		);

		// Trace is checked once, when the class is processed. If trace is enabled later, this
		// logging is not added.
		if (LoggerFactory.getInstance().isTraceEnabled()) {
			m = ctClass.getDeclaredMethod("getDescriptorAsMap");
			m.instrument(
					new ExprEditor() {
	
						public void edit(MethodCall m) throws CannotCompileException {
							if ("getResourceAsStream".equals(m.getMethodName())) {
								// Logs the requested name, whether a stream was found, and the URL
								// returned by getResource on the same loader with the same
								// arguments.
								m.replace("{" +
										"  $_ = $proceed($$);" +
										"  Logger log = LoggerFactory.getInstance().productPrefix(\"Weblogic-DescriptorManager\");" +
										"  boolean found = ($_ != null);" +
										"  log.trace(\"Finding resource: \"+$1+\" \" + found + \" from \" + $0.getResource($$));" +
										"}");
	            			}
						}
					}
			);
		}
	}
}
