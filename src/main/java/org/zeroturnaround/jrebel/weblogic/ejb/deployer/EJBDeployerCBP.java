/*
 * Rewrites the EJB deployer class with Javassist as it loads, so that a deployed EJB module can
 * recompile and reactivate its beans when classes change. process adds fields and hooks that
 * capture the EJB compiler, the naming context and the component creator during normal deployment.
 * It then builds reinitialization methods from string fragments, choosing each fragment by which
 * fields and methods the target class declares. implementClassEventListener registers each
 * constructed deployer as a class-reload listener, and its onClassEvent passes changed classes to
 * the captured compiler. The injected code relies on prepare, setupBeanInfos and the compile
 * method having run first, so that the captured fields are set.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import java.util.Collection;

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
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.ConstantFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.weblogic.WeblogicPlugin;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.JrEJBCompiler;

public class EJBDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Transform-time logger. Its isInfoEnabled check decides, while the class is being woven,
   * whether the add-call logging in activateEnvironment is inserted at all.
   */
  private static final Logger log = LoggerFactory.getLogger("Weblogic-EjbDescriptorReader");
  /**
   * Name of the target's compile method. process switches it to "compileEjbs" when compileJar is
   * absent, and it must be switched before rememberCompiler and the dummy compile call read it.
   */
  private String compileJar = "compileJar";

  /**
   * Monitor entered and exited around each recompile loop in the generated onClassEvent.
   */
  public static final String MONITOR_NAME = "wl-jr-do-recompile";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports let the source strings below use short class names, so they must be registered
    // before any CtField.make, CtNewMethod.make or insert call that compiles such a string.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(ConstantFrameworkVersion.class.getName());
    cp.importPackage("weblogic.ejb.container.ejbc.VersionHelperImpl");
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("javax.naming");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.ejb.container.deployer");
    cp.importPackage("weblogic.ejb.container.interfaces");
    cp.importPackage(ctClass.getPackageName());
    cp.importPackage("weblogic.ejb20.interfaces");
    cp.importPackage("weblogic.application.naming");

    // A static logger inside the woven class, which every injected code fragment uses instead of
    // the transform-time log.
    ctClass.addField(CtField.make(
      "private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-EJBDeployer\");",
      ctClass));

    // Set by the hook at the start of the compile method, so that compileIfNecessary can tell
    // afterwards whether a real compile happened during that call.
    ctClass.addField(CtField.make(
      "private volatile boolean jrCompilerCalled;",
      ctClass));
    // Gates onClassEvent: class events are ignored until this is true. It is driven by
    // setIsDeployed, or by activate and deactivate when setIsDeployed is absent.
    ctClass.addField(CtField.make(
      "private volatile boolean jrActivated = false;",
      ctClass));

    // Fallback for deployers whose compile method has the other name. Every later use reads the
    // field, so all of them agree on the chosen name.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "compileJar")) {
      compileJar = "compileEjbs";
    }
    ctClass.getDeclaredMethod(compileJar).insertBefore("jrCompilerCalled = true;");
    final CtMethod compileIfNecessaryMethod = ctClass.getDeclaredMethod("compileIfNecessary");

    // A local that is true when the archive in argument 1 holds rebel.xml at its root or under
    // WEB-INF/classes. It must exist before the expression editor below, whose replacement code
    // reads it.
    compileIfNecessaryMethod.addLocalVariable("__rebelXmlExists", CtClass.booleanType);
    compileIfNecessaryMethod.insertBefore("__rebelXmlExists = $1.getEntry(\"rebel.xml\") != null || $1.getEntry(\"WEB-INF/classes/rebel.xml\") != null;");

    compileIfNecessaryMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // With the plugin flag on, a false force-generation result is turned into true, but only
        // for archives carrying rebel.xml.
        if (WeblogicPlugin.FORCE_GENERATION && "getForceGeneration".equals(m.getMethodName())) {
          m.replace("{" +
            "  $_ = $proceed($$);" +
            "  if (__rebelXmlExists && !$_) {" +
            "    $_ = true;" +
            "    jrLogger.info(\"Enabling EJB Classes ForceGeneration, original = false\");" +
            "  }" +
            "}");
        } else if ("hasChecksum".equals(m.getMethodName())) {
          // A true checksum result means the cached output matches. Reporting false for rebel.xml
          // archives makes the compiler ignore that cache.
          m.replace("{" +
            "  $_ = $proceed($$);" +
            "  if (__rebelXmlExists && $_) {" +
            "    $_ = false;" +
            "    jrLogger.info(\"Ignore old cache in {}\", $1);" +
            "  }" +
            "}");
        }
      }
    });

    // insertBefore prepends, so this reset runs even before the rebel.xml check and clears any
    // value left by an earlier call.
    compileIfNecessaryMethod.insertBefore("jrCompilerCalled = false;");
    // When the original logic skipped compiling, the compile method is called anyway, with the
    // compiler cache directory and compileIfNecessary's second and then first argument. This lets
    // the createEJBC hook capture the compiler. If the cache path is a file, or the directory
    // cannot be made, nothing is compiled. Any failure is logged rather than thrown.
    compileIfNecessaryMethod.insertAfter("{" +
      "  if (!jrCompilerCalled) {" +
      "    try {" +
      "      jrLogger.info(\"Weblogic-EJB: Executing dummy EJB compilation\");" +
      "      File cache = getEJBCompilerCache();" +
      "      if (cache.exists()) {" +
      "        if (!cache.isDirectory()) return;" +
      "      } else {" +
      "        if (!cache.mkdirs()) return;" +
      "      }" +
      "      " + compileJar + "(cache, new ArrayList(), $2, $1);" +
      "    } catch (Throwable t) {" +
      "      jrLogger.error(t);" +
      "    }" +
      "  }" +
      "}");

    // this is for reinitialization
    rememberCompiler(ctClass);

    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.ejb.spi");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.ejb.deployer");

    // Gives BeanInfoImpl an empty jrReinitialize, which jrReActivateEnvironment calls on every
    // bean. It must exist before that method is compiled.
    prepareDependencies(cp, cl);

    rememberNamingContext(ctClass);

    rememberEjbComponentCreator(cp, ctClass);

    // Creates __setupBeanInfos, which the reinitialization code calls to set up only the newly
    // found beans.
    genSetupBeanInfoMethod(cp, ctClass);

    ctClass.addInterface(cp.get(JrEJBDeployer.class.getName()));

    // Classes passed to the compiler by onClassEvent, each added once. The list is synchronized
    // because listeners may run on different threads.
    ctClass.addField(CtField.make(
      "private List dirtyClasses = Collections.synchronizedList(new ArrayList());",
      ctClass));

    // The cast assumes the deployment info object implements JrDeploymentInfo. Otherwise the
    // accessor throws ClassCastException.
    ctClass.addMethod(CtNewMethod.make(
      "public JrDeploymentInfo getJrDeploymentInfo() {" +
        "  return (JrDeploymentInfo)dinfo;" +
        "}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public List getDirtyClasses() {" +
        "  return dirtyClasses;" +
        "}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public boolean isJrActivated() {" +
        "  return jrActivated;" +
        "}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public JrEjbComponentCreator getJrEjbComponentCreator() {" +
        "  return (JrEjbComponentCreator)jrEjbComponentCreator;" +
        "}",
      ctClass));

    // Chooses how jrReinitializeDeployer learns which beans already exist: from the deployed
    // managers, or from names recorded here.
    final boolean hasDeployedManagers = JavassistUtil.hasDeclaredField(ctClass, "deployedManagers");

    if (!hasDeployedManagers) {
      ctClass.addField(CtField.make(
        "private Collection jrExistingBeanInfos = new HashSet();",
        ctClass));
      // Records the EJB name of every bean set up so far, so that later reinitialization can tell
      // new beans from existing ones.
      ctClass.getDeclaredMethod("setupBeanInfos").insertAfter("" +
        "for (Iterator i = dinfo.getBeanInfos().iterator(); i.hasNext(); ) {" +
        "  BeanInfoImpl bi = (BeanInfoImpl) i.next();" +
        "  jrExistingBeanInfos.add(bi.getEJBName());" +
        "}");
    }

    // jrSetIsDeployed delegates when setIsDeployed exists. The lookup throws NotFoundException
    // otherwise, and then a loop sets the flag on the bean manager of each client-driven bean
    // instead.
    try {
      ctClass.getDeclaredMethod("setIsDeployed");
      ctClass.addMethod(CtNewMethod.make(
        "private void jrSetIsDeployed(boolean b) {" +
          "  setIsDeployed(b);" +
          "}",
        ctClass));
    } catch (NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make(
        "private void jrSetIsDeployed(boolean b) {" +
        "  for (Iterator i = this.dinfo.getBeanInfos().iterator(); i.hasNext(); ) {" +
        "    BeanInfo beanInfo = (BeanInfo) i.next();" +
        "    if (beanInfo.isClientDriven()) {" +
        "      beanInfo.getBeanManager().setIsDeployed(b);" +
        "    }" +
        "  }" +
        "}", ctClass));
    }

    final boolean hasEBuilderMap = JavassistUtil.hasDeclaredField(ctClass, "eBuilderMap");
    final boolean hasActivatateEnvironmentBi = JavassistUtil.hasDeclaredMethod(cp, ctClass, "activateEnvironment", new String[] { "weblogic.ejb.container.interfaces.BeanInfo" });

    // Without the builder map there is no stored jar, so prepare's first argument is kept for
    // recompiling later.
    if (!hasEBuilderMap) {
      ctClass.addField(CtField.make(
        "private weblogic.utils.jars.VirtualJarFile jrVirtualJarFile;",
        ctClass));

      ctClass.getDeclaredMethod("prepare").insertBefore("{" +
        "  jrVirtualJarFile = $1;" +
        "}"
      );
    }

    // These parameter counts pick call shapes below. A setupBeanInfos with one or more parameters
    // gets jrVirtualJarFile first, and an activate with more than two parameters also receives the
    // environment context.
    final int setupBeanInfosArgCnt = ctClass.getDeclaredMethod("setupBeanInfos").getParameterTypes().length;
    final int beanInfoActivateArgCnt = cp.get("weblogic.ejb.container.interfaces.BeanInfo").getDeclaredMethod("activate").getParameterTypes().length;

    // When the deployer lacks these helpers, a deactivateEnvironment and a no-argument
    // activateEnvironment are generated. The latter collects environments in a HashSet, so an
    // environment shared by several beans is bound only once, and it pushes and pops each root
    // context around the binding.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "deactivateEnvironment")) {
      ctClass.addMethod(CtNewMethod.make(
        "private void deactivateEnvironment(Environment env) {" +
          "  env.unbindEnvEntries();" +
          "  if (!hasSameCompModuleCtx(env)) {" +
          "    env.unbindValidation();" +
          "  }" +
          "}",
        ctClass
      ));

      final CtClass envClass = cp.get("weblogic.application.naming.Environment");
      final CtMethod[] methods = envClass.getDeclaredMethods("bindEnvEntriesFromDDs");
      boolean has2argMethod = false;
      // Checks every overload. If any bindEnvEntriesFromDDs takes two parameters, the two-argument
      // call is generated; otherwise a trailing null is passed.
      for (int i = 0; i < methods.length; i++) {
        CtMethod m = methods[i];
        if (m.getParameterTypes().length == 2) {
          has2argMethod = true;
        }
      }

      ctClass.addMethod(CtNewMethod.make(
        "private void activateEnvironment() {" +
          "  HashSet envs = new HashSet();" +
          "  PersistenceUnitRegistryProvider purp = this.mr != null ? getPURegProvider(this.mr) : null;" +
          "  for (Iterator it = this.dinfo.getBeanInfos().iterator(); it.hasNext(); ) {" +
          "    BeanInfo bi = (BeanInfo) it.next();" +
          "    envs.add(this.envManager.getEnvironmentFor(bi.getEJBName()));" +
          "  }" +
          "  for (Iterator it = envs.iterator(); it.hasNext(); ) {" +
          "    Environment env = (Environment) it.next();" +
          "    weblogic.ejb.container.internal.EJBRuntimeUtils.pushEnvironment(env.getRootContext());" +
          "    try {" +
          "      env.bindEnvEntriesFromDDs(this.moduleCL, purp " + (has2argMethod ? "" : ", null") + ");" +
          "    }" +
          "    finally {" +
          "      weblogic.ejb.container.internal.EJBRuntimeUtils.popEnvironment();" +
          "    }" +
          "  }" +
          "}",
        ctClass
      ));
    }

    // The generated method always returns true. It does nothing but log when dinfo is null or,
    // where the builder map exists, when that map is empty.
    String reinitMethod =
      "public boolean jrReinitializeDeployer() {" +
        "  if (dinfo == null " + (hasEBuilderMap ? " || eBuilderMap.isEmpty()" : "") + ") {" +
        "    jrLogger.info(\"skipping dead module\");" +
        "  } else {" +
        "    Collection existingBeans = new HashSet();";
    // Existing beans are the client-driven ones whose managers are already deployed;
    // message-driven managers are excluded by the getter used.
    if (hasDeployedManagers) {
      reinitMethod +=
        "    for (Iterator i = this.deployedManagers.getNoneMdbManagers().iterator(); i.hasNext(); ) {" +
          "      BeanInfo bi = ((BeanManager) i.next()).getBeanInfo();" +
          "      if (bi instanceof ClientDrivenBeanInfo) {" +
          "        existingBeans.add(bi.getEJBName());" +
          "      }" +
          "    }";
    } else {
      reinitMethod +=
        "existingBeans.addAll(jrExistingBeanInfos);";
    }
    // A bean counts as new when it is client-driven and its name is not among the existing ones.
    // Every EJB3 session bean info is reinitialized, whether new or not.
    reinitMethod +=
      "    List newBeans = new ArrayList();" +
        "    for (Iterator i = dinfo.getBeanInfos().iterator(); i.hasNext(); ) {" +
        "      BeanInfoImpl bi = (BeanInfoImpl) i.next();" +
        "      if (bi instanceof ClientDrivenBeanInfo && !existingBeans.contains(bi.getEJBName())) {" +
        "        newBeans.add(bi);" +
        "      }" +
        "      if (bi instanceof JrEjb3SessionBeanInfoImpl) {" +
        "        ((JrEjb3SessionBeanInfoImpl) bi).jrReinitializeSBI();" +
        "      }";
    // Adds each seen name, so a second reinitialization does not treat the same beans as new
    // again.
    if (!hasDeployedManagers) {
      reinitMethod +=
        "      jrExistingBeanInfos.add(bi.getEJBName());";
    }
    // Compiling and setup happen only when there are new beans. exitRedeploy runs in finally, and
    // only when enterRedeploy returned true.
    reinitMethod +=
      "    }" +
        "    if (!newBeans.isEmpty()) {" +
        "      boolean enteredRedeploy = ((" + JrApplicationContext.class.getName() + ")appCtx).enterRedeploy();" +
        "      this.vHelper = new VersionHelperImpl(this.dinfo, null);" +
        "      try {";
    // Removes stale compiler options taken from the file hash before recompiling, then sets up
    // only the new beans with the captured context and creator.
    if (hasEBuilderMap) {
      reinitMethod +=
        "        Properties props = getFileHash(dinfo.getVirtualJarFile());" +
          "        if (props != null) {" +
          "          this.vHelper.removeCompilerOptions(props);" +
          "        }" +
          "        ((EJBC)jrCompiler).compileEJB((GenericClassLoader)dinfo.getModuleClassLoader(), this.ejbModule.getEJBComponent(), " +
          "            dinfo.getVirtualJarFile(), this.vHelper, this.vHelper.needsRecompile(props));" +
          "        jrEjbComponentCreator.initialize(dinfo, dinfo.getModuleClassLoader());" +
          "        __setupBeanInfos(dinfo.getEjbDescriptorBean(), jrContext, jrEjbComponentCreator, newBeans);";
    } else {
      reinitMethod +=
        "        ((EJBC)jrCompiler).compileEJB((GenericClassLoader)dinfo.getModuleClassLoader(), " +
          "            jrVirtualJarFile, this.vHelper, this.vHelper.needsRecompile(jrVirtualJarFile, true));" +
          "        jrEjbComponentCreator.initialize(dinfo, dinfo.getModuleClassLoader());" +
          "        __setupBeanInfos(" + (setupBeanInfosArgCnt > 0 ? "jrVirtualJarFile, " : "") + "newBeans);";
    }
    // Each new bean is activated against a JNDI initial context that creates intermediate
    // subcontexts as needed.
    reinitMethod +=
      "      }" +
        "      finally {" +
        "        if (enteredRedeploy) {" +
        "          ((" + JrApplicationContext.class.getName() + ")appCtx).exitRedeploy();" +
        "        }" +
        "      }" +
        "      for (Iterator i = newBeans.iterator(); i.hasNext(); ) {" +
        "        BeanInfoImpl bi = (BeanInfoImpl) i.next();" +
        "        String ejbName = bi.getEJBName();" +
        "        weblogic.jndi.Environment env = new weblogic.jndi.Environment();" +
        "        env.setCreateIntermediateContexts(true);" +
        "        Context initialCtx = env.getInitialContext();";
    // The environment is popped in finally, and the manager is added there too, so it is
    // registered even when activate throws.
    if (hasEBuilderMap) {
      reinitMethod +=
        "        EnvironmentBuilder envBuilder = (EnvironmentBuilder)this.eBuilderMap.get(ejbName);" +
          "        Context ctx = envBuilder.getContext();" +
          "        try {" +
          "          weblogic.ejb.container.internal.EJBRuntimeUtils.pushEnvironment(ctx);" +
          "          bi.activate(initialCtx, this.cacheMap, this.queryCacheMap, this.dinfo, ctx);" +
          "        }" +
          "        finally {" +
          "          weblogic.ejb.container.internal.EJBRuntimeUtils.popEnvironment();" +
          "          this.deployedManagers.addManager(bi);" +
          "        }";
    } else {
      // The cache maps stay null when no cache deployment extension is registered.
      reinitMethod +=
        "Map cacheMap = null;" +
          "Map queryCacheMap = null;" +
          "EJBCacheDeployment$PreProcessor ejbCacheExt = (EJBCacheDeployment$PreProcessor)this.appCtx.getAppDeploymentExtension(EJBCacheDeployment$PreProcessor.class.getName());" +
          "if (ejbCacheExt != null) {" +
          "  cacheMap = ejbCacheExt.getCacheMap();" +
          "  queryCacheMap = ejbCacheExt.getQueryCacheMap();" +
          "}" +
          "EjbComponentCreator ecc = jrEjbComponentCreator;" +
          "bi.setEjbComponentCreator(ecc);" +
          "Context envContext = this.envManager.getEnvironmentFor(bi.getEJBName()).getRootContext();" +
          "try {" +
          "  weblogic.ejb.container.internal.EJBRuntimeUtils.pushEnvironment(envContext);" +
          "  bi.activate(cacheMap, queryCacheMap" + (beanInfoActivateArgCnt > 2 ? ", envContext" : "") + ");" +
          "}" +
          "finally {" +
          "  weblogic.ejb.container.internal.EJBRuntimeUtils.popEnvironment();";
      if (hasDeployedManagers) {
        reinitMethod += "  deployedManagers.addManager(bi);";
      }
      reinitMethod += "}";
      if (hasActivatateEnvironmentBi) {
        reinitMethod += "activateEnvironment(bi);";
      }
    }
    // Marks the module deployed only after all new beans have gone through activation.
    reinitMethod +=
      "      }" +
        "      jrSetIsDeployed(true);" +
        "    }";

    reinitMethod +=
      "  }" +
        "  return true;" +
        "}";

    // Each bean's environment is deactivated, the bean is reinitialized, and, where supported, its
    // environment is activated again. A failure is logged and the loop moves on to the next bean.
    // Without per-bean activation, one module-wide activateEnvironment runs after the loop.
    String reActivateEnvironment =
      "public  void jrReActivateEnvironment() {" +
        "  jrLogger.info(\"Clearing JNDI references\");" +
        "  Iterator i = dinfo.getBeanInfos().iterator();" +
        "  while (i.hasNext()) {" +
        "    BeanInfoImpl bi = (BeanInfoImpl) i.next();" +
        "    jrLogger.info(\"BeanInfo: \" + bi.getEJBName());";
    if (hasEBuilderMap) {
      reActivateEnvironment +=
        "    EnvironmentBuilder eb = (EnvironmentBuilder) eBuilderMap.get(bi.getEJBName());";
    } else {
      reActivateEnvironment +=
        "    Environment eb = this.envManager.getEnvironmentFor(bi.getEJBName());";
    }
    reActivateEnvironment +=
      "    jrLogger.info(\"EnvironmentBuilder: \" + eb);" +
        "    try {" +
        "      deactivateEnvironment(" + (hasEBuilderMap ? "bi," : "") + "eb);" +
        "      bi.jrReinitialize();" +
        (hasActivatateEnvironmentBi ? "      activateEnvironment(bi);" : "") +
        "    } catch (Throwable t) {" +
        "      jrLogger.errorEcho(t);" +
        "    }" +
        "  }";
    if (!hasActivatateEnvironmentBi) {
      reActivateEnvironment += (
        "  jrLogger.info(\"Resetting JNDI references\");" +
          "  try {" +
          "    activateEnvironment();" +
          "  } catch (Throwable t) {" +
          "    jrLogger.errorEcho(t);" +
          "  }"
      );
    }
    reActivateEnvironment += "}";

    // Both methods are compiled last, because they refer to fields and helper methods added above
    // and compiling resolves those names.
    ctClass.addMethod(CtNewMethod.make(reinitMethod, ctClass));
    ctClass.addMethod(CtNewMethod.make(reActivateEnvironment, ctClass));

    // Editing works per call site, not per runtime call. The flag therefore hooks only the first
    // getEJBName call site in activateEnvironment; with two sites, the second is left unchanged.
    // Any failure here is logged, and weaving continues.
    try {
      final boolean hasEjbModule = JavassistUtil.hasDeclaredField(ctClass, "ejbModule");
      ctClass.getDeclaredMethod("activateEnvironment").instrument(new ExprEditor() {
        private boolean first = true;

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getEJBName".equals(m.getMethodName()) && first) {
            first = false;
            // For session beans, the bean context is looked up at "ejb/" plus the normalized
            // module URI, "#" and the bean name, or left null without ejbModule. Policies are
            // redeployed only when jrReinitialize reports a change.
            m.replace("{" +
              "  $_ = $proceed($$);" +
              "  jrLogger.info(\"Processing bean: {} from {}\", $_, MiscUtil.identityToString($0));" +
              "  if ($0 instanceof " + JrSessionBeanInfoImpl.class.getName() + ") {" +
              (hasEjbModule ? "    String path = \"ejb/\" + weblogic.j2ee.J2EEUtils.normalizeJarName(this.ejbModule.getURI()) + \"#\" + $0.getEJBName();" +
                "    Context beanContext = (Context) jrContext.lookup(path);" :
                "    Context beanContext = null;") +
              "    boolean changed = ((" + JrSessionBeanInfoImpl.class.getName() + ")$0).jrReinitialize(beanContext, jrCompiler);" +
              "    if (changed) {" +
              "       helper.deployAllPolicies();" +
              "    }" +
              "  }" +
              "}");
          } else if (m.getMethodName().equals("addAll") && log.isInfoEnabled()) {
            // Logs the receiver and the size of the added collection after each addAll.
            m.replace("{" +
              "  $_ = $proceed($$);" +
              "  jrLogger.info(\"{}." + m.getMethodName() + "(\"+$1.size()+\")\", MiscUtil.identityToString($0));" +
              "}");
          } else if (m.getMethodName().startsWith("add") && log.isInfoEnabled()) {
            m.replace("{" +
              "  $_ = $proceed($$);" +
              "  jrLogger.info(\"" + m.getMethodName() + " done\");" +
              "}");
          }
        }
      });
    } catch (Exception e) {
      log.info("ActivateEnvironment failed:", e);
    }

    implementClassEventListener(cp, ctClass);
  }

  /**
   * Captures the compiler instance returned by createEJBC, but only when it is a JrEJBCompiler.
   * Both runEJBC and the compile method are hooked, because the call may sit in either one.
   */
  private void rememberCompiler(final CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make(
      "private " + JrEJBCompiler.class.getName() + " jrCompiler;",
      ctClass));

    try {
      final CtMethod m = ctClass.getDeclaredMethod("runEJBC");
      m.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("createEJBC".equals(m.getMethodName())) {
            m.replace("{" +
              "  $_ = $proceed($$);" +
              "  if ($_ instanceof " + JrEJBCompiler.class.getName() + ") {" +
              "    jrCompiler = (" + JrEJBCompiler.class.getName() + ") $_;" +
              "  }" +
              "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // method is absent in some versions
    }

    try {
      final CtMethod m = ctClass.getDeclaredMethod(compileJar);
      m.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("createEJBC".equals(m.getMethodName())) {
            m.replace("{" +
              "  $_ = $proceed($$);" +
              "  if ($_ instanceof " + JrEJBCompiler.class.getName() + ") {" +
              "    jrCompiler = (" + JrEJBCompiler.class.getName() + ") $_;" +
              "  }" +
              "}");
          }
        }
      });
    } catch (NotFoundException e) {
      // method is absent in some versions
    }
  }

  /**
   * rememberState runs at the start of every prepare. The context is stored only when prepare's
   * fourth parameter is javax.naming.Context.
   */
  private void rememberNamingContext(CtClass ctClass) throws CannotCompileException, NotFoundException {
    final CtMethod m = ctClass.getDeclaredMethod("prepare");
    m.insertBefore("{" +
      "  ((" + JrApplicationContext.class.getName() + ")appCtx).rememberState();" +
      "}");

    final CtClass[] params = m.getParameterTypes();
    if (params.length >= 4 && "javax.naming.Context".equals(params[3].getName())) {
      ctClass.addField(CtField.make(
        "private javax.naming.Context jrContext;",
        ctClass));
      m.insertBefore("{" +
        "  jrContext = $4;" +
        "}");
    }
  }

  /**
   * Captures the component creator, from initializeComponentCreator's return value when that
   * method exists, or else from the third argument of setupBeanInfos.
   */
  private void rememberEjbComponentCreator(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("weblogic.ejb.container.injection");

    ctClass.addField(CtField.make("private EjbComponentCreator jrEjbComponentCreator;", ctClass));

    try {
      final CtMethod m = ctClass.getDeclaredMethod("initializeComponentCreator");
      m.insertAfter("jrEjbComponentCreator = $_;");
    } catch (NotFoundException nfe) {
      ctClass.getDeclaredMethod("setupBeanInfos").insertBefore("jrEjbComponentCreator = $3;");
    }
  }

  /**
   * Copies setupBeanInfos as __setupBeanInfos with one extra Collection parameter. Every
   * getBeanInfos call inside the copy yields that collection, so only the given beans are set up.
   * For example, a two-parameter original becomes a three-parameter copy with beanInfos = $3.
   */
  private void genSetupBeanInfoMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod copy = CtNewMethod.copy(ctClass.getDeclaredMethod("setupBeanInfos"), "__setupBeanInfos", ctClass, null);
    copy.addParameter(cp.get(Collection.class.getName()));
    // Read after addParameter, so the count equals the new parameter's 1-based index.
    final int lastIndex = copy.getParameterTypes().length;
    copy.addLocalVariable("beanInfos", cp.get(Collection.class.getName()));
    copy.insertBefore("beanInfos = $" + lastIndex + ";");
    copy.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getBeanInfos".equals(m.getMethodName())) {
          m.replace("{  $_ = beanInfos;}");
        }
      }
    });
    ctClass.addMethod(copy);
  }

  private void implementClassEventListener(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    String moduleNameField;
    // The module name lives in "moduleName" or in "name", depending on the deployer class.
    if (JavassistUtil.hasDeclaredField(ctClass, "moduleName")) {
      moduleNameField = "moduleName";
    } else {
      moduleNameField = "name";
    }

    final CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super are hooked, so a constructor chaining through this(...)
      // does not register twice. A WeakReference is registered, so listening does not keep the
      // deployer reachable.
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter(
          "{" +
            "  ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));" +
            "  if (!\"mejb\".equals(" + moduleNameField + ")) {" +
            "    new VersionStats(\"ejb\", new ConstantFrameworkVersion(\"true\")).report();" +
            "  }" +
            "  jrLogger.trace(\"Creating new module \" + compRTMBean.getName() + \" as listener \" + MiscUtil.identityToString($0));" +
            "}");
      }
    }

    // Per-thread queue of classes waiting for recompilation. It is non-null only while
    // onClassEvent's loop runs on that thread.
    ctClass.addField(CtField.make("private ThreadLocal jrChangedClasses;", ctClass), "new ThreadLocal();");

    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {return PRIORITY_DEFAULT + 100;}",
      ctClass));

    // True only when a compiler was captured, the class is non-null and the compiler returns a
    // count above zero.
    ctClass.addMethod(CtNewMethod.make(
      "private boolean jrIsBeansParent(Class klass) {" +
        "  if (jrCompiler != null && klass != null) {" +
        "    return (jrCompiler.jrIsBeansParentClass(klass) > 0);" +
        "  }" +
        "  return false;" +
        "}",
      ctClass));

    // Since && binds tighter than ||, an event is skipped when the deployer is not activated, or
    // when the class comes from another loader, is not a beans parent and is not from the system
    // app loader. Events raised on the same thread during a recompile only join the queue, and the
    // outer loop drains it. Listeners at this priority are blocked and the context loader is
    // switched; the loader is restored in finally, and forceCheck runs after a completed
    // recompile.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
      "  if (dinfo == null) {" +
      "    jrLogger.info(\"dinfo is null in \" + MiscUtil.identityToString($0) + \" for \" + MiscUtil.identityToString(klass));" +
      "    return;" +
      "  }" +
      "  if (!jrActivated || klass.getClassLoader() != dinfo.getModuleClassLoader() && !jrIsBeansParent(klass)" +
      // classes loaded by the application class loader are processed as well
      "      && !(\"sun.misc.Launcher$AppClassLoader\".equals(klass.getClassLoader().getClass().getName()))" +
      "  ) {" +
      "    if (jrLogger.isTraceEnabled()) {" +
      "      boolean notActivated = !jrActivated;" +
      "      boolean otherLoader = klass.getClassLoader() != dinfo.getModuleClassLoader();" +
      "      boolean notBeansParent = !jrIsBeansParent(klass);" +
      "      jrLogger.trace(\"Reasons for skipping \" + MiscUtil.identityToString(klass) + \" -> \" + notActivated + \" or \" + otherLoader + \" and \" + notBeansParent);" +
      "    }" +
      "    return;" +
      "  }" +
      "  LinkedList changedClasses = (LinkedList) jrChangedClasses.get();" +
      "  if (changedClasses != null) {" +
      "    jrLogger.info(\"Skipping recursive reinitialization for {}\", klass);" +
      "    changedClasses.add(klass);" +
      "    return;" +
      "  }" +
      "  if (jrCompiler != null) {" +
      "    ReloaderFactory.getInstance().blockReloadListeners(priority());" +
      "    ClassLoader oldCl = Thread.currentThread().getContextClassLoader();" +
      "    Thread.currentThread().setContextClassLoader(dinfo.getModuleClassLoader());" +
      "    MonitorUtil.enter(\"" + MONITOR_NAME + "\");" +
      "    StopWatch sw = jrLogger.createStopWatch(\"Weblogic#ReCompile\");" +
      "    try {" +
      "      changedClasses = new LinkedList();" +
      "      jrChangedClasses.set(changedClasses);" +
      "      changedClasses.add(klass);" +
      "      while (!changedClasses.isEmpty()) {" +
      "        Class c = (Class) changedClasses.removeFirst();" +
      "        jrCompiler.jrClassChanged(c);" +
      "        if (!dirtyClasses.contains(c)) dirtyClasses.add(c);" +
      "      }" +
      "    } finally {" +
      "      sw.stop();" +
      "      MonitorUtil.exit(\"" + MONITOR_NAME + "\");" +
      "      jrChangedClasses.set(null);" +
      "      Thread.currentThread().setContextClassLoader(oldCl);" +
      "    }" +
      "    ReloaderFactory.getInstance().forceCheck();" +
      "  } else {" +
      "    jrLogger.warn(\"Compiler missing, skip recompile for {}\", klass);" +
      "  }" +
      "}",
      ctClass));

    final String methodName = "setIsDeployed";
    try {
      // jrActivated mirrors the deployed flag passed to setIsDeployed.
      ctClass.getDeclaredMethod(methodName).insertBefore("jrActivated = $1;");
    } catch (NotFoundException e) {
      log.info("Method " + methodName + " not found, looks like it's WebLogic 12.1.2 or newer");
      ctClass.getDeclaredMethod("activate").insertAfter("jrActivated = true;");
      // Without setIsDeployed, activate sets the flag after it returns, and deactivate clears it
      // as a finally block, so it is cleared even when deactivate throws.
      ctClass.getDeclaredMethod("deactivate").insertAfter("jrActivated = false;", true); // runs as finally, also when deactivate throws
    }
  }

  /**
   * Adds the no-op hook that jrReActivateEnvironment calls on each BeanInfoImpl.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    final CtClass beanInfoClass = cp.get("weblogic.ejb.container.deployer.BeanInfoImpl");
    beanInfoClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", beanInfoClass));
  }
}
