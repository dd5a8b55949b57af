/*
 * Makes client-driven bean info objects listen for class reloads and rebuild their method infos
 * when one of their interfaces changes. Constructors register each instance with the reloader. The
 * end of prepare collects the remote, home, local and local home interface classes, with their
 * parent interfaces, into __interfaces. An added __updateInterface refreshes the method maps when
 * a reloaded class is in that set. Subclass processors call process first and rely on the jrLogger
 * field and __updateInterface that it adds.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BaseClientDrivenBeanInfoImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.lang.ref");
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-"+ctClass.getSimpleName()+"\");", ctClass));
		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

		// Empty until prepare finishes, so __updateInterface ignores every class before then. If
		// collecting the interfaces throws, the error is logged and the set keeps its old value.
		ctClass.addField(CtField.make("private Set __interfaces = new HashSet();", ctClass));
		// Holds the interfaces whose refresh is in progress. __updateInterface skips an interface
		// when add returns false and removes it in finally, so a refresh that triggers another
		// event for the same interface does not recurse.
		ctClass.addField(CtField.make("private final Set __activeReinit = Collections.synchronizedSet(new HashSet());", ctClass));


		// register instances as class reload listeners from constructors that call super
		CtConstructor[] constructors = ctClass.getDeclaredConstructors();
		for (int i=0; i<constructors.length; i++) {
			// Only constructors that call super are patched, so a constructor that delegates to
			// this(...) does not register the same instance twice. The WeakReference keeps the
			// reloader from holding the instance alive.
			if (constructors[i].callsSuper()) {
				try {
					constructors[i].insertAfter("{" +
							"  if (!this.getClass().isInstance(weblogic.ejb.container.deployer.Ejb3SessionBeanInfoImpl.class))" +
							"    ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));" +
							"}");
				} catch (Exception e) {
					// If the conditional snippet cannot be compiled, registration is inserted
					// without the condition.
					constructors[i].insertAfter("{" +
							"  ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));" +
							"}");
				}
			}
		}

		// use this to handle inheritance properly
		ctClass.getDeclaredMethod("prepare").insertAfter("{" +
				// reloads inherited interfaces also
				"try {" +
				"Set ifaces = new HashSet();" +
				"ifaces.add(this.remoteInterfaceClass);" +
				"ifaces.add(this.homeInterfaceClass);" +
				"ifaces.add(this.localInterfaceClass);" +
				"ifaces.add(this.localHomeInterfaceClass);" +
				"ifaces = ReloaderUtil.withParentInterfaces(ifaces);" +
				"__interfaces = ifaces;" +
				"} catch (Throwable t) {" +
				"jrLogger.error(t);" +
				"}" +
				"}");

		// the name of the method info initializer differs between WebLogic versions
		String initializeMethodInfos = "initializeMethodInfos";
		// getDeclaredMethod throws NotFoundException when initializeAllMethodInfos is absent,
		// which leaves the default name. The chosen name is spliced into __updateInterface, which
		// clears the four method maps, calls that method and reassigns default transaction
		// attributes.
		try {
			ctClass.getDeclaredMethod("initializeAllMethodInfos");
			initializeMethodInfos = "initializeAllMethodInfos";
		} catch (NotFoundException e) {
			// fall back to initializeMethodInfos
		}

		// add __updateInterface(Class) method
		ctClass.addMethod(CtNewMethod.make(
				"public void __updateInterface(Class iface) {" +
				"  if (__interfaces.contains(iface)) {" +
				"    if (__activeReinit.add(iface)){" + // make sure not update recursively.
				"      try {" +
				"        if (jrLogger.isEnabled())" +
				"          jrLogger.log(\"Refreshing methods info for '\" + iface.getName() + \"'\");" +
				"        remoteMethods.clear();" +
				"        homeMethods.clear();" +
				"        localMethods.clear();" +
				"        localHomeMethods.clear();" +
				initializeMethodInfos+"();" +
				"        assignDefaultTXAttributesIfNecessary();" +
				"      } catch (Throwable t) {" +
				"        jrLogger.echoPrefix(\"Could not refresh methods info for '\" + iface.getName() + \"':\");" +
				"        jrLogger.errorEcho(t);" +
				"      } finally {" +
				"        __activeReinit.remove(iface);" +
				"      }" +
				"    } else {" +
				"      jrLogger.log(\"Skipping recursive refresh for '\" + iface.getName() + \"'\");" +
				"    }" +
				"  }" +
				"}",
				ctClass));
	}

}
