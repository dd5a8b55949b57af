/*
 * Rewrites a WebLogic web module class so that new web services can be picked up without a
 * redeploy. It puts a public jrNewWebserviceDescriptionBeans array on the superclass, registers
 * each new instance with its servlet context and implements JrWSEEModule. jrReinitializeWSEE
 * reruns prepare, and updateAddress reads descriptions from the array once it is set.
 */
package org.zeroturnaround.jrebel.weblogic.wsee;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WSEEWebModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.ejb.container");
    
    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getLogger(\"WebLogic\");",
        ctClass));
    
    ctClass.getSuperclass().addField(CtField.make(
        "public weblogic.j2ee.descriptor.WebserviceDescriptionBean[] jrNewWebserviceDescriptionBeans = null;",
        ctClass.getSuperclass()));

    // The jrReinitializeWSEE added below returns false only while the array is null. Otherwise it
    // reruns prepare, logs any exception and returns true even if prepare failed.
    ctClass.addInterface(cp.get(JrWSEEModule.class.getName()));

    // Only the first declared constructor is extended. Its first argument is cast to
    // JrWebAppServletContext, and the new module registers itself there after construction.
    ctClass.getDeclaredConstructors()[0].insertAfter(
        "{" +
        "  ((JrWebAppServletContext)$1).addJrDependencySC(this);" +
        "}");

    // jrReinitializeWSEE()
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrReinitializeWSEE() {" +
        "  if (jrNewWebserviceDescriptionBeans == null)" +
        "    return false;" +
        "  StopWatch sw = jrLogger.createStopWatch(\"weblogic#WSEEWebModuleReinit\");" +
        "  try {" +
        "    prepare();" +
        "  } catch (Exception e) {" +
        "    jrLogger.error(\"Finding new webservices failed with: \" + e, e);" +
        "  } finally {" +
        "    sw.stop();" +
        "  }" +
        "  return true;" +
        "}",
        ctClass));

    ctClass.getDeclaredMethod("updateAddress").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getWebserviceDescriptions".equals(m.getMethodName()) && "weblogic.j2ee.descriptor.WebservicesBean".equals(m.getClassName())) {
          // While the array is null, updateAddress gets the original WebservicesBean descriptions
          // through $proceed.
          m.replace("if (jrNewWebserviceDescriptionBeans != null) {" +
              "  $_ = jrNewWebserviceDescriptionBeans;" + 
          "} else {" +
              "  $_ = $proceed($$);" + 
          "}");
        }
      }
    });

  }

}
