/*
 * Rewrites a WebLogic web-service module class so that web services added later can be picked up
 * without a redeploy. It adds a logger, puts a public jrNewWebserviceDescriptionBeans array on the
 * superclass and implements JrWSEEModule. While that array is null, reinitializing does nothing
 * and registerEndpoint reads descriptions as before.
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
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WSEEEjbModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");
    cp.importPackage("weblogic.wsee.deploy");
    
    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getLogger(\"WebLogic\");",
        ctClass));
    
    // The array is added to the superclass rather than to ctClass, so inherited code and the
    // methods added here share one field. It starts null, which means no filtering.
    ctClass.getSuperclass().addField(CtField.make(
        "public weblogic.j2ee.descriptor.WebserviceDescriptionBean[] jrNewWebserviceDescriptionBeans = null;",
        ctClass.getSuperclass()));

    // jrReinitializeWSEE copies wseeWebappModules, reruns prepare, then activates only the modules
    // that are absent from the copy. For example, 2 modules before and 3 after activates just the
    // new one. Whether module.start() is also emitted is decided once, here, by whether ctClass
    // declares a start method. The method returns false only when the array is null; an exception
    // is logged and the method still returns true.
    ctClass.addInterface(cp.get(JrWSEEModule.class.getName()));

    // jrReinitializeWSEE()
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrReinitializeWSEE() {" +
        "  if (jrNewWebserviceDescriptionBeans == null)" +
        "    return false;" +
        "  StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"weblogic#WsEJBDeployListenerReinit\");" +
        "  try {" +
        "    List oldWseeWebappModules = new ArrayList(wseeWebappModules);" +
        "    prepare();" +
        "    jrLogger.info(\"Number of WSEE modules changed from \" + oldWseeWebappModules.size() + \" to \" + wseeWebappModules.size());" +
        "    List newWseeWebappModules = new ArrayList(wseeWebappModules);" +
        "    newWseeWebappModules.removeAll(oldWseeWebappModules);" +
        "    for (Iterator it = newWseeWebappModules.iterator(); it.hasNext();) {" +
        "      WseeWebappModule module = (WseeWebappModule)it.next();" +
        "      module.activate();" +
        "      " + (JavassistUtil.hasDeclaredMethod(ctClass, "start") ? "module.start();" : "") +
        "    }" +
        "  } catch (Exception e) {" +
        "    jrLogger.error(\"Finding new webservices failed with: \" + e, e);" +
        "  } finally {" +
        "    sw.stop();" +
        "  }" +
        "  return true;" +
        "}",
        ctClass));

    ctClass.getDeclaredMethod("registerEndpoint").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getWebserviceDescriptions".equals(m.getMethodName()) && "weblogic.j2ee.descriptor.WebservicesBean".equals(m.getClassName())) {
          // Once the array is set, registerEndpoint sees only the stored descriptions instead of
          // those read from WebservicesBean; until then $proceed runs the original call.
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
