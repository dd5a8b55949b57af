/*
 * Applies the same reload support to a session bean info class whose fields are named
 * busRemoteIntfs, busLocalIntfs, busRemoteImpls and busLocalImpls. For each implementation it
 * stores a ClientViewDescriptor instead of a suffix string. A class without a prepare method is
 * left unchanged. Otherwise no-op onClassEvent and beforeCheck methods are added to the
 * superclass, and the versions added here do their own work and then call super, so the
 * superclass's methods run too. Shared state is the four added fields, which prepare fills and the
 * listener methods read.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

public class SessionBeanInfoImpCBP extends JavassistClassBytecodeProcessor {

  /**
   * The descriptor map keeps the field name "__suffixes" even though it holds ClientViewDescriptor
   * objects; only the Java constant name differs.
   */
  private static final String FIELD_INTERFACES = "__interfaces";
  private static final String FIELD_IMPL_CLASS_TO_DESC_MAP = "__suffixes";
  private static final String FIELD_IMPL_CLASS_TO_INTERFACE_MAP = "__businessInterfaces";
  private static final String FIELD_IMPL_NAME_TO_INTERFACE_MAP = "__businessInterfaceNames";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    // This import lets the injected source name ClientViewDescriptor without its package.
    cp.importPackage("weblogic.ejb.container.internal");

    // The method is checked before anything is changed, so a class without prepare is left
    // untouched rather than partly patched; the lookup result itself is discarded.
    try {
      ctClass.getDeclaredMethod("prepare");
    }
    catch (NotFoundException e) {
      // Nothing to patch without a 'prepare' method
      return;
    }

    // The generated onClassEvent calls super.onClassEvent, so the superclass needs one
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {}", ctClass.getSuperclass()));

    // These interfaces let the injected prepare code register this with addReloadCheckListener.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(ReloadCheckListener.class.getName()));

    // The maps keyed by implementation class are WeakHashMaps. The name map is keyed by String
    // because beforeCheck gets only a class name.
    ctClass.addField(CtField.make("private Set " + FIELD_INTERFACES + " = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_CLASS_TO_DESC_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + " = new HashMap();", ctClass));

    // The appended code runs after prepare has filled the bus* fields. Each implementation maps to
    // a descriptor built from its interface, a "Remote" or "Local" view name, the two boolean
    // flags given here and this bean info; it also maps to its interface by class and by name.
    // Local entries are written second and replace remote ones for the same implementation. Errors
    // are logged, not thrown.
    ctClass.getDeclaredMethod("prepare").insertAfter(
        "{" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  try {" +
        "    Set interfaces = new HashSet();" +
        "    interfaces.addAll(this.busRemoteIntfs);" +
        "    interfaces.addAll(this.busLocalIntfs);" +
        "    interfaces = " + ReloaderUtil.class.getName() + ".withParentInterfaces(interfaces);" +
        "    " + FIELD_INTERFACES + " = interfaces;" +
        "    Iterator it = this.busRemoteIntfs.iterator();" +
        "    while (it.hasNext()) {" +
        "      Class iface = (Class) it.next();" +
        "      Class impl = (Class) this.busRemoteImpls.get(iface);" +
        "      " + FIELD_IMPL_CLASS_TO_DESC_MAP + ".put(impl, new ClientViewDescriptor(iface, \"Remote\", false, true, this));" +
        "      " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".put(impl, iface);" +
        "      " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".put(impl.getName(), iface);" +
        "      ReloaderFactory.getInstance().addReloadCheckListener(impl, this);" +
        "      if (log.isEnabled())" +
        "        log.log(\"Weblogic-EJB: Ejb3SessionBeanInfoImpl: Registering remote EJB '\" + iface.getName() + \"' and '\" + impl.getName() + \"'\");" +
        "    }" +
        "    it = this.busLocalIntfs.iterator();" +
        "    while (it.hasNext()) {" +
        "      Class iface = (Class) it.next();" +
        "      Class impl = (Class) this.busLocalImpls.get(iface);" +
        "      " + FIELD_IMPL_CLASS_TO_DESC_MAP + ".put(impl, new ClientViewDescriptor(iface, \"Local\", true, true, this));" +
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

    // The priority is fixed at PRIORITY_DEFAULT plus 200, with no experimental switch.
    ctClass.addMethod(CtNewMethod.make("public int priority() {return PRIORITY_DEFAULT + 200;}", ctClass));

    // A reloaded implementation gets its method descriptors rebuilt with its stored
    // ClientViewDescriptor, and then policies are redeployed. A reloaded business interface or
    // parent interface triggers recomputation of method infos and default transaction attributes.
    // In every case, including after a logged failure, the call is passed on to
    // super.onClassEvent.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  ClientViewDescriptor viewDesc = (ClientViewDescriptor) " + FIELD_IMPL_CLASS_TO_DESC_MAP + ".get(klass);" +
        "  if (viewDesc != null) {" +
        "    try {" +
        "      if (log.isEnabled())" +
        "        log.log(\"Weblogic-EJB: Reinitializing EJB class '\" + klass.getName() + \"'\");" +
        "      Class businessInterface = (Class) " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".get(klass);" +
        "      setMethodDescriptors(null, klass, businessInterface.getMethods(), viewDesc);" +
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
        "  super.onClassEvent(eventType, klass);" +
        "}",
       ctClass));

    // This no-op stub gives super.beforeCheck in the method below a target to compile against,
    // just as the onClassEvent stub does.
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void beforeCheck(ClassLoader cl, String className) {}", ctClass.getSuperclass()));
    // Before the named implementation is checked, its business interface and all parent interfaces
    // are checked and reloaded; the call then continues to the superclass's beforeCheck for every
    // name.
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
        "  super.beforeCheck(cl, className);" +
        "}", ctClass));

  }

}
