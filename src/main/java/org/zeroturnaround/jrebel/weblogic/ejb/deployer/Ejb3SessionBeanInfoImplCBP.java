/*
 * Patches the EJB 3 session bean info class so it reacts to class reload events and can rebuild
 * its method descriptors and local business interfaces. After prepare, the business interfaces and
 * their implementation classes are recorded in three added fields. onClassEvent uses these fields
 * in one of three ways: it refreshes an implementation's descriptors, refreshes method infos for
 * an interface, or, for any other class, sets jrDirty and defers to the superclass.
 * jrCallConstructor and jrReinitializeSBI act on jrDirty later, and only jrReinitializeSBI clears
 * it. jrReinitialize separately adds local interfaces newly listed in the descriptor, recompiles,
 * and binds them in a naming context.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.weblogic.JrReconstruct;
import org.zeroturnaround.jrebel.weblogic.RuntimeHelperUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicPlugin;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.JrEJBCompiler;

public class Ejb3SessionBeanInfoImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * These field names are spliced into the source strings below, so the declarations and their
   * uses stay in step.
   */
  private static final String FIELD_INTERFACES = "__interfaces";
  private static final String FIELD_IMPL_CLASS_TO_SUFFIX_MAP = "__suffixes";
  private static final String FIELD_IMPL_CLASS_TO_INTERFACE_MAP = "__businessInterfaces";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.ejb.container.internal");
    cp.importPackage("weblogic.ejb.container.deployer");
    cp.importPackage("weblogic.j2ee.descriptor");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-" + ctClass.getSimpleName() + "\");", ctClass));
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // An empty onClassEvent on the superclass gives the super.onClassEvent call in the added
    // override something to compile against.
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {}", ctClass.getSuperclass()));

    // Holds the business interfaces plus their parent interfaces. It is replaced after prepare and
    // checked by onClassEvent.
    ctClass.addField(CtField.make("private final Set " + FIELD_INTERFACES + " = new HashSet();", ctClass));
    // Both maps are keyed by implementation class and are weak, so an entry does not by itself
    // keep a class reachable. One map holds the suffix "Remote" or "Local"; the other holds the
    // business interface the class was registered for.
    ctClass.addField(CtField.make("private final Map " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private final Map " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + " = new WeakHashMap();", ctClass));

    // Runs after prepare's own body, once the interface sets and implementation maps are filled.
    // The interface field is replaced wholesale, while the two maps gain entries. If one
    // implementation class appears in both loops, its local entry overwrites the remote one. Any
    // throwable is logged and swallowed, so prepare itself still completes.
    ctClass.getDeclaredMethod("prepare").insertAfter(
            "{" +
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
                    "      " + WeblogicUtil.class.getName() + ".monitorDependencyEvents(impl);" +
                    "      jrLogger.info(\"Registering remote EJB '{}' and '{}'\", iface.getName(), impl.getName());" +
                    "    }" +
                    "    it = this.businessLocalInterfaces.iterator();" +
                    "    while (it.hasNext()) {" +
                    "      Class iface = (Class) it.next();" +
                    "      Class impl = (Class) this.localBusinessImplClassMap.get(iface);" +
                    "      " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + ".put(impl, \"Local\");" +
                    "      " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".put(impl, iface);" +
                    "      " + WeblogicUtil.class.getName() + ".monitorDependencyEvents(impl);" +
                    "      jrLogger.info(\"Registering local EJB '{}' and '{}'\", iface.getName(), impl.getName());" +
                    "      jrLogger.trace(\"Stacktrace\", new Exception());" +
                    "    }" +
                    "  }" +
                    "  catch (Throwable t) {" +
                    "    jrLogger.errorEcho(t);" +
                    "  }" +
                    "}"
    );

    ctClass.addMethod(CtNewMethod.make("public int priority() {return 200;}", ctClass));
    // Set by class events that match no recorded implementation or interface. Read by
    // jrCallConstructor and jrReinitializeSBI, and cleared only by the latter.
    ctClass.addField(CtField.make("private boolean jrDirty = false;", ctClass));
    // Branches are checked in order. A recorded implementation class gets its descriptors rebuilt
    // from its business interface's methods, using the stored suffix, and its policies redeployed.
    // A recorded interface refreshes method infos and default transaction attributes. Anything
    // else marks the bean dirty and goes to the superclass. Failures in the first two branches are
    // logged, not rethrown.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
            "  String suffix = (String) " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + ".get(klass);" +
            "  if (suffix != null) {" +
            "    try {" +
            "      jrLogger.info(\"Weblogic-EJB: Reinitializing EJB class '{}'\", klass.getName());" +
            "      Class businessInterface = (Class) " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".get(klass);" +
            "      setMethodDescriptors(null, klass, businessInterface.getMethods(), suffix);" +
            "      " + RuntimeHelperUtil.class.getName() + ".deployAllPolicies(this, getEJBName());" +
            "    }" +
            "    catch (Throwable t) {" +
            "      jrLogger.errorEcho(\"Could not reinitialize EJB class '\" + klass.getName() + \"':\", t);" +
            "    }" +
            "  }" +
            "  else if (" + FIELD_INTERFACES + ".contains(klass)) {" +
            "    try {" +
            "      jrLogger.info(\"Refreshing methods info for '{}'\", klass.getName());" +
            "      initializeMethodInfos();" +
            "      assignDefaultTXAttributesIfNecessary();" +
            "    }" +
            "    catch (Throwable t) {" +
            "      jrLogger.errorEcho(\"Could not refresh methods info for '\" + klass.getName() + \"':\", t);" +
            "    }" +
            "  } else {"+
            "    jrDirty = true;"+
            "    super.onClassEvent($1, $2);"+
            "  }" +
            "}", ctClass));

    ctClass.addInterface(cp.get(JrReconstruct.class.getName()));
    // Rebuilds method and remove-method infos while dirty, but leaves jrDirty set so that
    // jrReinitializeSBI still does its work.
    ctClass.addMethod(CtNewMethod.make("public void jrCallConstructor() {" +
            "  if (jrDirty) {" +
            "    initializeMethodInfos();" +
            "    initializeRemoveMethodInfos();" +
            "  }" +
            "}", ctClass));
    // The NamingConvention constructor is chosen when this class is processed: the BeanInfo form
    // if it is declared, otherwise bean class name plus EJB name. While dirty, each local business
    // interface has its implementation class loaded by its conventional name, mapped, and given
    // fresh descriptors. A failure for one interface is logged and the loop continues. The method
    // returns true and clears the flag, or false if nothing was dirty.
    ctClass.addMethod(CtNewMethod.make("public boolean jrReinitializeSBI() {" +
            "  if (jrDirty) {" +
            "    NamingConvention namingConvention = new NamingConvention("+
            (JavassistUtil.hasDeclaredConstructor(cp, "weblogic.ejb.container.deployer.NamingConvention", new String[]{"weblogic.ejb.container.interfaces.BeanInfo"})
             ? "this"
             : "getBeanClassName(), getEJBName()")+");"+
            "    for (Iterator it = this.businessLocalInterfaces.iterator(); it.hasNext();) {" +
            "      Class localIface = (Class)it.next();" +
            "      try {" +
            "        Class impl = loadClass(namingConvention.getLocalBusinessImplClassName(localIface));" +
            "        this.localBusinessImplClassMap.put(localIface, impl);" +
            "        setMethodDescriptors(null, impl, localIface.getMethods(), \"Local\");" +
            "      } catch (Exception e) {" +
            "        jrLogger.error(\"Unable to load class \" + namingConvention.getLocalBusinessImplClassName(localIface), e);" +
            "      }" +
            "    }" +
            "    assignDefaultTXAttributesIfNecessary();" +
            "    " + RuntimeHelperUtil.class.getName() + ".deployAllPolicies(this, getEJBName());" +
            "    jrDirty = false;" +
            "    return true;" +
            "  }" +
            "  return false;" +
            "}", ctClass));


    // Finds local interface names in the deployment descriptor that the bean does not yet hold.
    // For example, if the descriptor lists A and B and getBusinessLocals holds A, only B is
    // handled; an empty remainder returns false with no recompile. New interfaces are loaded and
    // given method infos, and the bean is recompiled and given default transaction attributes.
    // Only after that is each implementation class loaded, mapped and given descriptors, the local
    // home prepared, and the interface bound in the context under its name. Exceptions propagate
    // to the caller.
    ctClass.addMethod(CtNewMethod.make(
            "public boolean jrReinitialize(javax.naming.Context context," + JrEJBCompiler.class.getName() + " compiler) {" +
                    "  Logger log = LoggerFactory.getLogger(\"" + WeblogicPlugin.PRODUCT_PREFIX + "\");" +
                    "  NamingConvention namingConvention = new NamingConvention("+
                    (JavassistUtil.hasDeclaredConstructor(cp, "weblogic.ejb.container.deployer.NamingConvention", new String[]{"weblogic.ejb.container.interfaces.BeanInfo"})
                     ? "this"
                     : "getBeanClassName(), getEJBName()")+");" +
                    "  Set newIntfsNames = new HashSet(Arrays.asList(((SessionBeanBean)this.m_desc.getBean()).getBusinessLocals()));" +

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
                    "      this.businessLocalInterfaces.add(localIface);" +
                    "      checkClassLoaders(this.m_desc, localIface);" +
                    "      createMethodInfoImpls(Arrays.asList((Object[])localIface.getMethods()), \"Local\", this.localMethods);" +
                    "    } " +
                    "    log.info(\"Recompiling: {}\", this);" +
                    "    compiler.jrRecompile(Collections.singletonList(this)); " +
                    "    assignDefaultTXAttributesIfNecessary();" +
                    "    for (Iterator iter = newIntfsNames.iterator(); iter.hasNext(); ) {" +
                    "      String name = (String) iter.next();" +
                    "      Class localIface = loadClass(name);" +
                    "      Class lbi = loadClass(namingConvention.getLocalBusinessImplClassName(localIface));" +
                    "      this.localBusinessImplClassMap.put(localIface, lbi);" +
                    "      setMethodDescriptors(null, lbi, localIface.getMethods(), \"Local\");" +
                    "      ((weblogic.ejb.container.interfaces.Ejb3SessionHome)getLocalHome()).prepare();" +
                    "      context.bind(name, ((weblogic.ejb.container.interfaces.Ejb3SessionHome)getLocalHome()).getBindableImpl(localIface));" +
                    "    }" +
                    "    return true;" +
                    "  } else {" +
                    "    return false;" +
                    "  }" +
                    "}", ctClass));
    ctClass.addInterface(cp.get(JrEjb3SessionBeanInfoImpl.class.getName()));
    // An empty onClassEvent2 is added alongside the JrEjb3SessionBeanInfoImpl interface.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent2(int eventType, Class klass) {}", ctClass));
  }
}
