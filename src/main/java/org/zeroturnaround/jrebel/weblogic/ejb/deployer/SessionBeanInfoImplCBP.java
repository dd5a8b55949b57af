/*
 * Rewrites a session bean info class with Javassist so that it reacts to class reload events.
 * process first checks that the class declares prepare and adds stub methods that the injected
 * code calls. It then adds fields, wraps the getBindableImpl call, appends bookkeeping to prepare,
 * and adds listener and reinitialize methods. prepare fills the interface set and the two
 * impl-keyed maps; onClassEvent and onClassEvent2 read them when a class is reloaded, to rebuild
 * method descriptors and redeploy policies. jrReinitialize registers newly declared local business
 * interfaces and sets a flag so that the next getBindable call reruns prepare.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.weblogic.RuntimeHelperUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicPlugin;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.JrEJBCompiler;

/**
 * All the work happens in process on the CtClass it is given; the processor itself keeps no state
 * between calls.
 */
public class SessionBeanInfoImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * These strings become the names of fields injected into the patched class and are spliced into
   * every generated source snippet, so one constant keeps all references to a field consistent.
   */
  private static final String FIELD_INTERFACES = "__interfaces";
  /**
   * Maps each generated business impl class to the ClientViewDescriptor built for it in prepare;
   * weak keys let entries for discarded impl classes go away.
   */
  private static final String FIELD_IMPL_CLASS_TO_DESC_MAP = "__suffixes";
  /**
   * Maps each generated business impl class to the business interface it implements, so
   * onClassEvent can call getMethods on the right interface.
   */
  private static final String FIELD_IMPL_CLASS_TO_INTERFACE_MAP = "__businessInterfaces";

  /**
   * The package imports must come before any CtField.make or CtNewMethod.make call, because the
   * generated source uses short names such as Set, Logger and ClientViewDescriptor.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.ejb.container.internal");
    cp.importPackage("weblogic.ejb.container.deployer");
    cp.importPackage("weblogic.ejb.container.utils");
    cp.importPackage("weblogic.ejb.container.metadata");
    cp.importPackage("weblogic.ejb.spi");
    cp.importPackage("weblogic.j2ee.descriptor");

    // nothing to patch when the class has no prepare method
    try {
      // getDeclaredMethod throws NotFoundException when the class declares no prepare method, and
      // the return then leaves every class, including the dependencies, unmodified.
      ctClass.getDeclaredMethod("prepare");
    }
    catch(NotFoundException e) {
      return;
    }
    // Must run before the listener methods are compiled, since their source calls
    // super.onClassEvent, super.onClassEvent2 and ap.jrProcessTransactionAttributes, which would
    // otherwise not resolve.
    prepareDependencies(ctClass, cp);

    // add the fields
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // prepare replaces this set with the union of remote and local business interfaces plus their
    // parent interfaces; the initial empty set means contains is safe to call before prepare has
    // run.
    ctClass.addField(CtField.make("private Set " + FIELD_INTERFACES + " = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private final Map " + FIELD_IMPL_CLASS_TO_DESC_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private final Map " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + " = new WeakHashMap();", ctClass));
    // jrReinitialize sets this flag and the wrapped getBindableImpl call clears it after rerunning
    // prepare; volatile makes a write from one thread visible to the thread that later calls
    // getBindable.
    ctClass.addField(CtField.make("private volatile boolean jrBindlableChanged = false;", ctClass));

    // instrument getBindableImpl in order to take new local interfaces into account
    ctClass.getDeclaredMethod("getBindable").instrument(new JavassistUtil.MethodCallReplaceEditor("getBindableImpl",
        "{" +
        "  if( jrBindlableChanged ) {" +
        "    $0.prepare();" +
        "    jrBindlableChanged = false;" +
        "  };" +
        "  $_ = $proceed($$); }"));

    // and intercept prepare
    ctClass.getDeclaredMethod("prepare").insertAfter(
        "{" +
        "  Logger log = LoggerFactory.getLogger(\"WebLogic\");" +
        "  try {" +
        "    Set interfaces = new HashSet();" +
        "    interfaces.addAll(this.busRemoteIntfs);" +
        "    interfaces.addAll(this.busLocalIntfs);" +
        "    interfaces = " + ReloaderUtil.class.getName() + ".withParentInterfaces(interfaces);" +
        "    " + FIELD_INTERFACES + " = interfaces;" +
        // deal with remote interfaces...
        "    Iterator it = this.busRemoteIntfs.iterator();" +
        "    while (it.hasNext()) {" +
        "      Class iface = (Class) it.next();" +
        "      Class impl = (Class) this.busRemoteImpls.get(iface);" +
        "      " + FIELD_IMPL_CLASS_TO_DESC_MAP + ".put(impl, new ClientViewDescriptor(iface, \"Remote\", false, true, this));" +
        "      " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".put(impl, iface);" +
        "      " + WeblogicUtil.class.getName() + ".monitorDependencyEvents(impl);" +
        "      log.info(\"Registering remote EJB '{}' and '{}'\", iface.getName(), impl.getName());" +
        "    }" +
        // ... then deal with local interfaces
        "    it = this.busLocalIntfs.iterator();" +
        "    while (it.hasNext()) {" +
        "      Class iface = (Class) it.next();" +
        "      Class impl = (Class) this.busLocalImpls.get(iface);" +
        "      " + FIELD_IMPL_CLASS_TO_DESC_MAP + ".put(impl, new ClientViewDescriptor(iface, \"Local\", true, true, this));" +
        "      " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".put(impl, iface);" +
        "      " + WeblogicUtil.class.getName() + ".monitorDependencyEvents(impl);" +
        "      log.info(\"Registering local EJB '{}' and '{}'\", iface.getName(), impl.getName());" +
        "      log.debug(\"Stacktrace\", new Exception());" +
        "    }" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.error(t);" +
        "  }" +
        "}");


    // implement ClassEventListener
    ctClass.addMethod(CtNewMethod.make("public int priority() {return PRIORITY_DEFAULT + 200;}", ctClass));
    // Resolved once, here, and reused in the onClassEvent and jrReinitialize source, which both
    // read the composite descriptor through this field name.
    String descriptorFieldName = getCompositeDescriptorFieldName(ctClass);
    // Only the first matching branch runs: the no-interface view impl, then a known business impl,
    // then a business interface, then the bean class of an EJB 3.0 bean. super.onClassEvent is
    // called last in every case. For example, reloading the impl registered for remote interface
    // Foo takes the second branch, rebuilds descriptors from Foo.getMethods() and redeploys
    // policies.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getLogger(\"WebLogic\");" +
        "  ClientViewDescriptor viewDesc = (ClientViewDescriptor) " + FIELD_IMPL_CLASS_TO_DESC_MAP + ".get(klass);" +
        "  if (klass.equals(noIntfViewImpl)) {" +
        "    log.info(\"Reinitializing EJB class '{}'\", klass.getName());" +
        "    initializeMethodInfos();" +
        "    assignDefaultTXAttributesIfNecessary();" +
        "    ClientViewDescriptor viewDesc = new ClientViewDescriptor(getBeanClass(), \"Local\", true, true, this);" +
        "    setMethodDescriptors(null, noIntfViewImpl, EJBMethodsUtil.getNoInterfaceViewBusinessMethods(getBeanClass()), viewDesc);" +
        "    " + RuntimeHelperUtil.class.getName() + ".deployAllPolicies(this, getEJBName());" +
        "  } " +
        "  else if (viewDesc != null) {" +
        "    try {" +
        "      log.info(\"Reinitializing EJB class '{}'\", klass.getName());" +
        "      Class businessInterface = (Class) " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".get(klass);" +
        "      setMethodDescriptors(null, klass, businessInterface.getMethods(), viewDesc);" +
        "      " + RuntimeHelperUtil.class.getName() + ".deployAllPolicies(this, getEJBName());" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.errorEcho(\"Could not reinitialize EJB class '\" + klass.getName() + \"':\", t);" +
        "    }" +
        "  }" +
        "  else if (" + FIELD_INTERFACES + ".contains(klass)) {" +
        "    try {" +
        "      log.info(\"Refreshing methods info for '{}'\", klass.getName());" +
        "      initializeMethodInfos();" +
        "      assignDefaultTXAttributesIfNecessary();" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.errorEcho(\"Could not refresh methods info for '\" + klass.getName() + \"':\", t);" +
        "    }" +
        "  }" +
        "  else if (getBeanClass().equals(klass) && isEJB30()) {" +
        "    weblogic.ejb.container.metadata.EjbAnnotationProcessor ap = new weblogic.ejb.container.metadata.EjbAnnotationProcessor(getModuleClassLoader(), " + descriptorFieldName + ".getEJBDescriptor());" +
        "    ap.jrProcessTransactionAttributes((SessionBeanBean) " + descriptorFieldName + ".getBean(), klass);" +
        "    initializeMethodInfos();" +
        "    assignDefaultTXAttributesIfNecessary();" +
        "  }" +
        "  super.onClassEvent(eventType, klass);" +
        "}", ctClass));

    // implement JrSessionBeanInfoImpl
    ctClass.addInterface(cp.get(JrSessionBeanInfoImpl.class.getName()));

    // Refers to the helper by its runtime class name, because the injected field declaration is
    // compiled as source text.
    String jrSessionBeanInfoImpHelperName = JrSessionBeanInfoImpHelper.class.getName();
    // Stays null until prepare has run at least once on the patched instance.
    ctClass.addField(CtField.make("private " + jrSessionBeanInfoImpHelperName + " " +
        "__helper = null;", ctClass));
    // The null check keeps a single helper across repeated prepare calls, such as the one
    // getBindable triggers after jrReinitialize.
    ctClass.getDeclaredMethod("prepare").insertAfter("if (__helper == null) {" +
        "  __helper = new " + jrSessionBeanInfoImpHelperName + "(this);" +
        "}");

    // Reloads the bean class if needed, then takes the local interface names from the descriptor
    // and removes those already known. If the descriptor lists A and B and the bean knows A, only
    // B is processed. The first loop registers each new interface, its JNDI names and its method
    // infos. A single recompile follows, and the second loop loads the generated impl by naming
    // convention and wires its descriptors and local home. The method returns true and sets the
    // bindable flag only when a new interface was found.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrReinitialize(javax.naming.Context context," + JrEJBCompiler.class.getName() + " compiler) {" +
        "  Logger log = LoggerFactory.getLogger(\"" + WeblogicPlugin.PRODUCT_PREFIX + "\");" +
        "  ReloaderFactory.getInstance().checkAndReload(getBeanClass());" +
        "  Set newIntfsNames = new HashSet(Arrays.asList(((SessionBeanBean)this." + descriptorFieldName + ".getBean()).getBusinessLocals()));" +
        "  log.info(\"SessionBeanBean local interfaces: {}\", newIntfsNames);" +
        "  log.info(\"SessionBeanInfoImpl local interfaces: {}\", getBusinessLocals());" +
        "  for (Iterator iter = getBusinessLocals().iterator(); iter.hasNext(); ) {" +
        "    Class existingIntf = (Class) iter.next();" +
        "     newIntfsNames.remove(existingIntf.getName());" +
        "  }" +
        "  if (!newIntfsNames.isEmpty()) {" +
        "    log.info(\"New local business interfaces detected: {}\", newIntfsNames);" +
        "    for (Iterator iter = newIntfsNames.iterator(); iter.hasNext(); ) {" +
        "      String name = (String) iter.next();" +
        "      Class localIface = loadClass(name);" +
        "      this.busLocalIntfs.add(localIface);" +
        "      checkClassLoaders(this." + descriptorFieldName + ", localIface);" +
        "      String jndiNameStr = this." + descriptorFieldName + ".getBusinessJNDIName(localIface);" +
        "      constructJNDINames(localIface, jndiNameStr);" +
        "      createMethodInfos(\"Local\", this.localMethods, localIface.getMethods());" +
        "    } " +
        "    log.info(\"Recompiling: {}\", this);" +
        "    compiler.jrRecompile(Collections.singletonList(this)); " +
        "    assignDefaultTXAttributesIfNecessary();" +
        "    for (Iterator iter = newIntfsNames.iterator(); iter.hasNext(); ) {" +
        "      String name = (String) iter.next();" +
        "      Class localIface = loadClass(name);" +
        "      Class lbi = loadForSure(new NamingConvention(getBeanClassName(), getEJBName()).getLocalBusinessImplClassName(localIface));" +
        "      this.busLocalImpls.put(localIface, lbi);\n" +
        "      ClientViewDescriptor locBusView = new ClientViewDescriptor(localIface, \"Local\", true, true, this);" +
        "      setMethodDescriptors(null, lbi, localIface.getMethods(), locBusView);" +
        "      ((weblogic.ejb.container.interfaces.Ejb3SessionHome)getLocalHome()).prepare();" +
        "    }" +
        "    jrBindlableChanged = true; " +
        "    return true;" +
        "  } else {" +
        "    return false;" +
        "  }" +
        "}", ctClass));

    // super runs first here, unlike onClassEvent. The body acts only for the bean class of an EJB
    // 3.0 bean that is not itself a known impl or interface. It refreshes transaction attributes
    // through the deployment info when that supports it, then reapplies descriptors for each local
    // impl that has a recorded descriptor. A WLDeploymentException is swallowed per impl so that
    // the rest are still processed before policies are redeployed.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent2(int eventType, Class klass) {" +
        "  super.onClassEvent2(eventType, klass);" +
        "  Logger log = LoggerFactory.getLogger(\"WebLogic\");" +
        "  ClientViewDescriptor viewDesc = (ClientViewDescriptor) " + FIELD_IMPL_CLASS_TO_DESC_MAP + ".get(klass);" +
        "  if (!klass.equals(noIntfViewImpl) && !" + FIELD_INTERFACES + ".contains(klass) && viewDesc == null && getBeanClass().equals(klass) && isEJB30()) {" +
        "    if (getDeploymentInfo() instanceof " + JrDeploymentInfo.class.getName() +") {" +
        "      ((" + JrDeploymentInfo.class.getName() + ") getDeploymentInfo()).jrInitializeTransactionAttribute();" +
        "    }" +
        "    Iterator it = this.busLocalIntfs.iterator();" +
        "    while (it.hasNext()) {" +
        "      Class iface = (Class) it.next();" +
        "      Class impl = (Class) this.busLocalImpls.get(iface);" +
        "      ClientViewDescriptor viewDesc = (ClientViewDescriptor) " + FIELD_IMPL_CLASS_TO_DESC_MAP + ".get(impl);" +
        "      if (viewDesc != null) {" +
        "        log.info(\"Reinitializing EJB class '{}'\", impl.getName());" +
        "        Class businessInterface = (Class) " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".get(impl);" +
        "        try {" +
        "          setMethodDescriptors(null, impl, businessInterface.getMethods(), viewDesc);" +
        "        }" +
        "        catch (WLDeploymentException ignored) {}" +
        "      }" +
        "    }" +
        "    " + RuntimeHelperUtil.class.getName() + ".deployAllPolicies(this, getEJBName());" +
        "  }" +
        "}", ctClass));
  }

  /**
   * Probes the grandparent of the patched class for a declared compDesc field and falls back to
   * m_desc when it is absent; fields declared further up the hierarchy are not checked.
   */
  private String getCompositeDescriptorFieldName(CtClass ctClass) {
    try {
      ctClass.getSuperclass().getSuperclass().getDeclaredField("compDesc");
      return "compDesc";
    } catch (NotFoundException e) {
      return "m_desc";
    }
  }


  /**
   * Adds empty methods to the classes in the pool so that the generated source compiles; any
   * NotFoundException or CannotCompileException propagates out of process before the patched class
   * is changed.
   */
  private void prepareDependencies(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    // Fails with NotFoundException if this processor class cannot be found through the given pool.
    CtClass annotationProcessor = cp.get("weblogic.ejb.container.metadata.EjbAnnotationProcessor");
    // The empty body makes the jrProcessTransactionAttributes call in onClassEvent compile here,
    // and calling it changes nothing.
    annotationProcessor.addMethod(CtMethod.make(
        "public void jrProcessTransactionAttributes(SessionBeanBean enterpriseBean, Class beanClass) {" +
        "}",
        annotationProcessor
    ));

    // The stubs go on the direct superclass because that is where the super calls in the generated
    // listener methods resolve.
    CtClass parent = ctClass.getSuperclass();
    // This empty base lets the patched onClassEvent end with a super call without a compile error.
    parent.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "}",
        parent
    ));
    // The empty base for onClassEvent2 likewise gives its leading super call something to resolve
    // to.
    parent.addMethod(CtNewMethod.make(
        "public void onClassEvent2(int eventType, Class klass) {" +
        "}",
        parent
    ));
  }

}
