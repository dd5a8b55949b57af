/*
 * Rewrites the EJB module class so it can rescan and reinitialize its EJBs when their classes
 * change, adding fields, lifecycle hooks and methods compiled from Java source strings. The
 * prepare method is patched to build directory watchers over the virtual jar's root files and to
 * register the module with WeblogicReloader, and unprepare unregisters it. jrInitEJBModule ties
 * the added methods together: it gets the descriptor, lets updateChangedClasses narrow the jar to
 * the changed paths, reinitializes the descriptor, and then reinitializes the web-service listener
 * and any dependent modules.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weblogic.utils.FilteredRebelPaths;
import org.zeroturnaround.jrebel.weblogic.wsee.JrWSEEModule;
import org.zeroturnaround.jrebel.weblogic.wsee.JrWsEJBDeployListener;

public class EJBModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * These imports let the source strings below use short type names, so they must run before any
   * CtField.make or CtNewMethod.make call.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("weblogic.ejb.container.dd.xml");
    cp.importPackage("weblogic.ejb.container.metadata");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.utils.jars");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.watcher");
    cp.importPackage(EjbModuleHelper.class.getName());
    cp.importPackage(FilteredRebelPaths.class.getName());
    cp.importPackage(JrEJBDeployer.class.getName());
    cp.importPackage(JrWsEJBDeployListener.class.getName());
    cp.importPackage(JrWSEEModule.class.getName());
    cp.importPackage(JrEjbDescriptorBean.class.getName());

    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"WebLogic\");", ctClass));
    // Volatile so that the array written in prepare is seen by later readers in
    // updateChangedClasses. It stays null unless prepare created a JrEJBDeployer over a
    // JrVirtualJarFile.
    ctClass.addField(CtField.make("private volatile DirWatcher[] dirwatchers;", ctClass));
    // Filled by addJrDependencyEJB. Because it is a list, adding a module twice makes it
    // reinitialized twice.
    ctClass.addField(CtField.make("private final List jrDependencies = new ArrayList();", ctClass));

    // When rebel.debug.ejb-jar is set, each leaf constructor logs its first argument and a stack
    // trace of its caller.
    boolean isDebug = ConfigurationFactory.getInstance().getBoolean("rebel.debug.ejb-jar");
    if (isDebug) {
      CBPs.process(cp, ctClass).insertAfterLeafCtors(
              "LoggerFactory.getLogger(\"WebLogic-EJB\").info(\"new EJBModule called with value: {}\", $1);" +
              "LoggerFactory.getLogger(\"WebLogic-EJB\").info(\"new EJBModule called with from: {}\", new Throwable());");
    }
    CtMethod ctPrepare = ctClass.getDeclaredMethod("prepare");
    // Only object creations in prepare whose class name ends in EJBDeployer are rewritten. The
    // object is still built, and watchers are created only when it is a JrEJBDeployer and jf is a
    // JrVirtualJarFile.
    ctPrepare.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith("EJBDeployer")) {
          e.replace("$_ = $proceed($$);" +
                  "if ($_ instanceof JrEJBDeployer) {" +
                  "  if (jf instanceof JrVirtualJarFile) {" +
                  "    dirwatchers = EjbModuleHelper.createDirWatchers(jf.getRootFiles());" +
                  "  }" +
                  "}");
        }
      }
    });

    // This is added after the instrument pass, so registration runs at the end of the rewritten
    // prepare body. Unregistration runs first in unprepare.
    ctClass.getDeclaredMethod("prepare").insertAfter("WeblogicReloader.registerModule(this);");
    ctClass.getDeclaredMethod("unprepare").insertBefore("WeblogicReloader.removeModule(this);");

    // If the dependencies are not found, processing stops here. The fields and the register hooks
    // remain, but the interface and the reload methods are not added.
    try {
      BaseEJBModuleHelper.prepareDependencies(cp);
    } catch (NotFoundException e) {
      return;
    }

    ctClass.addInterface(cp.get(JrEJBModule.class.getName()));

    try {
      ctClass.getDeclaredMethod("getEJBDescriptor");
    } catch (NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make("protected EjbDescriptorBean getEJBDescriptor() {" +
              "  return ejbDescriptor;" +
              "}", ctClass));
    }

    // Collects the union of every watcher's added or changed paths. It reads dirwatchers without a
    // null check, so callers must guard it, as updateChangedClasses does.
    ctClass.addMethod(CtNewMethod.make("private Set getChangedClasses() {" +
            "  Set result = new HashSet();" +
            "  for (int i = 0; i < dirwatchers.length; i++) {" +
            "    result.addAll(dirwatchers[i].getAddedOrChangedPaths());" +
            "  }" +
            "  return result;" +
            "}", ctClass));

    // Returns false when the descriptor or jar is null, or when the watchers report nothing
    // changed; otherwise it returns true. A virtual jar with watchers gets a ClassEntryFilter over
    // the changed paths, so the rescan sees only those. Any other jar type is only logged and is
    // treated as changed. The stopwatch stops in finally on every path.
    ctClass.addMethod(CtMethod.make("private boolean updateChangedClasses(EjbDescriptorBean ejbDescriptor) {" +
            "  StopWatch sw = jrLog.createStopWatch(\"EJBModule#updateChangedClasses\");" +
            "  try {" +
            "    if (ejbDescriptor == null || jf == null)" +
            "      return false;" +
            "    if (jf instanceof JrVirtualJarFile && dirwatchers != null) {" +
            "      Set changed = getChangedClasses();" +
            "      if (changed.isEmpty()) {" +
            "        return false;" +
            "      }" +
            "      jrLog.info(\"EJBModule - changed classes: \" + changed);" +
            "      ((JrVirtualJarFile) jf).jrSetFilter(new ClassEntryFilter(changed));" +
            "    }" +
            "    else {" +
            "      jrLog.info(\"jf.getClass(): \" + jf.getClass().getName());" +
            "    }" +
            "    return true;" +
            "  } finally {" +
            "    sw.stop();" +
            "  }" +
            "}", ctClass));


    // This string is built once, at processing time. The listener call is included only when the
    // class declares wsEJBDeployListener, and the dependency loop is always appended.
    String reinitDependencies = "";
    if (JavassistUtil.hasDeclaredField(ctClass, "wsEJBDeployListener"))
      reinitDependencies += "if (wsEJBDeployListener != null) {" +
              "  ((JrWsEJBDeployListener)wsEJBDeployListener).jrReinitializeListener();" +
              "}";
    reinitDependencies += "for (Iterator it = jrDependencies.iterator(); it.hasNext(); ) {" +
            "  ((JrWSEEModule) it.next()).jrReinitializeWSEE();" +
            "}";

    // Acts only when updateChangedClasses reports a change. Dependents are reinitialized whatever
    // jrReinitialize returns, and its result becomes the method's result.
    ctClass.addMethod(CtNewMethod.make("public boolean jrInitEJBModule() {" +
            "  EjbDescriptorBean ejbDescriptor = getEJBDescriptor();" +
            "  if (updateChangedClasses(ejbDescriptor)) {" +
            "    if (ejbDescriptor instanceof JrEjbDescriptorBean && jf instanceof JrVirtualJarFile) {" +
            "      ((JrEjbDescriptorBean) ejbDescriptor).jrBeforeEjbRescan((JrVirtualJarFile) jf);" +
            "    }" +
            "    boolean result = EjbDescriptorReaderImpl.jrReinitialize(ejbDescriptor, jf, classLoader);" +
            reinitDependencies +
            "    return result;" +
            "  }" +
            "  return false;" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void addJrDependencyEJB(JrWSEEModule module) {" +
            "  LoggerFactory.getLogger(\"WebLogic\").info(\"Add module re-init depenecy {} for {}\", MiscUtil.identityToString(module), MiscUtil.identityToString(this));" +
            "  jrDependencies.add(module);" +
            "}", ctClass));

    // The cast fails if ejbDeployer holds a deployer of another type.
    ctClass.addMethod(CtNewMethod.make("public org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEJBDeployer getJrDeployer() {" +
            "  return (org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEJBDeployer)ejbDeployer;" +
            "}", ctClass));
  }

  /**
   * Keys the processing cache on both EjbDescriptorReaderImpl class names, matching the two
   * packages imported above.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, "weblogic.ejb.container.dd.xml.EjbDescriptorReaderImpl", "weblogic.ejb.container.metadata.EjbDescriptorReaderImpl");
  }
}
