/*
 * Extends the base bean info instrumentation so that reloading a view class re-runs
 * setMethodDescriptors with the arguments it was first called with. Reloading the bean class of an
 * EJB 3.0 bean also redoes the webservice client view setup. The original setMethodDescriptors is
 * copied to __setMethodDescriptors, and its body is replaced with code that records the arguments
 * in two weak maps keyed by view class before delegating. onClassEvent reads those maps, or falls
 * back to __updateInterface for classes that were never recorded. The signature of
 * setMethodDescriptors decides whether the pre-12c or the 12c patch is applied.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.weblogic.RuntimeHelperUtil;

public class ClientDrivenBeanInfoImplCBP extends BaseClientDrivenBeanInfoImplCBP {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Must run first: the code added here refers to jrLogger and __updateInterface, which the
		// base processor adds, and its source would not compile without them.
		super.process(cp, cl, ctClass);
		cp.importPackage("weblogic.ejb.container.internal");
		cp.importPackage("weblogic.ejb.container.deployer");

		boolean isPreWL12c = false;
		try {
			// Only pre-12c classes have this three-argument form. NotFoundException leaves
			// isPreWL12c false, which selects patch12c.
			ctClass.getDeclaredMethod("setMethodDescriptors", cp.get(new String[] { "weblogic.ejb.container.interfaces.BaseEJBHomeIntf", "java.lang.Class", "java.lang.String" }));
			isPreWL12c = true;
		} catch (NotFoundException e) {
			// do nothing
		}

		// Resets webservice state for a bean that has a webservice client view and no object
		// factory yet. It recomputes the object class name, reloads the service endpoint class
		// when a name is set, and nulls the cached object class. Errors are logged, not thrown.
		ctClass.addMethod(CtNewMethod.make(
				"private void jrInit() {" +
				"  if (hasWebserviceClientView() && webserviceObjectFactory == null) {" +
				"    try {" +
				"      NamingConvention nc = new NamingConvention(getBeanClassName(), getEJBName());" +
				"      this.webserviceObjectClassName = nc.getWsObjectClassName();" +
				"      if (this.serviceEndpointName != null) {" +
				"        this.serviceEndpointClass = loadClass(this.serviceEndpointName);" +
				"      }" +
				"      this.webserviceObjectClass = null;" +
				"    } catch (Throwable th) {" +
				"      jrLogger.error(th);" +
				"    }" +
				"  }" +
				"}",
				ctClass));

		try {
			ctClass.addMethod(CtNewMethod.make(
					"private void jrPrepare() {" +
					"  if (hasWebserviceClientView() && webserviceObjectFactory == null && webserviceObjectClassName != null) {" +
					"    try {" +
					"      jrLogger.info(\"Convert bean {} to webservice\", getBeanClassName());" +
					"      webserviceObjectFactory = new WSObjectFactoryImpl(getBeanManager(), this);" +
					"      setMethodDescriptors(null, new ClientViewDescriptor(getWebserviceObjectClass(), \"ServiceEndpoint\", true, false, this));" +
					"    } catch (Throwable th) {" +
					"      jrLogger.error(th);" +
					"    }" +
					"  }" +
					"}",
					ctClass));
			// Calls jrPrepare only when the reloaded class is the bean class and the bean is EJB
			// 3.0.
			ctClass.addMethod(CtNewMethod.make(
					"public void onClassEvent2(int eventType, Class klass) {" +
					"  if (getBeanClass().equals(klass) && isEJB30()) {" +
					"    jrPrepare();" +
					"  }" +
					"}",
					ctClass));
		} catch (CannotCompileException e) {
			// Reached when jrPrepare or onClassEvent2 cannot be compiled against this class. An
			// empty onClassEvent2 is added so the class still declares the method.
			LoggerFactory.getLogger("WebLogic").info("wls 10 for ClientDrivenBeanInfoImpl");
			ctClass.addMethod(CtNewMethod.make(
					"public void onClassEvent2(int eventType, Class klass) {" +
					"}",
					ctClass));
		}

		if (isPreWL12c) {
			patchPre12c(cp, cl, ctClass);
		} else {
			patch12c(cp, cl, ctClass);
		}
	}

	public void patchPre12c(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// add maps for bean infos and suffixes
		ctClass.addField(CtField.make("private Map __beanInfos = new WeakHashMap();", ctClass));
		// Both maps are keyed by the view class with weak keys, so entries vanish once that class
		// is unreachable. Recording the same class again overwrites its previous arguments.
		ctClass.addField(CtField.make("private Map __suffixes = new WeakHashMap();", ctClass));

		// patch setMethodDescriptors to record its arguments
		CtMethod origMethod = ctClass.getDeclaredMethod("setMethodDescriptors", cp.get(new String[] { "weblogic.ejb.container.interfaces.BaseEJBHomeIntf", "java.lang.Class", "java.lang.String" }));

		// The copy has to be taken before setBody below. Otherwise it would copy the recording
		// body, and __setMethodDescriptors would call itself.
		CtMethod copyMethod = CtNewMethod.copy(origMethod, "__setMethodDescriptors", ctClass, null);
		ctClass.addMethod(copyMethod);

		// Example: setMethodDescriptors(home, Foo.class, "Remote") maps Foo to home and Foo to
		// "Remote", then runs the original logic through $$ with the same three arguments. A
		// logging or map failure is reported but never stops the delegation.
		origMethod.setBody(
				"{" +
				"  try {" +
				"    if (jrLogger.isInfoEnabled())" +
				"      jrLogger.info(\"Registering EJB class '\" + $2.getName() + \"' (\" + $1 + \", \" + $3 + \")\");" +
				"    __beanInfos.put($2, $1);" +
				"    __suffixes.put($2, $3);" +
				"  } catch (Throwable t) {" +
				"    jrLogger.errorEcho(t);" +
				"  }" +
				"  __setMethodDescriptors($$);" +
				"}");

		ctClass.addMethod(CtNewMethod.make(
				"public int priority() {" +
				"return PRIORITY_DEFAULT + 200;" +
				"}",
				ctClass
		));

		// Continuing the example, reloading Foo finds "Remote", replays
		// __setMethodDescriptors(home, Foo, "Remote") and redeploys the EJB's policies. A class
		// with no recorded suffix goes to __updateInterface instead. Separately, reloading the
		// bean class of an EJB 3.0 bean calls jrInit.
		ctClass.addMethod(CtNewMethod.make(
				"public void onClassEvent(int eventType, Class klass) {" +
				"  String suffix = (String) __suffixes.get(klass);" +
				"  if (suffix != null) {" +
				"    if (jrLogger.isInfoEnabled())" +
				"      jrLogger.info(\"Weblogic-EJB: Reinitializing EJB class '\" + klass.getName() + \"'\");" +
				"    try {" +
				"      weblogic.ejb.container.interfaces.BaseEJBHomeIntf info = " +
				"(weblogic.ejb.container.interfaces.BaseEJBHomeIntf) __beanInfos.get(klass);" +
				"      __setMethodDescriptors(info, klass, suffix);" +
				"      "+RuntimeHelperUtil.class.getName()+".deployAllPolicies(this, getEJBName());" +
				"    } catch (Throwable t) {" +
				"      jrLogger.echoPrefix(\"Could not reinitialize EJB class '\" + klass.getName() + \"':\");" +
				"      jrLogger.errorEcho(t);" +
				"    }" +
				"  }  else __updateInterface(klass);" +
				"  if (getBeanClass().equals(klass) && isEJB30()) {" +
				"    jrInit();" +
				"  }" +
				"}",
				ctClass
		));
	}

	/**
	 * Same scheme for the two-argument 12c signature. The key is the descriptor's view class, and
	 * __suffixes holds the ClientViewDescriptor itself, which onClassEvent passes back unchanged.
	 */
	public void patch12c(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// add maps for bean infos and client view descriptors
		ctClass.addField(CtField.make("private Map __beanInfos = new WeakHashMap();", ctClass));
		ctClass.addField(CtField.make("private Map __suffixes = new WeakHashMap();", ctClass));

		// patch setMethodDescriptors to record its arguments
		CtMethod origMethod = ctClass.getDeclaredMethod("setMethodDescriptors", cp.get(new String[] { 
				"weblogic.ejb.container.interfaces.BaseEJBHomeIntf",
				"weblogic.ejb.container.internal.ClientViewDescriptor"
				}));

		CtMethod copyMethod = CtNewMethod.copy(origMethod, "__setMethodDescriptors", ctClass, null);
		ctClass.addMethod(copyMethod);

		origMethod.setBody(
				"{" +
				"  try {" +
				"    if (jrLogger.isInfoEnabled())" +
				"      jrLogger.info(\"Registering EJB class '\" + $2.getViewClass().getName() + \"' (\" + $1 + \", \" + $2 + \")\");" +
				"    __beanInfos.put($2.getViewClass(), $1);" +
				"    __suffixes.put($2.getViewClass(), $2);" +
				"  } catch (Throwable t) {" +
				"    jrLogger.errorEcho(t);" +
				"  }" +
				"  __setMethodDescriptors($$);" +
				"}");

		ctClass.addMethod(CtNewMethod.make(
				"public int priority() {"
				+ "return 0;"
				+ "}",
				ctClass));

		ctClass.addMethod(CtNewMethod.make(
				"public void onClassEvent(int eventType, Class klass) {" +
				"  ClientViewDescriptor viewDesc = (ClientViewDescriptor) __suffixes.get(klass);" +
				"  if (viewDesc != null) {" +
				"    if (jrLogger.isInfoEnabled())" +
				"      jrLogger.info(\"Weblogic-EJB: Reinitializing EJB class '\" + klass.getName() + \"'\");" +
				"    try {" +
				"      weblogic.ejb.container.interfaces.BaseEJBHomeIntf info = " +
				"(weblogic.ejb.container.interfaces.BaseEJBHomeIntf) __beanInfos.get(klass);" +
				"      __setMethodDescriptors(info, viewDesc);" +
				"      "+RuntimeHelperUtil.class.getName()+".deployAllPolicies(this, getEJBName());" +
				"    } catch (Throwable t) {" +
				"      jrLogger.echoPrefix(\"Could not reinitialize EJB class '\" + klass.getName() + \"':\");" +
				"      jrLogger.errorEcho(t);" +
				"    }" +
				"  }  else __updateInterface(klass);" +
				"  if (getBeanClass().equals(klass) && isEJB30()) {" +
				"    jrInit();" +
				"  }" +
				"}",
				ctClass));
	}
}
