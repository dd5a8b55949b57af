/*
 * Rewrites a WebLogic EJB deployment-info class at load time with Javassist so that its
 * descriptor-derived data can be rebuilt in place. It adds a logger field, the JrDeploymentInfo
 * interface and generated methods, chief among them jrReinitializeInfo, which snapshots the
 * descriptor, reruns the class's initialize steps and returns true when the descriptor differs
 * from the snapshot. Checks on existing method signatures and fields pick the argument lists, so
 * one processor covers several server layouts. It also rewrites initializeBeanInfos so that, while
 * a redeploy is active, beans that already have a bean-info entry are skipped.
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
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

public class MBeanDeploymentInfoImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weblogic-EjbDescriptorReader");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as Logger, Iterator,
    // Descriptor, DescriptorBean, MiscUtil and JrReconstruct, so they must run before any
    // CtField.make or CtNewMethod.make compiles those strings.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.descriptor");
    cp.importPackage("weblogic.ejb.container.deployer");
    cp.importPackage("weblogic.ejb.container.interfaces");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");

    // Generated code gets its own static logger because the processor's log field belongs to this
    // class, not to the rewritten one.
    ctClass.addField(CtField.make(
            "private static final Logger jrLog = LoggerFactory.getLogger(\"Weblogic-EjbDescriptorReader\");"
            , ctClass));

    ctClass.addInterface(cp.get(JrDeploymentInfo.class.getName()));

    CtMethod m = ctClass.getDeclaredMethod("initializeRoles");
    // A no-argument initializeRoles marks the layout where the initialize methods take no
    // parameters; otherwise each takes the descriptor. For example, initializeRoles() gives
    // isWl12c true and empty initArgs, while initializeRoles(x) gives initArgs
    // "this.ejbDescriptor".
    boolean isWl12c = m.getParameterTypes().length == 0;
    String initArgs = isWl12c ? "" : "this.ejbDescriptor";

    CtMethod initTransMethod = ctClass.getDeclaredMethod("initializeTransactionAttribute");
    // When initializeTransactionAttribute takes a single parameter whose type ends in
    // ApplicationContextInternal, no field holds that value for a later call. The argument is
    // therefore stored in __appCtx on every original call and replayed by
    // jrInitializeTransactionAttribute. The wrapper depends on the original having run at least
    // once, and before that it passes null.
    if (initTransMethod.getParameterTypes().length == 1 && initTransMethod.getParameterTypes()[0].getName().endsWith("ApplicationContextInternal")) {
      // volatile makes a context stored by one thread visible to a later reinitialization on
      // another thread.
      ctClass.addField(CtField.make("private volatile " + initTransMethod.getParameterTypes()[0].getName() + " __appCtx;", ctClass));
      initTransMethod.insertBefore("__appCtx = $1;");
      ctClass.addMethod(CtNewMethod.make("public void jrInitializeTransactionAttribute() {" +
              "  initializeTransactionAttribute(__appCtx);" +
              "}",
              ctClass));
    } else {
      // Otherwise the wrapper uses the same argument list as the other initialize methods.
      ctClass.addMethod(CtNewMethod.make("public void jrInitializeTransactionAttribute() {" +
              "  initializeTransactionAttribute(" + initArgs + ");" +
              "}",
              ctClass));
    }


    // Exposes the module class loader under a public method name.
    ctClass.addMethod(CtNewMethod.make("public ClassLoader getJrClassLoader() {" +
            "  return getModuleClassLoader();" +
            "}",
            ctClass));

    // WebLogic 12.1.2 has dropped this method.
    String initializeMessageDestinations = "";
    // Probe: when the method is absent, NotFoundException leaves the call string empty, so the
    // first jrReinitializeInfo body simply omits that step.
    String methodName = "initializeMessageDestinations";
    try {
      ctClass.getDeclaredMethod(methodName);
      initializeMessageDestinations = methodName + "(" + initArgs + ");";
    } catch (NotFoundException e) {
      log.info("Method " + methodName + " not found, looks like it is WebLogic 12.1.2 or newer");
    }

    try {
      // The clone is taken before any initialize step, so oldD keeps the pre-reload state to
      // compare with the reread descriptor, and a non-empty computeDiff result returns true. After
      // initializeBeanInfos, every bean info implementing JrReconstruct gets jrCallConstructor. If
      // this body fails to compile, for instance because a called method does not exist, the catch
      // below installs a reduced body instead.
      ctClass.addMethod(CtNewMethod.make("public boolean jrReinitializeInfo() {" +
              "  jrLog.info(\"jrReinitialize begin\");" +
              "  Descriptor oldD = ((DescriptorBean)this.ejbDescriptor.getEjbJarBean()).getDescriptor().clone();" +
              "  initializeRoles(" + initArgs + ");" +
              "  initializeJarScopedRunAsRoles(" + initArgs + ");" +
              "  jrLog.info(\"timepoint 1\");" +
              "  initializeBeanInfos(" + (isWl12c ? "" : "this.ejbDescriptor, this.m_classLoader") + ");" +

              "  for (Iterator it = getBeanInfos().iterator(); it.hasNext();) {" +
              "    Object o = it.next();" +
              "    if (o instanceof JrReconstruct) {" +
              "     ((JrReconstruct) o).jrCallConstructor();" +
              "    }" +
              "  }" +
              "  initializeMethodPermissions(" + initArgs + ");" +
              "  jrLog.info(\"timepoint 2\");" +
              "  jrInitializeTransactionAttribute();" +
              "  jrLog.info(\"timepoint 3\");" +
              "  initializeTransactionLevels(" + initArgs + ");" +
              "  initializeIdempotentMethods(" + initArgs + ");" +
              "  jrLog.info(\"timepoint 4\");" +
              "  initializeRetryMethodsOnRollback(" + initArgs + ");" +
              "  initializeExcludedMethods(" + initArgs + ");" +
              initializeMessageDestinations +
              "  jrLog.info(\"timepoint 5\");" +
              "  initializeApplicationExceptions(" + initArgs + ");" +
              "  setupRelationsForEJBAndInterceptors(" + initArgs + ");" +
              "  Descriptor newD = ((DescriptorBean)this.ejbDescriptor.getEjbJarBean()).getDescriptor();" +
              "  jrLog.info(\"jrReinitialize end\");" +
              "  if (newD.computeDiff(oldD).size() > 0){" +
              "    jrLog.info(\"We might have new EJBs in mbeans, calculated by {} with results {}\", MiscUtil.identityToString(newD), newD.computeDiff(oldD));" +
              "    return true;" +
              "  }" +
              "  return false;" +
              "}",
              ctClass));
    } catch (Exception e) {
      // The fallback body leaves out the JrReconstruct loop, the timepoint logs and
      // setupRelationsForEJBAndInterceptors, and it calls initializeMessageDestinations
      // unconditionally.
      log.info("Looks like it's WebLogic 10.0.1");
      ctClass.addMethod(CtNewMethod.make("public boolean jrReinitializeInfo() {" +
                      "  jrLog.info(\"jrReinitialize begin\");" +
                      "  Descriptor oldD = ((DescriptorBean)this.ejbDescriptor.getEjbJarBean()).getDescriptor().clone();" +
                      "  initializeRoles(" + initArgs + ");" +
                      "  initializeJarScopedRunAsRoles(" + initArgs + ");" +
                      "  initializeBeanInfos(" + (isWl12c ? "" : "this.ejbDescriptor, this.m_classLoader") + ");" +
                      "  initializeMethodPermissions(" + initArgs + ");" +
                      "  jrInitializeTransactionAttribute();" +
                      "  initializeTransactionLevels(" + initArgs + ");" +
                      "  initializeIdempotentMethods(" + initArgs + ");" +
                      "  initializeRetryMethodsOnRollback(" + initArgs + ");" +
                      "  initializeExcludedMethods(" + initArgs + ");" +
                      "  initializeMessageDestinations(" + initArgs + ");" +
                      "  initializeApplicationExceptions(" + initArgs + ");" +
                      "  Descriptor newD = ((DescriptorBean)this.ejbDescriptor.getEjbJarBean()).getDescriptor();" +
                      "  jrLog.info(\"jrReinitialize end\");" +
                      "  if (newD.computeDiff(oldD).size() > 0){" +
                      "    jrLog.info(\"We might have new EJBs in mbeans, calculated by {} with results {}\", MiscUtil.identityToString(newD), newD.computeDiff(oldD));" +
                      "    return true;" +
                      "  }" +
                      "  return false;" +
                      "}",
              ctClass));
    }

    // Supplies EnterpriseBeanBean to the replacement code below, which is compiled after this
    // import.
    cp.importPackage("weblogic.j2ee.descriptor");
    boolean hasMBeanInfos = false;
    try {
      // The bean-info map field has different names across layouts: if m_beanInfos exists it is
      // used, otherwise the code falls back to beanInfos.
      ctClass.getDeclaredField("m_beanInfos");
      hasMBeanInfos = true;
    } catch (NotFoundException ignored) {
    }
    final String beanInfosField = hasMBeanInfos ? "m_beanInfos" : "beanInfos";
    // During a redeploy, each getEnterpriseBeans result is copied into a list, and beans whose EJB
    // name already maps to a bean info are removed. This way initializeBeanInfos handles only new
    // beans, and outside a redeploy the call proceeds unchanged. Example: beans [A, B] with the
    // map holding A yields [B].
    ctClass.getDeclaredMethod("initializeBeanInfos").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only calls named getEnterpriseBeans are replaced, and every other call in
        // initializeBeanInfos stays as it is.
        if ("getEnterpriseBeans".equals(m.getMethodName())) {
          m.replace("{" +
                  "  if (" + WeblogicUtil.class.getName() + ".isRedeployActive()) {" +
                  "    List list = new ArrayList(Arrays.asList($proceed($$)));" +
                  "    for (Iterator i = list.iterator(); i.hasNext(); ) {" +
                  "      EnterpriseBeanBean eb = (EnterpriseBeanBean) i.next();" +
                  "      if (" + beanInfosField + ".get(eb.getEjbName()) != null) {" +
                  "        i.remove();" +
                  "      }" +
                  "    }" +
                  "    $_ = (EnterpriseBeanBean[])list.toArray(new EnterpriseBeanBean[list.size()]);" +
                  "  }" +
                  "  else {" +
                  "    $_ = $proceed($$);" +
                  "  }" +
                  "}");
        }
      }
    });
  }

}
