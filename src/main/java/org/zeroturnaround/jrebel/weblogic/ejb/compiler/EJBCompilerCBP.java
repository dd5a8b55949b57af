/*
 * Instruments the WebLogic EJB compiler so that, after setupEJB, it maps each watched class to the
 * bean infos that use it. A watched class is one of a bean's interfaces or their parents, or the
 * bean class itself for a no-interface view. The class then implements JrEJBCompiler:
 * jrClassChanged looks up a changed class, filters its beans through a per-bean-class time
 * throttle and hands the rest to jrRecompile, which reruns doCompile and doRmic. doCompile also
 * gets the rebel classpath, and it skips the compliance checker while the deployer monitor is
 * active.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBDeployerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrSessionBeanInfoImpl;

/**
 * Makes the EJB compiler remember the deployed beans by their interfaces
 * (or bean class for no-interface views) and recompile them when one of
 * those classes changes.
 */
@SuppressWarnings({ "unused", "unchecked" })
public class EJBCompilerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  // Read once when this class loads and pasted as a literal into __shouldRecompile; it is compared
  // with differences of System.currentTimeMillis, so it counts milliseconds.
  private static final int CHECK_RELOAD_PERIOD =
    ConfigurationFactory.getInstance().getCheckInterval();

  @Override
  public void process(
    ClassPool cp, ClassLoader cl, CtClass ctClass
  ) throws Exception {
    // These imports let the generated snippets below use short names such as Map, Logger,
    // MonitorUtil and BeanInfo.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.ejb.container.interfaces");
    ctClass.addField(CtField.make(
      "private static final Logger jrLogger = LoggerFactory.getLogger(\"WebLogic\");",
      ctClass
    ));
    // Maps each watched Class to a list of BeanInfo; it is filled after setupEJB and read by
    // jrClassChanged and jrIsBeansParentClass.
    ctClass.addField(CtField.make(
      "private final Map __beanInfos = new WeakHashMap();",
      ctClass
    ));
    // Maps a bean class to the Long time of its last accepted recompile.
    ctClass.addField(CtField.make(
      "private final Map __lastCompiled = new WeakHashMap();",
      ctClass
    ));
    // Order matters: Javassist compiles each snippet against the members added so far, so the
    // fields come first and each helper precedes its callers.
    registerEJBs(cp, ctClass);
    WeblogicEjbClasspathUtil.processClasspath(ctClass.getDeclaredMethod("doCompile"));
    implementClassEventListener(cp, ctClass);
    disableComplianceChecker(ctClass);
  }

  /**
   * Skips the compliance checker while a recompilation is in progress.
   */
  private void disableComplianceChecker(
    CtClass ctClass
  ) throws NotFoundException, CannotCompileException {
    // Reads of runComplianceChecker keep their real value, except that true becomes false while
    // the deployer's monitor is active.
    ctClass.getDeclaredMethod("doCompile").instrument(new ExprEditor() { 
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader() && f.getFieldName().equals("runComplianceChecker")) {
          f.replace("$_ = $proceed($$);" + 
            "if ($_ && MonitorUtil.isActive(\"" + EJBDeployerCBP.MONITOR_NAME + "\")) { " + 
            " $_ = false;" + 
          "}");
        }
      }
    });
  }

  private void registerEJBs(
    ClassPool cp, CtClass ctClass
  ) throws CannotCompileException, NotFoundException {
    // Keeps null results from the interface getters out of the set built after setupEJB.
    ctClass.addMethod(CtNewMethod.make(
      "private void __addNotNull(Collection collection, Object element) {" +
      "  if (element != null)" +
      "    collection.add(element);" +
      "}", ctClass
    ));
    // Each bean info's interfaces are widened with their parent interfaces, and the info is
    // appended to the list of each one. With no interfaces, a no-interface session bean is keyed
    // by its bean class, and any other bean is only logged. Lists are not deduplicated, so another
    // setupEJB run appends the infos again. Any Throwable is logged, not thrown.
    ctClass.getDeclaredMethod("setupEJB").insertAfter(
      "{" + 
      "  try {" + 
      "    Collection infos = this.activeDeploymentInfo.getBeanInfos();" + 
      "    Iterator it = infos.iterator();" + 
      "    while (it.hasNext()) {" + 
      "      BeanInfo info = (BeanInfo) it.next();" + 
      "      Set ifaces = new HashSet();" + 
      "      if (info instanceof ClientDrivenBeanInfo) {" + 
      "        ClientDrivenBeanInfo cdbi = (ClientDrivenBeanInfo) info;" + 
      "        __addNotNull(ifaces, cdbi.getRemoteInterfaceClass());" + 
      "        __addNotNull(ifaces, cdbi.getHomeInterfaceClass());" +
      "        __addNotNull(ifaces, cdbi.getLocalInterfaceClass());" +
      "        __addNotNull(ifaces, cdbi.getLocalHomeInterfaceClass());" +
      "      }" +
      "      if (info instanceof " + JrSessionBeanInfoImpl.class.getName() + ") {" + 
      "        " + JrSessionBeanInfoImpl.class.getName() + " bi = (" + 
        JrSessionBeanInfoImpl.class.getName() + ") info;" +
      "        ifaces.addAll(bi.getBusinessLocals());" + 
      "        ifaces.addAll(bi.getBusinessRemotes());" +
      "      }" + 
      "      ifaces = " + ReloaderUtil.class.getName() + ".withParentInterfaces(ifaces);" + 
      "      if (!ifaces.isEmpty()) {" + 
      "        Iterator ifaceIt = ifaces.iterator();" + 
      "        while (ifaceIt.hasNext()) {" + 
      "          Class iface = (Class) ifaceIt.next();" + 
      "          Collection ifaceInfos = (Collection) __beanInfos.get(iface);" + 
      "          if (ifaceInfos == null) {" + 
      "            ifaceInfos = new ArrayList();" + 
      "            __beanInfos.put(iface, ifaceInfos);" + 
      "          }" + 
      "          ifaceInfos.add(info);" + 
      "        }" + 
      "        jrLogger.info(\"Watching EJB '{}' for changes with interfaces: {}\", info.getEJBName(), ifaces);" + 
      "      }" + 
      "      else if (info instanceof SessionBeanInfo && ((SessionBeanInfo)info).hasNoIntfView()) {" + 
      "        Collection ifaceInfos = (Collection) __beanInfos.get(info.getBeanClass());" + 
      "        if (ifaceInfos == null) {" + 
      "          ifaceInfos = new ArrayList();" + 
      "          __beanInfos.put(info.getBeanClass(), ifaceInfos);" + 
      "        }" + 
      "        ifaceInfos.add(info);" + 
      "        jrLogger.info(\"Watching interfaceless EJB '\" + info.getEJBName() + \"' for changes\");" + 
      "      }" + 
      "      else {" + 
      "        jrLogger.info(\"Skipped EJB '{}'\", info.getEJBName());" + 
      "      }" + 
      "    }" + 
      "  }" + 
      "  catch (Throwable t) {" + 
      "    jrLogger.error(t);" + 
      "  }" + 
      "}"
    );
  }

  private void implementClassEventListener(
    ClassPool cp, CtClass ctClass
  ) throws CannotCompileException, NotFoundException {
    // With a 2000 ms interval and a last stamp at 10000, a change at 11500 gives 1500 < 2000 and
    // returns false, while one at 12500 passes and stores 12500. The stamp is stored before the
    // entity check, so container-managed entity beans are stamped yet rejected. A second info with
    // the same bean class in one jrClassChanged call is refused because it sees the fresh stamp.
    ctClass.addMethod(CtNewMethod.make(
      "private boolean __shouldRecompile(BeanInfo info) {" +
      "  Class beanClass = info.getBeanClass();" +
      "  Long last = (Long) __lastCompiled.get(beanClass);" +
      // at most one recompilation per bean class within the check interval
      "  if (last != null && System.currentTimeMillis() - last.longValue() < " + CHECK_RELOAD_PERIOD + ")" +
      "    return false;" +
      "  Long time = new Long(System.currentTimeMillis());" +
      "  __lastCompiled.put(beanClass, time);" +
      // don't recompile container-managed entity beans
      "  if (info instanceof EntityBeanInfo && !((EntityBeanInfo)info).getIsBeanManagedPersistence())" + 
       "   return false; " +
      "  return true;" +
      "}" 
    , ctClass));
    // Failures in doCompile or doRmic are logged, not thrown, and the finally block resets the JDT
    // compiler cache for the context class loader either way.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrRecompile(Collection infos) {" +
      "  try {" + 
      "    Iterator it = infos.iterator();" + 
      "    while (it.hasNext()) {" + 
      "      BeanInfo info = (BeanInfo) it.next();" + 
      "      jrLogger.info(\"Recompiling EJB '{}'\", info.getEJBName());" + 
      "    }" + 
      "    doCompile(infos);" + 
      "    doRmic(infos);" + 
      "  }" + 
      "  catch (Throwable t) {" + 
      "    jrLogger.error(\"EJB recompilation failed:\", t);" + 
      "  }" + 
      "  finally {" + 
         "weblogic.utils.compiler.jdt.JDTJavaCompilerFactory.getInstance().resetCache(Thread.currentThread().getContextClassLoader());" + 
      "  }" + 
      "}"
    , ctClass));
    // Added once jrRecompile exists; the two remaining methods it declares follow.
    ctClass.addInterface(cp.get(JrEJBCompiler.class.getName()));
    // Counts the bean infos registered under exactly this class, or returns 0 when the class is
    // not watched.
    ctClass.addMethod(CtNewMethod.make(
      "public int jrIsBeansParentClass(Class klass) {" + 
      "  Collection infos = (Collection) __beanInfos.get(klass);" + 
      "  return infos != null ? infos.size() : 0;" +
      "}",
      ctClass
    ));
    // jrRecompile runs once with all infos that pass __shouldRecompile, or not at all when none
    // pass or the class is not a key.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrClassChanged(Class klass) {" +
      "  jrLogger.info(\"checking {}\", klass);" + 
      "  Collection infos = (Collection) __beanInfos.get(klass);" + 
      "  if (infos != null) {" + 
      "    jrLogger.info(\"found something\");" + 
      "    Collection recompile = new ArrayList();" + 
      "    Iterator it = infos.iterator();" + 
      "    while (it.hasNext()) {" + 
      "      BeanInfo info = (BeanInfo) it.next();" + 
      "      if (__shouldRecompile(info))" + 
      "        recompile.add(info);" + 
      "    }" + 
      "    jrLogger.info(\"recompile: {}\", recompile);" + 
      "    if (recompile.size() > 0)" + 
      "      jrRecompile(recompile);" + 
      "  }" + 
      "}",
      ctClass
    ));
  }

}
