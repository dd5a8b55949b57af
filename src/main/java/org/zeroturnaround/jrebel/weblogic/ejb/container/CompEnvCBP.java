/*
 * Rewrites a WebLogic component-environment class with Javassist so it implements JrCompEnv and
 * gains a jrInitEnv method that rebuilds its JNDI environment. process imports the packages the
 * injected source needs, then leaves the class unchanged if WebComponentContributor cannot be
 * found in the pool. The jrInitEnv body depends on whether the class declares
 * registerEjbReferenceDescriptions. If it does, EJB references are cleared and re-added from
 * re-read descriptors. If not, a copy of activate is re-run after prepare.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CompEnvCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.jndi.factories.java");
    cp.importPackage("weblogic.j2ee.descriptor");
    cp.importPackage("weblogic.j2ee.descriptor.wl");
    cp.importPackage("weblogic.servlet.internal");
    // Importing the class name lets the injected source write JrEnvironmentBuilder unqualified.
    cp.importPackage(JrEnvironmentBuilder.class.getName());
    // The caching policy keys on this same class, so cached results follow whether it exists.
    if (cp.getOrNull("weblogic.servlet.internal.WebComponentContributor") == null) {
      return;
    }
    ctClass.addInterface(cp.get(JrCompEnv.class.getName()));
    // getDeclaredMethod throws NotFoundException when the method is absent, so the flag stays
    // false and the activate variant is chosen.
    boolean hasRegisterEjbReferenceDescriptions = false;
    try {
      ctClass.getDeclaredMethod("registerEjbReferenceDescriptions");
      hasRegisterEjbReferenceDescriptions = true;
    } catch (NotFoundException e) {
    }
    if (hasRegisterEjbReferenceDescriptions) {
      // Each pushContext is paired with a popContext in finally, which keeps the context stack
      // balanced even when removing or adding references throws. If the module or web app bean is
      // null, the method returns with the references cleared and not re-added.
      ctClass.addMethod(CtNewMethod.make(
        "public void jrInitEnv() {" +
          "  Logger log = LoggerFactory.getLogger(\"Weblogic-CompEnv\");" +
          "log.log(\"Clearing EJB references...\");" +
          "try {" +
          "javaURLContextFactory.pushContext(eBuilder.getContext());" +
          "eBuilder.removeEJBReferences(ejbRefsList);" +
          "ejbRefsList.clear();" +
          "} finally {" +
          "javaURLContextFactory.popContext();" +
          "}" +
          "WebAppModule webAppModule = servletContext.getWebAppModule();" +
          "if (webAppModule == null) return;" +
          "WebAppBean webAppBean = webAppModule.getWebAppBean();" +
          "if (webAppBean == null) return;" +
          "WeblogicWebAppBean wlWebAppBean = webAppModule.getWlWebAppBean();" +
          "log.log(\"Refreshing descriptors...\");" +
          "registerEjbReferenceDescriptions(webAppBean, wlWebAppBean);" +
          "registerEjbLocalReferenceDescriptions(webAppBean, wlWebAppBean);" +
          "log.log(\"Recreating EJB references...\");" +
          "try {" +
          "javaURLContextFactory.pushContext(eBuilder.getContext());" +
          "eBuilder.addEJBReferences(ejbRefsList, servletContext.getURI());" +
          "} finally {" +
          "javaURLContextFactory.popContext();" +
          "}" +
          "log.log(\"Refreshed!\");" +
          "}",
        ctClass));
    } else {
      // A NotFoundException here, when activate is absent, propagates out of process.
      final CtMethod activate = ctClass.getDeclaredMethod("activate");
      // The copy, named __activate, is what jrInitEnv calls, so the original activate keeps its
      // body.
      CtMethod copyMethod = CtNewMethod.copy(activate, "__" + activate.getName(), ctClass, null);
      copyMethod.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Every bindValidation call in the copy becomes an empty statement, so re-activation
          // skips it.
          if ("bindValidation".equals(m.getMethodName())) {
            m.replace("");
          }
        }
      });
      ctClass.addMethod(copyMethod);
      // Old bound values are stored before prepare and __activate run. The finally block releases
      // them even when activation throws. The instanceof checks leave other builders untouched.
      ctClass.addMethod(CtNewMethod.make(
        "public void jrInitEnv() {" +
          "  Logger log = LoggerFactory.getLogger(\"Weblogic-CompEnv\");" +
          "  try {" +
          "    if (this.eBuilder instanceof JrEnvironmentBuilder) {" +
          "      JrEnvironmentBuilder jrBuilder = (JrEnvironmentBuilder) this.eBuilder;" +
          "      jrBuilder.jrStoreOldBoundedValues();" +
          "      jrBuilder.jrInitializeBuilder();" +
          "    }" +
          "    prepare();" +
          "    __activate();" +
          "  }" +
          "  finally {" +
          "    if (this.eBuilder instanceof JrEnvironmentBuilder) {" +
          "      ((JrEnvironmentBuilder) this.eBuilder).jrReleaseStoredValues();" +
          "    }" +
          "  }" +
          "  log.info(\"Refreshed! '{}'\", subcontextName);" +
          "}",
        ctClass));
    }
  }

  @Override
  public boolean acceptPathAsClass(String classname) {
    // Any name containing javaURLContextFactory is accepted in addition to what the superclass
    // accepts.
    return classname.indexOf("javaURLContextFactory") != -1 || super.acceptPathAsClass(classname);
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{
      "weblogic.servlet.internal.WebComponentContributor"
    });
  }
}
