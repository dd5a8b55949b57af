/*
 * Adds a jrReinitialize method to a WebLogic EJB descriptor class; it logs the EJB name and reruns
 * the EJB and local-EJB reference setup. It also changes completeBeans so that the per-bean
 * lookups read from one map keyed by EJB name. That map is built from the WebLogic descriptor when
 * getEnterpriseBeans is called.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CompositeMBeanDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"Weblogic-CompositeMBeanDescriptor\");", ctClass));

    // Uses m_bean where that field exists and enterpriseBeanBean otherwise; the chosen name is
    // spliced into the log statement.
    String beanDescField;
    try {
      ctClass.getDeclaredField("m_bean");
      beanDescField = "m_bean";
    } catch (NotFoundException e) {
      beanDescField = "enterpriseBeanBean";
    }

    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {" +
                "jrLogger.log(\"refreshing references for: \" + " + beanDescField +".getEjbName());" +
                "initializeEJBReferences(); " +
                "initializeEJBLocalReferences();" +
                "}", 
                ctClass));


    improveStartupPerf(cp, ctClass);
  }

  /**
   * Parameter 1 is copied into a local so the inserted code can name it. At the getEnterpriseBeans
   * call, one pass over the WebLogic beans fills an ejb-name-to-bean HashMap; with three beans
   * that is three puts. Each findWLBean call, or findWl60Bean call where findWLBean is not
   * declared, then becomes a map get on its first argument.
   */
  private void improveStartupPerf(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("weblogic.j2ee.descriptor.wl.WeblogicEnterpriseBeanBean");

    CtMethod completeBeans = ctClass.getDeclaredMethod("completeBeans");

    JavassistUtil.addLocalForParameter(completeBeans, 1, "ejbDescriptorBean");
    completeBeans.addLocalVariable("weblogicEnterpriseBeans", cp.get(Map.class.getName()));

    completeBeans.instrument(JavassistUtil.strictMethodCallReplacer(
        "getEnterpriseBeans",
        "$_ = $proceed($$);" +
        "WeblogicEnterpriseBeanBean[] beans = ejbDescriptorBean.getWeblogicEjbJarBean()" +
        ".getWeblogicEnterpriseBeans();" +
        "weblogicEnterpriseBeans = new HashMap(beans.length);" +
        "for (int i = 0; i < beans.length; i++) {" +
        "  weblogicEnterpriseBeans.put(beans[i].getEjbName(), beans[i]);" +
        "}"));

    String findWLBeanMethod = JavassistUtil.hasDeclaredMethod(ctClass, "findWLBean") ?
            "findWLBean" : "findWl60Bean";

    completeBeans.instrument(JavassistUtil.strictMethodCallReplacer(
        findWLBeanMethod,
        "$_ = weblogicEnterpriseBeans.get($1);"));
  }
}
