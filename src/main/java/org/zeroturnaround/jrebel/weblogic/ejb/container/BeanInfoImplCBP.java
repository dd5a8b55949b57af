/*
 * Rewrites a WebLogic bean-info class at load time so that its EJB references and automatic timers
 * can be rebuilt on demand. process imports packages for the Javassist source snippets and strips
 * final from four reference fields. It picks the descriptor field and class by whether m_desc
 * exists, gives the descriptor class an empty jrReinitialize, and adds a logger. It then hooks the
 * constructor's class loader creation and adds jrResetTimers before compiling jrReinitialize. That
 * order matters because the generated source is compiled against the class as it stands, so
 * jrLogger, jrResetTimers and the descriptor's jrReinitialize must exist first.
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
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weblogic.RuntimeHelperUtil;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrDeploymentInfo;

public class BeanInfoImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Adds an empty jrReinitialize to the descriptor class so that the call
   * descFieldName.jrReinitialize() inside the generated bean-info method compiles. It must
   * therefore run before that method is built.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl, String descClassName) throws Exception {
    final CtClass descClass = cp.get(descClassName);
    descClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", descClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings use short names such as Logger, LoggerFactory,
    // Collection, LinkedList, InterceptorBean and IntegrationFactory.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");
    cp.importPackage("weblogic.j2ee.descriptor");
    cp.importPackage("weblogic.ejb.container.timer");

    // Dropping final lets the generated jrReinitialize reassign these four collections from the
    // refreshed descriptor.
    JavassistUtil.removeFinalModifer(ctClass, "ejbRefs");
    JavassistUtil.removeFinalModifer(ctClass, "ejbRefJNDINames");
    JavassistUtil.removeFinalModifer(ctClass, "ejbLocalRefs");
    JavassistUtil.removeFinalModifer(ctClass, "ejbLocalRefJNDINames");
    String descFieldName = "m_desc";
    String descClassName;
    // Probing for m_desc decides the layout: if it exists, the descriptor is a
    // CompositeMBeanDescriptor; otherwise NotFoundException selects the compDesc field and
    // CompositeDescriptor.
    try {
      ctClass.getDeclaredField("m_desc");
      descFieldName = "m_desc";
      descClassName = "weblogic.ejb.container.deployer.CompositeMBeanDescriptor";
    } catch (NotFoundException e) {
      descFieldName = "compDesc";
      descClassName = "weblogic.ejb.container.deployer.CompositeDescriptor";
    }

    prepareDependencies(cp, cl, descClassName);

    // The logger field is added before any method that references jrLogger, because the later
    // snippets are compiled against the current class.
    ctClass.addField(CtField.make("private static final Logger jrLogger = " +
        "LoggerFactory.getLogger(\"Weblogic-BeanInfoImpl\");", ctClass));

    disablePluginsForClassloader(cp, ctClass);

    // jrResetTimers must already be declared here, since the jrReinitialize body calls it at its
    // end.
    createJrResetTimers(ctClass);

    // For example, with compDesc the body calls compDesc.jrReinitialize() and then reloads ejbRefs
    // from compDesc.getAllEJBReferences(), and so on for the other three fields.
    String jrReinitialize = "public void jrReinitialize() {" +
        "  jrLogger.info(\"refreshing references for: \" + ejbName);" +
        "  jrLogger.info(\"before: references=\" + ejbRefs.size() + \", local=\" + ejbLocalRefs.size());" +
        "  " + descFieldName + ".jrReinitialize();" +
        "  ejbRefs = " + descFieldName + ".getAllEJBReferences();" +
        "  ejbRefJNDINames = " + descFieldName + ".getAllEJBReferenceJNDINames();" +
        "  ejbLocalRefs = " + descFieldName + ".getAllEJBLocalReferences();" +
        "  ejbLocalRefJNDINames = " + descFieldName + ".getAllEJBLocalReferenceJNDINames();";

    // Appended only when Environment declares registerEJBReferences(Collection, Map, String);
    // otherwise it adds an empty string. It gathers remote and local refs from every interceptor
    // of the bean, adds the bean's own refs, and registers the remote and local sets in two
    // separate calls.
    jrReinitialize += !JavassistUtil
        .hasDeclaredMethod(cp, "weblogic.application.naming.Environment", "registerEJBReferences",
            new String[] {"java.util.Collection", "java.util.Map", "java.lang.String"}) ? "" :
        "  Collection lejbRefs = new LinkedList();" +
            "  Collection lejbLocalRefs = new LinkedList();" +
            "  String ejbName = this.getEJBName();" +
            "  for (int i = 0; i < this.deploymentInfo.getInterceptorBeans(ejbName).size(); i++) {" +
            "    InterceptorBean iBean = (InterceptorBean)this.deploymentInfo.getInterceptorBeans(ejbName).get(i);" +
            "    lejbRefs.addAll(Arrays.asList(iBean.getEjbRefs()));" +
            "    lejbLocalRefs.addAll(Arrays.asList(iBean.getEjbLocalRefs()));" +
            "  }" +
            "  lejbRefs.addAll(this.getAllEJBReferences());" +
            "  appEnvironment.registerEJBReferences(lejbRefs, this.getAllEJBReferenceJNDINames(), this.componentURI);" +
            "  lejbLocalRefs.addAll(this.getAllEJBLocalReferences());" +
            "  appEnvironment.registerEJBReferences(lejbLocalRefs, this.getAllEJBLocalReferenceJNDINames(), this.componentURI);";


    // Appended only when the descriptor-bean overload exists. Each interceptor is registered with
    // a null WebLogic bean, then the bean's own standard and WebLogic descriptors are registered.
    // If neither overload is declared, no references are registered.
    jrReinitialize += !JavassistUtil.hasDeclaredMethod(cp, "weblogic.application.naming.Environment",
        "registerEJBReferences",
        new String[] {"weblogic.j2ee.descriptor.J2eeEnvironmentBean",
            "weblogic.j2ee.descriptor.wl.WeblogicEnvironmentBean",
            "java.lang.String"}) ? "" :
        "  String ejbName = this.getEJBName();" +
            "  for (int i = 0; i < this.deploymentInfo.getInterceptorBeans(ejbName).size(); i++) {" +
            "    InterceptorBean iBean = (InterceptorBean)this.deploymentInfo.getInterceptorBeans(ejbName).get(i);" +
            "    appEnvironment.registerEJBReferences(iBean, null, this.componentURI);" +
            "  }" +
            "  appEnvironment.registerEJBReferences(getEnterpriseBeanBean(), " +
            "getWeblogicEnterpriseBeanBean(), this.componentURI);";

    // Closes the body by logging the new counts and resetting the timers.
    jrReinitialize += "" +
        "  jrLogger.info(\"after: references=\" + ejbRefs.size() + \", local=\" + ejbLocalRefs.size());" +
        "  jrResetTimers();" +
        "}";
    ctClass.addMethod(CtNewMethod.make(jrReinitialize, ctClass));
  }

  /**
   * Looks up the three-argument constructor, trying the CompositeDescriptor form first and then
   * the CompositeMBeanDescriptor form. One of the two must exist, because the result is used
   * without a null check.
   */
  private void disablePluginsForClassloader(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    CtConstructor constructor =
        JavassistUtil.getDeclaredConstructor(cp, ctClass.getName(),
            new String[] {"weblogic.ejb.container.interfaces.DeploymentInfo",
                "weblogic.ejb.container.deployer.CompositeDescriptor",
                "weblogic.utils.classloaders.GenericClassLoader"});
    if (constructor == null) {
      constructor =
          JavassistUtil.getDeclaredConstructor(cp, ctClass.getName(), new String[] {
              "weblogic.ejb.container.interfaces.DeploymentInfo",
              "weblogic.ejb.container.deployer.CompositeMBeanDescriptor",
              "weblogic.utils.classloaders.GenericClassLoader"});
    }

    constructor.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        // $proceed($$) keeps the original construction, and the new loader in $_ is then passed to
        // disablePlugins.
        if (e.getClassName().equals("weblogic.utils.classloaders.GenericClassLoader")) {
          e.replace("$_ = $proceed($$);" +
              "IntegrationFactory.getInstance().disablePlugins($_);");
        }
      }
    });
  }

  public void createJrResetTimers(CtClass ctClass) throws Exception {
    // autoTimersMap is the signal that this class supports automatic timers.
    if (!JavassistUtil.hasDeclaredField(ctClass, "autoTimersMap")) {
      // no automatic timers on this class, so there is nothing to reset
      ctClass.addMethod(CtNewMethod.make("public void jrResetTimers() {}", ctClass));
      return;
    }

    // __prepare is a copy of prepare that drops calls to calculateRunAsPrincipal and
    // checkRunAsPrivileges and every read of envBuilder. This lets jrResetTimers rerun preparation
    // without those steps, while the original prepare stays unchanged.
    CtMethod prepare = ctClass.getDeclaredMethod("prepare");
    CtMethod copyOfPrepare = CtNewMethod.copy(prepare, "__prepare", ctClass, null);
    copyOfPrepare.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("calculateRunAsPrincipal".equals(m.getMethodName()) || "checkRunAsPrivileges".equals(m.getMethodName())) {
          m.replace("");
        }
      }

      public void edit(FieldAccess f) throws CannotCompileException {
        if ("envBuilder".equals(f.getFieldName()) && f.isReader()) {
          f.replace("");
        }
      }
    });
    ctClass.addMethod(copyOfPrepare);

    // A single null argument is passed when prepare has parameters. For example, prepare(X) gives
    // __prepare(null), and prepare() gives __prepare().
    String prepareArguments = copyOfPrepare.getParameterTypes().length > 0 ? "null" : "";

    // The method does nothing unless the timer manager is a JrEJBTimerManager and the bean is
    // client-driven. Otherwise timers are stopped before both maps are cleared. They are restarted
    // only after the timeout and timer methods, the transaction attributes (default value
    // (short)1), __prepare and the policies have been rebuilt.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrResetTimers() {" +
            "  if (!(getBeanManager().getTimerManager() instanceof " + JrEJBTimerManager.class.getName() + ") ||" +
            "      !(this instanceof weblogic.ejb.container.deployer.ClientDrivenBeanInfoImpl)) {" +
            "    return;" +
            "  }" +
            "  jrLogger.info(\"before: timer methods=\" + autoTimersMap.size() + \", md=\" + autoTimersMDMap.size());" +
            "  " + JrEJBTimerManager.class.getName() + " tm = (" + JrEJBTimerManager.class.getName() + ")" +
            "getBeanManager().getTimerManager();" +
            "  tm.stopTimers();" +
            "  autoTimersMap.clear();" +
            "  autoTimersMDMap.clear();" +
            "  initializeTimeoutMethods();" +
            "  initializeTimerMethodInfos();" +
            "  if (getDeploymentInfo() instanceof " + JrDeploymentInfo.class.getName() + ") {" +
            "    ((" + JrDeploymentInfo.class.getName() + ") getDeploymentInfo()).jrInitializeTransactionAttribute();" +
            "  }" +
            "  assignDefaultTXAttributesIfNecessary(\"beanClass\", getAllTimerMethodInfos()," +
            " (short)1);" +
            "  __prepare(" + prepareArguments + ");" +
            "  " + RuntimeHelperUtil.class.getName() + ".deployAllPolicies(this, getEJBName());" +
            "  tm.startTimers();" +
            "  jrLogger.info(\"after: timer methods=\" + autoTimersMap.size() + \", md=\" + autoTimersMDMap.size());" +
            "}", ctClass));

  }
}
