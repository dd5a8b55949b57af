/*
 * Rewrites the servlet context class so a running web application can rescan and re-register its
 * components when classes change. The processor first adds default jrContribute and
 * isComponentClass methods to WebComponentContributor. It then gives the context a dirty-class
 * queue, an initializer helper, a list of extra contributors and a list of dependencies. A class
 * event for a class the component creator recognises is queued. jrReinitializeSC later drains that
 * queue, reruns servlet container initializers, re-registers filters, servlets and mappings, and
 * reinitializes WSEE dependencies. Further patches remap changed JAX-RS application paths before
 * each direct request and resolve resources inside archives during staleness checks.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;
import org.zeroturnaround.jrebel.weblogic.jee.inject.JrWebComponentContributor;
import org.zeroturnaround.jrebel.weblogic.servlet.JrServletContext;
import org.zeroturnaround.jrebel.weblogic.servlet.ServletContainerInitializerHelper;
import org.zeroturnaround.jrebel.weblogic.wsee.JrWSEEModule;

public class WebAppServletContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

	/**
	 * Adds no-op defaults to the contributor base class in the same pool. Because the base
	 * isComponentClass returns false, onClassEvent queues nothing unless the creator's class
	 * overrides it.
	 */
	private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
		CtClass contributorClass = cp.get("weblogic.servlet.internal.WebComponentContributor");
		contributorClass.addMethod(
				CtNewMethod.make("public void jrContribute(Class klass) {}", contributorClass)
		);
		contributorClass.addMethod(
				CtNewMethod.make("public boolean isComponentClass(Class klass) {return false;}", contributorClass)
		);
	}

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		// The injected source relies on these imports for short names such as Logger,
		// ServletStubImpl, URLMatchHelper and JrWSEEModule.
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("weblogic.servlet.internal");
		cp.importPackage("weblogic.utils.classloaders");
		cp.importPackage("weblogic.j2ee.descriptor");
		cp.importPackage("org.zeroturnaround.jrebel.weblogic");
		cp.importPackage("org.zeroturnaround.jrebel.weblogic.jaxrs");
		cp.importPackage("org.zeroturnaround.jrebel.weblogic.ejb.container");
		cp.importPackage(JrWSEEModule.class.getName());

		prepareDependencies(cp, cl);

		ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-WebAppServletContext\");", ctClass));
		// Used as a FIFO queue: onClassEvent appends at the end and jrReinitializeSC removes from
		// the front until it is empty.
		ctClass.addField(CtField.make("private final LinkedList jrDirtyClasses = new LinkedList();", ctClass));

		implementJrWebAppServletContext(cp, ctClass);
		implementClassEventListener(cp, ctClass);

		handleJaxRsApplicationPathChange(ctClass);
		handleServletContainerInitializer(cp, ctClass);
		patchIsResourceStale(cp, ctClass);

		// Once start completes for a non-internal app, the shared bytecode cache is cleared after
		// logging the app name.
		CtMethod start = ctClass.getDeclaredMethod("start");
		start.insertAfter(
				"if (!isInternalApp()) { " +
						"  jrLogger.info(\"app started: {}\", getName());" +
						"  ClassBytecodeCache.getInstance().clear();" +
						"}"
		);
	}

	private void implementJrWebAppServletContext(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		ctClass.addInterface(cp.get(JrWebAppServletContext.class.getName()));
		ctClass.addField(CtField.make(
				"private final " + ServletContainerInitializerHelper.class.getName() +
						" __initializerHelper;", ctClass));
		ctClass.addField(CtField.make(
				"private final List extraContributors = new ArrayList();", ctClass));

		ctClass.addField(CtField.make(
				"private final List jrDependencies = new ArrayList();", ctClass));

		CtConstructor[] declaredConstructors = ctClass.getDeclaredConstructors();
		for (CtConstructor declaredConstructor : declaredConstructors) {
			// Only constructors that call super rather than this() get the assignment. This way
			// the final field is assigned once on each construction path, from the war field.
			if (declaredConstructor.callsSuper()) {
				declaredConstructor.insertAfter("__initializerHelper = new " + ServletContainerInitializerHelper.class.getName() + "(this, war);");
			}
		}

		CtMethod jrIsDirty = CtNewMethod.make("public boolean jrIsDirty() {" +
				"  return __initializerHelper.isDirty();" +
				"}", ctClass);
		ctClass.addMethod(jrIsDirty);

		CtMethod registerServletMapping = ctClass.getDeclaredMethod("registerServletMapping");
		// skip is a method-local flag shared by the two call rewrites below. While redeploy is
		// active, a URL already registered to several servlets sets skip and is reported as false,
		// and the following registerServletMap call is then suppressed. A later false check resets
		// skip, so the suppression applies only until the next URL check.
		registerServletMapping.addLocalVariable("skip", cp.get(boolean.class.getName()));
		// Locals added this way start unassigned, and the verifier requires a value before the
		// first read inside the rewritten calls.
		registerServletMapping.insertBefore("skip = false;");
		registerServletMapping.instrument(
				new ExprEditor() {
					public void edit(MethodCall m)
							throws CannotCompileException {
						if ("isUrlRegisteredToMultiServlets".equals(m.getMethodName())) {
							m.replace("$_ = $proceed($$);" +
									"if ($_ && WeblogicUtil.isRedeployActive()) {" +
									"  jrLogger.info(\"Skip adding servlet mapping {} probably an old one\", $1);" +
									"  skip = true;" +
									"  $_ = false;" +
									"} else {" +
									"  skip = false;" +
									"}");
						} else if ("registerServletMap".equals(m.getMethodName())) {
							m.replace("if (!skip) {" +
									"  $_ = $proceed($$);" +
									"}");
						}
					}
				});

		// While redeploy is active, the servlet array is filtered down to servlets without an
		// entry in servletStubs, and the method returns if none remain. Example: incoming servlets
		// A and B, where B already has a stub, leave $1 as [A]. If both have stubs, nothing is
		// registered.
		CtMethod registerServlets = ctClass.getDeclaredMethod("registerServlets", new CtClass[]{cp.get("weblogic.j2ee.descriptor.ServletBean[]")});
		registerServlets.insertBefore("if (WeblogicUtil.isRedeployActive()) {" +
				"  List l = new ArrayList();" +
				"  for (int i = 0; i < $1.length; i++) {" +
				"    if (servletStubs.get($1[i].getServletName()) == null) {" +
				"      l.add($1[i]);" +
				"    } else {" +
				"      jrLogger.info(\"Skip adding servlet {} probably an old one\", $1[i].getServletName());" +
				"    }" +
				"  }" +
				"  if (l.size() == 0) {" +
				"    return;" +
				"  }" +
				"  $1 = (weblogic.j2ee.descriptor.ServletBean[]) l.toArray(new weblogic.j2ee.descriptor.ServletBean[0]);" +
				"}");

		// Returns false if the context is not started. Otherwise it runs
		// componentCreator.initialize in redeploy mode and reinitializes the component
		// environment. Each queued class goes to the component creator and to every extra
		// contributor. It then reruns initializers and re-registers filters, servlets and mappings
		// before reinitializing dependencies and preloading. During registration, phase is set to
		// INIT, or started to false when there is no phase field, and the finally block restores
		// it. Exceptions are logged and true is still returned.
		CtMethod jrReinitializeSC = CtNewMethod.make("public boolean jrReinitializeSC() {" +
				"  if (!isStarted()) {" +
				"    jrLogger.info(\"Skip reinit, is not started: {} {}\", MiscUtil.identityToString(module), this.module);" +
				"    return false;" +
				"  }" +
				"  StopWatch sw = jrLogger.createStopWatch(\"WebAppServletContext-ReScan\");" +
				(
						JavassistUtil.hasDeclaredField(ctClass, "phase") ?
								"weblogic.servlet.internal.WebAppServletContext.ContextPhase old = phase;"
								:
								""
				) +
				"  try {" +
				"    jrLogger.info(\"Reinitialize module: {} {}\", MiscUtil.identityToString(module), this.module);" +
				"    try {" +
				"      " + WeblogicUtil.class.getName() + ".enterRedeploy();" +
				"      componentCreator.initialize(this);" +
				"    } finally { " + WeblogicUtil.class.getName() + ".exitRedeploy(); }" +
				"    ((" + JrCompEnv.class.getName() + ") compEnv).jrInitEnv();" +
				"    while (!jrDirtyClasses.isEmpty()) {" +
				"      Class c = (Class) jrDirtyClasses.removeFirst();" +
				"      if (componentCreator instanceof " + JrWebComponentContributor.class.getName() + ")" +
				"        ((" + JrWebComponentContributor.class.getName() + ") componentCreator).jrContribute(c);" +
				"      for (Iterator it = extraContributors.iterator(); it.hasNext(); ) {" +
				"        ((" + JrWebComponentContributor.class.getName() + ") it.next()).jrContribute(c);" +
				"      }" +
				"    }" +
				(
						JavassistUtil.hasDeclaredField(ctClass, "phase") ?
								"phase = weblogic.servlet.internal.WebAppServletContext.ContextPhase.INIT;"
								:
								"started = false;"
				) +
				"    __initializerHelper.jrReinitializeServletContainer();" +
				"    filterManager.registerServletFilters(this.module.getWebAppBean());" +
				"    registerServlets();" +
				(JavassistUtil.hasDeclaredMethod(ctClass, "registerServletMappings") ? "registerServletMappings();" : "") +
				"    for (Iterator it = jrDependencies.iterator(); it.hasNext(); ) {" +
				"      ((JrWSEEModule) it.next()).jrReinitializeWSEE();" +
				"    }" +
				"    filterManager.preloadFilters();" +
				"    loadServletsOnStartup();" +
				"  } catch (Exception e) {" +
				"    jrLogger.error(e);" +
				"  } finally {" +
				"    sw.stop();" +
				(
						JavassistUtil.hasDeclaredField(ctClass, "phase") ?
								"phase = old;"
								:
								"started = true;"
				) +
				"  }" +
				"  return true;" +
				"}", ctClass);
		ctClass.addMethod(jrReinitializeSC);

		// The contains check keeps each WSEE module once, so jrReinitializeWSEE runs once per
		// module on each reinitialization.
		CtMethod addDependency = CtNewMethod.make("public void addJrDependencySC(JrWSEEModule dependency) {" +
				"  if (!jrDependencies.contains(dependency)) {" +
				"    jrLogger.info(\"Add module re-init depenecy {} for {}\", MiscUtil.identityToString(dependency), MiscUtil.identityToString(this));" +
				"    jrDependencies.add(dependency);" +
				"  }" +
				"}", ctClass);
		ctClass.addMethod(addDependency);

		// Objects that are not JrWebComponentContributor are dropped, so every element of
		// extraContributors passes the cast in jrReinitializeSC.
		CtMethod jrAddContributor = CtNewMethod.make("public void jrAddContributor(Object o) {" +
				"  if (o instanceof " + JrWebComponentContributor.class.getName() + ") {" +
				"    jrLogger.info(\"Add extra contributer: {} for {}\", MiscUtil.identityToString(o), this.module);" +
				"    extraContributors.add(o);" +
				"  }" +
				"}", ctClass);
		ctClass.addMethod(jrAddContributor);

		// Returns before the original body when the stub for the servlet named by $1 already has a
		// lifecycle helper, so that stub is not preloaded again.
		CtMethod preloadServlet = ctClass.getDeclaredMethod("preloadServlet");
		preloadServlet.insertBefore("ServletStubImpl servletStub = (ServletStubImpl)this.servletStubs.get($1);" +
				"if (servletStub.getLifecycleHelper() != null) {" +
				"  return;" +
				"}");

	}

	private void implementClassEventListener(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

		CtClass webAppModule = cp.get("weblogic.servlet.internal.WebAppModule");
		for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
			// Each super-calling constructor registers a weak class event listener and then
			// registers this context with its module. The module is the third argument when the
			// third parameter's type is WebAppModule, otherwise the fourth. Example: for a
			// constructor (a, b, WebAppModule m, ...) the cast uses $3.
			if (constructor.callsSuper()){
				constructor.insertAfter(
						"ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));" +
								"((JrWebAppModule)" + (constructor.getParameterTypes()[2] == webAppModule ? "$3" : "$4") + ").jrRegisterReinitializeable(this);"
				);
			}
		}

		CtMethod priority = CtNewMethod.make("public int priority() {" +
				"  return PRIORITY_DEFAULT;" +
				"}", ctClass);
		ctClass.addMethod(priority);

		// The event type is ignored, so any event on a recognised class queues it. A class that
		// changes twice before a reinitialization is queued and contributed twice.
		CtMethod onClassEvent = CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
				"  if (!(componentCreator instanceof " + JrWebComponentContributor.class.getName() + ")) {" +
				"    return;" +
				"  }" +
				"  if (!((" + JrWebComponentContributor.class.getName() + ") componentCreator).isComponentClass(klass)) {" +
				"    return;" +
				"  }" +
				"  jrLogger.info(\"Component type has changed: {}\", klass);" +
				"  jrDirtyClasses.add(klass);" +
				"}", ctClass);
		ctClass.addMethod(onClassEvent);
	}

	private void handleServletContainerInitializer(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		// Without initContainerInitializer nothing here applies, and the context does not get the
		// JrServletContext interface.
		if (!JavassistUtil.hasDeclaredMethod(ctClass, "initContainerInitializer")) {
			return;
		}

		ctClass.addInterface(cp.get(JrServletContext.class.getName()));

		CtMethod origMethod = ctClass.getDeclaredMethod("initContainerInitializer");
		// The copy takes the original parameters plus one Object. Since the one-argument overload
		// below calls it as (String, Object), $2 in the copy is the initializer to reuse.
		CtMethod copyMethod = CtNewMethod.copy(origMethod, "jrRerunContainerInitializer", ctClass, null);
		copyMethod.addParameter(cp.get(Object.class.getName()));
		copyMethod.addLocalVariable("__initializer", cp.get(Object.class.getName()));
		copyMethod.insertBefore("__initializer = $2;");
		copyMethod.instrument(
				new ExprEditor() {
					public void edit(MethodCall m) throws CannotCompileException {
						if ("newInstance".equals(m.getMethodName())) {
							// Instead of creating a new initializer, the copy returns the passed
							// object, cast to the type the creation call was expected to return.
							m.replace("$_ = ($r) __initializer;");
						} else if ("onStartup".equals(m.getMethodName())) {
							// On rerun, onStartup becomes onReload and runs only when the helper's
							// shouldRun accepts the initializer and its argument.
							m.replace("if (__initializerHelper.shouldRun($0, $1)) " +
									" ((" + RebelServletContainerInitializer.class.getName() + ") $0).onReload($1, (RebelServletContext) $2);");
						}
					}
				});

		// Runs after each rerun completes, clearing the module's temporary class loader.
		copyMethod.insertAfter("this.module.clearTemporaryClassLoader();");

		ctClass.addMethod(copyMethod);

		// The original method still runs onStartup first. Afterwards only initializers with a
		// non-empty handlesTypesClasses are recorded in the helper, and those are the ones
		// available for later reruns.
		origMethod.instrument(
				new ExprEditor() {
					public void edit(MethodCall m) throws CannotCompileException {
						if ("onStartup".equals(m.getMethodName())) {
							m.replace("$proceed($$);" +
									"if (handlesTypesClasses != null && handlesTypesClasses.length > 0) { " +
									"  __initializerHelper.addServletContainerInitializer($0, $1);" +
									"}");
						}
					}
				});

		// Public entry for reruns, which uses the initializer's runtime class name as the first
		// argument of the copied method.
		CtMethod jrRerunContainerInitializer = CtNewMethod.make("public void jrRerunContainerInitializer(Object si) {" +
				"  jrRerunContainerInitializer(si.getClass().getName(), si);" +
				"}", ctClass);
		ctClass.addMethod(jrRerunContainerInitializer);

		// Faces scanning handling
		if (JavassistUtil.hasDeclaredMethod(ctClass, "initContainerInitializers")
				&& !JavassistUtil.hasClass(cp, "com.sun.faces.config.JavaClassScanningAnnotationScanner")) {

			// Applies only when the no-argument initContainerInitializers exists and the
			// JavaClassScanningAnnotationScanner class is absent. After the nested
			// initContainerInitializers call returns, a helper that is a JrWar records its jar
			// classes for this context.
			CtMethod init = ctClass.getDeclaredMethod("initContainerInitializers", new CtClass[0]);
			init.instrument(
					new ExprEditor() {
						public void edit(MethodCall m) throws CannotCompileException {
							if ("initContainerInitializers".equals(m.getMethodName())) {
								m.replace("$_ = $proceed($$);" +
										"Object webAppHelper = getHelper();" +
										"if (webAppHelper instanceof org.zeroturnaround.jrebel.weblogic.servlet.JrWar) {" +
										"  ((org.zeroturnaround.jrebel.weblogic.servlet.JrWar) webAppHelper).jrRecordJarClasses(this);" +
										"}");
							}
						}
					});


		}
	}

	private void handleJaxRsApplicationPathChange(CtClass ctClass) throws CannotCompileException, NotFoundException {
		CtMethod m = ctClass.getDeclaredMethod("resolveDirectRequest");

		m.insertBefore("{" +
				"  Map changedMappings = new HashMap();" +
				"  String[] keys = servletMapping.keys();" +
				"  for (int i = 0; i < keys.length; i++) {" +
				"    String key = keys[i];" +
				"    URLMatchHelper umh = (URLMatchHelper) servletMapping.get(key);" +
				"    if (umh == null) continue;" +
				"    ServletStubImpl stub = umh.getServletStub();" +
				"    if (stub != null && " +
				"        (\"weblogic.jaxrs.server.portable.servlet.ServletContainer\".equals(stub.getClassName())" +
				"        || \"org.glassfish.jersey.servlet.ServletContainer\".equals(stub.getClassName()))" +
				"        && ReflectionUtil.getFieldValue(stub, \"servlet\") != null) {" +
				"      String jaxrsAppClassName = stub.getServletName();" +
				"      if (stub.getContext() != null) {" +
				"        ClassLoader cl = stub.getContext().getServletClassLoader();" +
				"        if (cl != null) {" +
				"          String path = JaxRsUtil.checkMapping(key, jaxrsAppClassName, cl);" +
				"          if (!key.equals(path)) {" +
				"            servletMapping.remove(key);" +
				"            changedMappings.put(path, stub);" +
				"          }" +
				"        }" +
				"      }" +
				"    }" +
				"  }" +
				"  for (Iterator it = changedMappings.keySet().iterator(); it.hasNext(); ) {" +
				"    String key = (String) it.next();" +
				"    servletMapping.put(key, new URLMatchHelper(key, (ServletStubImpl) changedMappings.get(key)));" +
				"  }" +
				"}");
	}

	private void patchIsResourceStale(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {

		// argCount is 2 when getResourceAsSource(String, boolean) is declared and 1 otherwise, so
		// the rewritten call forwards $2 only when that overload exists.
		int argCount = 2;
		try {
			ctClass.getDeclaredMethod("getResourceAsSource", new CtClass[]{cp.get(String.class.getName()), CtClass.booleanType});
		} catch (NotFoundException e) {
			argCount = 1;
		}

		final int finalArgCount = argCount;
		ctClass.getDeclaredMethod("isResourceStale").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getMethodName().equals("getResourceAsSource")) {
					// For a name with '!', such as lib/a.jar!/x.xml, the lookup uses lib/a.jar.
					// getRebelResource then gets the found source's URL and /x.xml, and a non-null
					// result replaces $_ with a WarSource. If the jar lookup returns null, $_
					// stays null. Names without '!' proceed unchanged.
					m.replace("{" +
							"  int exclPos = $1.lastIndexOf('!');" +
							"  if (exclPos >= 0) {" +
							"    String jarPath = $1.substring(0, exclPos);" +
							"    $_ = $proceed(jarPath" + (finalArgCount == 2 ? ", $2" : "") + ");" +
							"    java.net.URL rebelUrl = $_ == null ? null : WeblogicUtil.getRebelResource($_.getURL(), $1.substring(exclPos + 1));" +
							"    if (rebelUrl != null)" +
							"      $_ = new WarSource(new URLSource(rebelUrl));" +
							"  }" +
							"  else" +
							"    $_ = $proceed($$);" +
							"}");
				}
			}
		});
	}


}
