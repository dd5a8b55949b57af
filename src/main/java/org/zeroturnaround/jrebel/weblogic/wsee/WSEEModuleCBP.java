/*
 * Rewrites a WebLogic web-service module class so that, when prepare runs again, only web services
 * not seen before are handled. It adds a logger and a public jrNewWebserviceDescriptionBeans
 * array. The edit to prepare fills that array after each process call. The edits to every declared
 * method and to verifyWsdd then make reads of getWebserviceDescriptions return the array once it
 * is set. noWebService is also made to refresh the port components of services already registered.
 */
package org.zeroturnaround.jrebel.weblogic.wsee;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WSEEModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");
    cp.importPackage("weblogic.j2ee.descriptor");
    cp.importPackage("weblogic.wsee.deploy");
    
    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getLogger(\"WebLogic\");",
        ctClass));
    
    ctClass.addField(CtField.make(
        "public weblogic.j2ee.descriptor.WebserviceDescriptionBean[] jrNewWebserviceDescriptionBeans = null;",
        ctClass));

    // This loop runs before the prepare edit, so the getWebserviceDescriptions calls that edit
    // inserts are not swapped and read the freshly processed bean.
    CtMethod ms[] = ctClass.getDeclaredMethods();
    for (int i = 0; i < ms.length; i++) {
      ms[i].instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Only calls declared on WebservicesBean are swapped here; while the array is null the
          // original call still runs.
          if ("getWebserviceDescriptions".equals(m.getMethodName()) && "weblogic.j2ee.descriptor.WebservicesBean".equals(m.getClassName())) {
            m.replace("if (jrNewWebserviceDescriptionBeans != null) {" +
                "  $_ = jrNewWebserviceDescriptionBeans;" + 
            "} else {" +
                "  $_ = $proceed($$);" + 
            "}");
          }
        }
      });
    }

    ctClass.getDeclaredMethod("prepare").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("process".equals(m.getMethodName())) {
          // The first non-null result stores all of its descriptions. Later results keep only
          // descriptions whose name is not yet a key of serviceAndPorts: for example, 3
          // descriptions with 2 known names leave an array of 1. A null result leaves the array
          // unchanged.
          m.replace(
            "$_ = $proceed($$);" +
            "if ($_ == null) {" +
            "} else if (jrNewWebserviceDescriptionBeans == null) {" +
            "  jrNewWebserviceDescriptionBeans = $_.getWebserviceDescriptions();"  +
            "} else {" +
            "  List newServices = new ArrayList();" +
            "  for (int i = 0; i < $_.getWebserviceDescriptions().length; i++) {" +
            "    if (!serviceAndPorts.containsKey($_.getWebserviceDescriptions()[i].getWebserviceDescriptionName())) {" +
            "      newServices.add($_.getWebserviceDescriptions()[i]);" +
            "    }" +
            "  }" +
            "  jrNewWebserviceDescriptionBeans = (weblogic.j2ee.descriptor.WebserviceDescriptionBean[]) newServices.toArray(new weblogic.j2ee.descriptor.WebserviceDescriptionBean[0]);" +
            "  jrLogger.info(\"Filter webservices from  \" + $_.getWebserviceDescriptions().length + \" to only new ones \" + jrNewWebserviceDescriptionBeans.length);" +
            "}"
          );
        }
      }
    });

    ctClass.getDeclaredMethod("verifyWsdd").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getWebserviceDescriptions".equals(m.getMethodName())) {
          // Unlike the other edits, this one matches by method name only, whatever class declares
          // the method.
          m.replace("if (jrNewWebserviceDescriptionBeans != null) {" +
          		"  $_ = jrNewWebserviceDescriptionBeans;" + 
          "} else {" +
    	        "  $_ = $proceed($$);" + 
          "}");
        }
      }
    });
    
    // Runs before the original body. For each non-null description in the first argument whose
    // name is already in serviceAndPorts, every port component with a link name found in
    // deployInfoMap replaces that DeployInfo's port component, so changed descriptors reach
    // services that are already registered.
    ctClass.getDeclaredMethod("noWebService").insertBefore(
      "if ($1 != null && $1.getWebserviceDescriptions() != null) {"+
      "    WebserviceDescriptionBean[] wdbs = $1.getWebserviceDescriptions();"+
      "    for (int i = 0; i < wdbs.length; i++) {"+
      "        WebserviceDescriptionBean wdb = wdbs[i];"+
      "        if (wdb == null) continue;"+
      "        String wsdname = wdb.getWebserviceDescriptionName();"+
      "        if (serviceAndPorts.containsKey(wsdname)) {"+
      "            PortComponentBean[] pcb = wdb.getPortComponents();"+
      "            for (int j = 0; j < pcb.length; j++){"+
      "                PortComponentBean portComponentBean = pcb[j];"+
      "                ServiceImplBeanBean bean = portComponentBean.getServiceImplBean();"+
      "                String linkName = getLinkName(bean);"+
      "                if (linkName != null) {"+
      "                    DeployInfo info = (DeployInfo)deployInfoMap.get(linkName);"+
      "                    if (info != null) {"+
      "                        jrLogger.info(\"Update webservice descriptor for {} in {}\", linkName, wsdname);"+
      "                        info.setPortComp(portComponentBean);"+
      "                    }"+
      "                }"+
      "            }"+
      "        }"+
      "    }"+
      "}");
    
  }
}
