/*
 * Rewrites an EJB annotation processor class with Javassist so that transaction attributes, method
 * permissions, business locals, schedule timers and interceptor bindings can be processed again on
 * reload. It adds jrProcessTransactionAttributes, which runs under the "weblogic-rescanning"
 * monitor. While that monitor is active, the rewritten processMethodPermissions skips its
 * removeMethodsFromSet calls. processTransactionAttributes itself is wrapped in the
 * MONITOR_CAN_SCAN_ANNOTATIONS monitor shared with JrContainerTransactionBean. The package imports
 * must come first, because the injected source uses short names such as Logger, SessionBeanBean
 * and MonitorUtil.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * EjbAnnotationProcessor2
 */
public class EjbAnnotationProcessor2CBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Monitor entered by jrProcessTransactionAttributes and tested by the rewritten
   * processMethodPermissions, so both sides must use this same string.
   */
  private static final String MONITOR_RESCANNING = "weblogic-rescanning";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("weblogic.descriptor.internal");
    cp.importPackage("weblogic.j2ee.descriptor");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Logger for the injected code: stop watch timing and info messages about removed transaction
    // attributes.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebLogic\");", ctClass));

    CtMethod processTransactionAttributes = ctClass.getDeclaredMethod("processTransactionAttributes");
    processTransactionAttributes.insertBefore("MonitorUtil.enter(\"" + JrContainerTransactionBean.MONITOR_CAN_SCAN_ANNOTATIONS + "\");");
    // The true argument makes the exit run as a finally block, so enter and exit stay balanced
    // when processTransactionAttributes throws.
    processTransactionAttributes.insertAfter("MonitorUtil.exit(\"" + JrContainerTransactionBean.MONITOR_CAN_SCAN_ANNOTATIONS + "\");", true);

    // The parameter count decides the generated call below: with more than three parameters a
    // trailing false is passed, e.g. four parameters give processTransactionAttributes(ejbName,
    // methods, ad, false).
    int argCnt = processTransactionAttributes.getParameterTypes().length;

    // For one session bean, the added method recomputes the business methods, clears the exclude
    // list and reruns method permissions. It then destroys each scanned JrContainerTransactionBean
    // that names a concrete method (not "*") of this bean, and calls processTransactionAttributes
    // so the current annotations fill the descriptor again. processMethodPermissions gets an extra
    // desc argument only when the (String, Set, AssemblyDescriptorBean) overload is absent. The
    // finally block stops the timer and leaves the monitor even on failure.
    ctClass.addMethod(CtMethod.make(
            "public void jrProcessTransactionAttributes(SessionBeanBean enterpriseBean, Class beanClass) { " +
            " " + MonitorUtil.class.getName() + ".enter(\"" + MONITOR_RESCANNING + "\"); " +
            " StopWatch sw = jrLogger.createStopWatch(\"EjbAnnotationProcessor#jrProcessTransactionAttributes\"); " +
            " try { " +
            "   AssemblyDescriptorBean ad = desc.getEjbJarBean().getAssemblyDescriptor(); " +
            "   String ejbName = enterpriseBean.getEjbName(); " +
            "   Set ifaces = getBusinessInterfaces(getInterfaceNames(enterpriseBean)); " +
            "   Set methods = getBusinessMethods(beanClass, ifaces, enterpriseBean); " +
            "   ((AssemblyDescriptorBeanImpl)ad).setExcludeList(null); " +
            "   processMethodPermissions(enterpriseBean.getEjbName(), methods, ad " +
            (JavassistUtil.hasDeclaredMethod(cp, ctClass, "processMethodPermissions", new String[]{"java.lang.String", "java.util.Set", "weblogic.j2ee.descriptor.AssemblyDescriptorBean"}) ? "" : ", desc") +
            "   ); " +
            "   ContainerTransactionBean[] ctbs = ad.getContainerTransactions(); " +
            "   for (int i = 0; i < ctbs.length; i++) { " +
            "     if (ctbs[i] instanceof " + JrContainerTransactionBean.class.getName() + " && " +
            "         (((" + JrContainerTransactionBean.class.getName() + ")ctbs[i]).jrIsScanned())) { " +
            "       MethodBean[] mbs = ctbs[i].getMethods(); " +
            "       for (int j = 0; j < mbs.length; j++) { " +
            "         if (mbs[j].getEjbName().equals(ejbName) && !mbs[j].getMethodName().equals(\"*\")) { " +
            "           ad.destroyContainerTransaction(ctbs[i]); " +
            "           jrLogger.info(\"Remove transaction attribute from \" + ejbName + \".\" + mbs[j].getMethodName() + \" we will probably add it back\"); " +
            "         } " +
            "       } " +
            "     } " +
            "   } " +
            "   processTransactionAttributes(ejbName, methods, ad" + (argCnt > 3 ? ", false" : "") + "); " +
            " } " +
            " finally { " +
            "   sw.stop(); " +
            "   " + MonitorUtil.class.getName() + ".exit(\"" + MONITOR_RESCANNING + "\"); " +
            " } " +
              "}", ctClass));

    // While a rescan is running, permission processing must not strip methods from its set;
    // outside the monitor the original call runs unchanged.
    ctClass.getDeclaredMethod("processMethodPermissions").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("removeMethodsFromSet".equals(m.getMethodName()))
          m.replace("if (!" + MonitorUtil.class.getName() + ".isActive(\"" + MONITOR_RESCANNING + "\")) $proceed($$);");
      }
    });

    // The presence of validateNameAnnotation picks which getBusinessLocals call site is rewritten:
    // the second (index 1) if present, otherwise the first.
    final boolean isWeblogic122x = JavassistUtil.hasDeclaredMethod(ctClass, "validateNameAnnotation");
    ctClass.getDeclaredMethod("processSessionAnnotations").instrument(new ExprEditor() {
      // Counts getBusinessLocals call sites in the order the editor visits them.
      int count = 0;

      public void edit(MethodCall m) throws CannotCompileException {
        int methodIndex = isWeblogic122x ? 1 : 0;
        if ("getBusinessLocals".equals(m.getMethodName())) {
          // Only the chosen site is replaced: a SessionBeanBeanImpl receiver yields an empty
          // array, and any other receiver still gets the real result.
          if (count == methodIndex)
            m.replace("if ($0.getClass().getName().equals(\"weblogic.j2ee.descriptor.SessionBeanBeanImpl\")) { " +
                      " $_ = new String[0]; } else {" +
                      "  $_ = $proceed($$);} ");
          // Incremented at every getBusinessLocals site, replaced or not, so count tracks the
          // call's position.
          count++;
        }
      }
    });

    ctClass.getDeclaredMethod("processScheduleAnnotations").instrument(new ExprEditor() {
      int count = 0;

      public void edit(MethodCall m) throws CannotCompileException {
        // Only the first readScheduleAnnotationToTimerBean call is rewritten. It first destroys
        // every timer already on session, so the timers come only from the annotations read now.
        if ("readScheduleAnnotationToTimerBean".equals(m.getMethodName()) && count == 0) {
          m.replace("TimerBean[] tbs = session.getTimers();" +
                    "for (int i = 0; i < tbs.length; i++) { " +
                    "  session.destroyTimer(tbs[i]);" +
                    "}" +
                    "$_ = $proceed($$);");
          count++;
        }
      }
    });

    // After bindings are processed, and only while EJB_DESCRIPTOR_REINITIALIZE is active, each
    // binding's interceptor classes pass through WeblogicUtil.removeDuplicates. $4 is the method's
    // fourth parameter, and a null bindings array is skipped.
    ctClass.getDeclaredMethod("processInterceptorBindings").insertAfter("{" +
            "  if (" + MonitorUtil.class.getName() + ".isActive(\"EJB_DESCRIPTOR_REINITIALIZE\")) {" +
            "    InterceptorBindingBean[] beans =  (InterceptorBindingBean[])$4.getInterceptorBindings();" +
            "    if (beans != null) {" +
            "      for (int i=0; i<beans.length; i++) {" +
            "        beans[i].setInterceptorClasses(" + WeblogicUtil.class.getName() + ".removeDuplicates(beans[i].getInterceptorClasses()));" +
            "      }" +
            "    }" +
            "  }" +
            "}");
  }
}
