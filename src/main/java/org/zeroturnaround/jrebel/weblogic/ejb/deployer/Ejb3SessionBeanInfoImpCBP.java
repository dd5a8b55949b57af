/*
 * Rewrites a session bean info class with Javassist so that its EJB method metadata is rebuilt
 * when business classes are reloaded. process adds two listener interfaces and four bookkeeping
 * fields. It then appends code to prepare that fills those fields from the bean's remote and local
 * business interfaces and registers the bean for reload checks on each implementation class.
 * Finally it adds priority, onClassEvent and beforeCheck, which read those fields. Until prepare
 * has run the fields are empty, so the added methods find no match and do nothing.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicPlugin;

public class Ejb3SessionBeanInfoImpCBP extends JavassistClassBytecodeProcessor {

  /**
   * The injected source refers to the added fields by these strings, so a rename has to stay
   * consistent between the field declarations and every code snippet below.
   */
  private static final String FIELD_INTERFACES = "__interfaces";
  private static final String FIELD_IMPL_CLASS_TO_SUFFIX_MAP = "__suffixes";
  private static final String FIELD_IMPL_CLASS_TO_INTERFACE_MAP = "__businessInterfaces";
  private static final String FIELD_IMPL_NAME_TO_INTERFACE_MAP = "__businessInterfaceNames";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as Set, WeakHashMap, Logger and
    // ReloaderFactory when Javassist compiles it.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Declaring these interfaces lets the injected prepare code pass this to
    // addReloadCheckListener; the methods they require are added further down.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(ReloadCheckListener.class.getName()));

    // The interface set includes parent interfaces and lets onClassEvent recognise interface
    // reloads. Both class-keyed maps are WeakHashMaps, and the name map is keyed by String because
    // beforeCheck only receives a class name.
    ctClass.addField(CtField.make("private Set " + FIELD_INTERFACES + " = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + " = new HashMap();", ctClass));

    // The appended code runs after prepare returns, when the business interface sets and
    // implementation maps are already filled. For a remote interface Foo implemented by FooImpl,
    // it stores FooImpl→"Remote", FooImpl→Foo and "FooImpl"→Foo. The local loop runs second, so an
    // implementation seen in both loops keeps its local entries. Any Throwable is logged and not
    // rethrown, so prepare still completes.
    ctClass.getDeclaredMethod("prepare").insertAfter(
        "{" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  try {" +
        "    Set interfaces = new HashSet();" +
        "    interfaces.addAll(this.businessRemoteInterfaces);" +
        "    interfaces.addAll(this.businessLocalInterfaces);" +
        "    interfaces = " + ReloaderUtil.class.getName() + ".withParentInterfaces(interfaces);" +
        "    " + FIELD_INTERFACES + " = interfaces;" +
        "    Iterator it = this.businessRemoteInterfaces.iterator();" +
        "    while (it.hasNext()) {" +
        "      Class iface = (Class) it.next();" +
        "      Class impl = (Class) this.remoteBusinessImplClassMap.get(iface);" +
        "      " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + ".put(impl, \"Remote\");" +
        "      " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".put(impl, iface);" +
        "      " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".put(impl.getName(), iface);" +
        "      ReloaderFactory.getInstance().addReloadCheckListener(impl, this);" +
        "      if (log.isEnabled())" +
        "        log.log(\"Weblogic-EJB: Ejb3SessionBeanInfoImpl: Registering remote EJB '\" + iface.getName() + \"' and '\" + impl.getName() + \"'\");" +
        "    }" +
        "    it = this.businessLocalInterfaces.iterator();" +
        "    while (it.hasNext()) {" +
        "      Class iface = (Class) it.next();" +
        "      Class impl = (Class) this.localBusinessImplClassMap.get(iface);" +
        "      " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + ".put(impl, \"Local\");" +
        "      " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".put(impl, iface);" +
        "      " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".put(impl.getName(), iface);" +
        "      ReloaderFactory.getInstance().addReloadCheckListener(impl, this);" +
        "      if (log.isEnabled())" +
        "        log.log(\"Weblogic-EJB: Ejb3SessionBeanInfoImpl: Registering local EJB '\" + iface.getName() + \"' and '\" + impl.getName() + \"'\");" +
        "    }" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.errorEcho(t);" +
        "  }" +
        "}"
    );

    // The priority returned to the reloader is 200 when WeblogicPlugin.EXPERIMENTAL is set,
    // otherwise 0.
    if (WeblogicPlugin.EXPERIMENTAL) {
      ctClass.addMethod(CtNewMethod.make("public int priority() {return 200;}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("public int priority() {return 0;}", ctClass));
    }

    // The implementation lookup comes first. A reloaded implementation has its method descriptors
    // rebuilt from its interface's methods with the stored suffix, and then all policies are
    // redeployed. Otherwise, if the class is a business interface or one of its parents, method
    // infos and default transaction attributes are recomputed. Any other class is ignored, and
    // failures are logged.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  String suffix = (String) " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + ".get(klass);" +
        "  if (suffix != null) {" +
        "    try {" +
        "      if (log.isEnabled())" +
        "        log.log(\"Weblogic-EJB: Reinitializing EJB class '\" + klass.getName() + \"'\");" +
        "      Class businessInterface = (Class) " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".get(klass);" +
        "      setMethodDescriptors(null, klass, businessInterface.getMethods(), suffix);" +
        "      runtimeHelper.deployAllPolicies();" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.echoPrefix(\"Could not reinitialize EJB class '\" + klass.getName() + \"':\");" +
        "      log.errorEcho(t);" +
        "    }" +
        "  }" +
        "  else if (" + FIELD_INTERFACES + ".contains(klass)) {" +
        "    try {" +
        "      if (log.isEnabled())" +
        "        log.log(\"Weblogic-EJB: Refreshing methods info for '\" + klass.getName() + \"'\");" +
        "      initializeMethodInfos();" +
        "      assignDefaultTXAttributesIfNecessary();" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.echoPrefix(\"Could not refresh methods info for '\" + klass.getName() + \"':\");" +
        "      log.errorEcho(t);" +
        "    }" +
        "  }" +
        "}",
       ctClass));

    // beforeCheck maps an implementation class name to its business interface and asks the
    // reloader to check and reload that interface and all its parents. This happens before the
    // named class itself is checked. Unknown names do nothing.
    ctClass.addMethod(CtNewMethod.make(
        "public void beforeCheck(ClassLoader cl, String className) {" +
        "  Class iface = (Class) " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".get(className);" +
        "  if (iface != null) {" +
        "    Collection ifaces = " + ReloaderUtil.class.getName() + ".withParentInterfaces(iface);" +
        "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
        "      Class i = (Class) it.next();" +
        "      ReloaderFactory.getInstance().checkAndReload(i);" +
        "    }" +
        "  }" +
        "}", ctClass));

  }

}
