/*
 * Rewrites another EJB annotation processor class so that annotation scanning sees the paths given
 * by WeblogicUtil.getRebelPaths, reloads each class it loads, and drops stale descriptor data on
 * redeploy. processAnnotations is wrapped in MONITOR_CAN_SCAN_ANNOTATIONS and gets a rebelPaths
 * local. The getRootFiles rewrite fills that local and the createVirtualJar rewrite reads it, so
 * getRootFiles has to run first. On redeploy, processAssemblyDescriptor first clears earlier
 * permissions and scanned transaction attributes. processSessionAnnotations returns no business
 * locals for SessionBeanBeanImpl at its first call site.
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
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;
import org.zeroturnaround.jrebel.weblogic.utils.FilteredRebelPaths;

public class EjbAnnotationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("weblogic.j2ee.descriptor");

    // Logger used by the injected processAssemblyDescriptor code to report removed transaction
    // attributes and failures.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebLogic\");", ctClass));
    
    // Only the (EjbDescriptorBean, VirtualJarFile) overload is rewritten.
    CtMethod pa = ctClass.getDeclaredMethod("processAnnotations", cp.get(new String[] {"weblogic.ejb.spi.EjbDescriptorBean", "weblogic.utils.jars.VirtualJarFile"}));
    pa.addLocalVariable("rebelPaths", cp.get(FilteredRebelPaths.class.getName()));
    // rebelPaths is set to null at entry so the added local is assigned before any rewritten call
    // reads it.
    pa.insertBefore("MonitorUtil.enter(\"" + JrContainerTransactionBean.MONITOR_CAN_SCAN_ANNOTATIONS + "\");rebelPaths = null;");
    // With true the exit runs as a finally block, keeping the monitor balanced when scanning
    // throws.
    pa.insertAfter("MonitorUtil.exit(\"" + JrContainerTransactionBean.MONITOR_CAN_SCAN_ANNOTATIONS + "\");", true);
    pa.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getRootFiles".equals(m.getMethodName())) {
          // Root files are replaced by the paths from WeblogicUtil.getRebelPaths, and the returned
          // object is kept in rebelPaths for the createVirtualJar rewrite.
          m.replace("{" +
                    "  rebelPaths = " + WeblogicUtil.class.getName() + ".getRebelPaths($0, $0.getRootFiles(), false, true);" +
                    "  $_ = rebelPaths.getPaths();" +
                    "}");
        } else if ("createVirtualJar".equals(m.getMethodName())) {
          // The new jar is cast to JrVirtualJarFile and given the filter that rebelPaths holds for
          // the call's first argument; the cast assumes createVirtualJar returns that type.
          m.replace("{" +
                    "  $_ = $proceed($$);" +
                    "  JrVirtualJarFile jrVJF = (JrVirtualJarFile) $_;" +
                    "  jrVJF.jrSetFilter(rebelPaths.getFilter($1));" +
                    "}");
        } else if ("loadClass".equals(m.getMethodName())) {
          // Each class loaded during the scan is passed to checkAndReload, so its annotations are
          // read from the current version.
          m.replace("{" +
                    "  $_ = $proceed($$);" +
                    "  ReloaderFactory.getInstance().checkAndReload($_);" +
                    "}");
        }
      }
    });
    
    // On redeploy, clear the exclude list and method permissions and remove the per method
    // transaction attributes found by an earlier annotation scan before the assembly
    // descriptor is processed again.
    ctClass.getDeclaredMethod("processAssemblyDescriptor").insertBefore(
            "if (" + WeblogicUtil.class.getName() + ".isRedeployActive() && $4.getEjbJarBean().getAssemblyDescriptor() != null) { " +
            "  try {" +
            "    AssemblyDescriptorBean ad = $4.getEjbJarBean().getAssemblyDescriptor();" +
            "    ((AssemblyDescriptorBeanImpl)ad).setExcludeList(null);" +
            "    ((AssemblyDescriptorBeanImpl)ad).setMethodPermissions(null);" +
            "    ContainerTransactionBean[] ctbs = ad.getContainerTransactions();" +
            "    if (ctbs != null) {" +
            "      String ejbName = $1.getEjbName();" +
            "      for (int i = 0; i < ctbs.length; i++) {" +
            "        if (ctbs[i] instanceof " + JrContainerTransactionBean.class.getName() + " && " +
            "           ((" + JrContainerTransactionBean.class.getName() + ")ctbs[i]).jrIsScanned()) {" +
            "          MethodBean[] mbs = ctbs[i].getMethods();" +
            "          for (int j = 0; j < mbs.length; j++) {" +
            "            if (mbs[j].getEjbName().equals(ejbName) && !mbs[j].getMethodName().equals(\"*\")) {" +
            "              ad.destroyContainerTransaction(ctbs[i]);" +
            "              jrLogger.info(\"Remove transaction attribute from \" + ejbName + \".\" + mbs[j].getMethodName() + \" we will probably add it back\");" +
            "            }" +
            "          }" +
            "        }" +
            "      }" +
            "    }" +
            "  } catch (Exception e){" +
            "    jrLogger.error(\"Removing old method info for '\" + $1.getEjbName() + \"' failed with: \" + e, e);" +
            "  }" +
            "}");
    
    ctClass.getDeclaredMethod("processSessionAnnotations").instrument(new ExprEditor() {
      int count = 0;
      
      public void edit(MethodCall m) throws CannotCompileException {
        
        // Only the first getBusinessLocals call is rewritten (count then becomes 1): a
        // SessionBeanBeanImpl receiver gets an empty array, and any other gets the real result.
        if ("getBusinessLocals".equals(m.getMethodName()) && count == 0) {
          m.replace("if ($0.getClass().getName().equals(\"weblogic.j2ee.descriptor.SessionBeanBeanImpl\")) { " +
                    " $_ = new String[0]; } else {" +
                    "  $_ = $proceed($$);} ");
          count++;
        }
      }
    });
  }

}
