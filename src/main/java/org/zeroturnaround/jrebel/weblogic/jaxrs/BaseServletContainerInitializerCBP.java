/*
 * Rewrites a Jersey servlet container initializer so that each JAX-RS servlet it adds is recorded
 * in the JrJaxRsServletRegistry under the WebLogic product prefix, and so that it reacts to class
 * reloads. addServletWithApplication and addServletWithExistingRegistration become wrappers: each
 * creates a JrJaxRsServletBuilder and passes it to an instrumented copy of the original method.
 * The copy fills in the resource config, mapping and registration it creates, and the wrapper then
 * builds and registers the servlet. onReload uses the registry to update existing configs, and it
 * runs jrOnStartup, a copy of onStartup without the default configuration step, for Application
 * classes not yet registered.
 */
package org.zeroturnaround.jrebel.weblogic.jaxrs;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletBuilder;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.javarebel.jersey.JrDeferredResourceConfig;
import org.zeroturnaround.javarebel.jersey.JrJerseyServlet;
import org.zeroturnaround.jrebel.weblogic.WeblogicPlugin;

public class BaseServletContainerInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.jersey");
    cp.importPackage("com.sun.jersey.server.impl.application");
    cp.importPackage(JrDeferredResourceConfig.class.getName());


    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weblogic\");", ctClass));

    // jrOnStartup must exist before the onReload body that calls it is added.
    addJrOnStartup(ctClass);

    // Every lookup goes through the registry instance for the WebLogic product prefix, the same
    // prefix the wrappers below register under.
    ctClass.addMethod(CtNewMethod.make("private static " + JrJaxRsServletRegistry.class.getName() + " jrGetRegistry()"
        + "{  return " + JrJaxRsServletRegistry.class.getName() + ".getInstance(\"" + WeblogicPlugin.PRODUCT_PREFIX + "\");}", ctClass));

    // On reload, each registration already in the context whose config is a
    // JrDeferredResourceConfig is given the current resource and provider classes. Each
    // registration is cast to JrJerseyServlet. Each Application class with no registration in this
    // context is started through jrOnStartup with those classes plus itself. For example, with
    // App1 registered and App2 new, a reload of {App1, App2, Res, Prov} updates App1's config and
    // calls jrOnStartup({Res, Prov, App2}, sc).
    CBPs.process(cp, ctClass)
        .addInterface(RebelServletContainerInitializer.class)
        .addMethod("public void onReload(Set classes, RebelServletContext sc)" +
            "{" +
            "  Set appClasses = getApplicationClasses(classes);" +
            "  Set otherClasses = getRootResourceAndProviderClasses(classes);" +
            "  jrLog.info(\"All classes in context '{}' are '{}\", sc, classes);" +
            "  jrLog.info(\"Applications classes in context '{}' are '{}\", sc, appClasses);" +
            "  jrLog.info(\"Other classes in context '{}' are '{}\", sc, otherClasses);" +
            "  Collection registrations = jrGetRegistry().getRegistrationsByContext(sc);" +
            "  for (Iterator it = registrations.iterator(); it.hasNext();) {" +
            JrJerseyServlet.class.getName() + " r = (" + JrJerseyServlet.class.getName() + ")it.next();" +
            "    if (r.getConfig() instanceof JrDeferredResourceConfig) {" +
            "      JrDeferredResourceConfig o = (JrDeferredResourceConfig)r.getConfig();" +
            "      o.updateDefaultClasses(otherClasses);" +
            "    }" +
            "  }" +
            "  if (!appClasses.isEmpty()) {" +
            "    Iterator itr = appClasses.iterator();" +
            "    while (itr.hasNext()) {" +
            "      Class clazz = (Class)itr.next();" +
            "      if (jrGetRegistry().getRegistrationsByContextAndClass(sc, clazz).isEmpty() ) {" +
            "          Set s = new HashSet();" +
            "          s.addAll(otherClasses);" +
            "          s.add(clazz);" +
            "          jrOnStartup(s, (ServletContext) sc);" +
            "      }" +
            "    }" +
            "  }" +
            "}");

    // Used only on the copies, where jrBuilder is a local set from the builder parameter. It hands
    // the builder the DeferredResourceConfig that is created and the first path passed to
    // addMapping. When addServlet returns non-null, it also hands over that registration and its
    // name.
    final ExprEditor addToMap = new ExprEditor() {
      @Override
      public void edit(final NewExpr e) throws CannotCompileException {
        if ("com.sun.jersey.server.impl.application.DeferredResourceConfig".equals(e.getClassName())) {
          e.replace("$_ = $proceed($$);" +
              "jrBuilder.config($_);");
        }
      }

      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("addMapping")) {
          m.replace("$_ = $proceed($$);" +
              "jrBuilder.mapping($1[0]);");
        } else if (m.getMethodName().equals("addServlet")) {
          m.replace("$_ = $proceed($$);" +
              "if ($_ != null) {" +
              "  jrBuilder" +
              "    .servletRegistration($_)" +
              "    .servletName(((ServletRegistration)$_).getName());" +
              "}");
        }
      }
    };

    final CtMethod addServlet = ctClass.getDeclaredMethod("addServletWithApplication");
    final CtMethod jrAddServlet = CtNewMethod.copy(addServlet, "__jrAddServletWithApplication", ctClass, null);
    jrAddServlet.addParameter(cp.get(JrJaxRsServletBuilder.class.getName()));
    ctClass.addMethod(jrAddServlet);
    // The copy is added before setBody so the new body can call it. The original now seeds a
    // builder with the context and the application class, runs the copy with that builder
    // appended, then builds and registers the servlet.
    addServlet.setBody("{" +
        JrJaxRsServletBuilder.class.getName() + " builder = " + JrJaxRsServletRegistry.class.getName() + ".registrationBuilder();" +
        "  builder" +
        "    .servletContext($1)" +
        "    .applicationClass($2);" +
        "  __jrAddServletWithApplication($$, builder);" +
        "  builder.jerseyBuildAndRegister(\"" + WeblogicPlugin.PRODUCT_PREFIX + "\");" +
        "}");
    // The local is declared and set from $4, the appended builder parameter, before instrument
    // runs, so the editor's inserted code can refer to jrBuilder.
    jrAddServlet.addLocalVariable("jrBuilder", cp.get(JrJaxRsServletBuilder.class.getName()));
    jrAddServlet.insertBefore("jrBuilder = $4;");
    jrAddServlet.instrument(addToMap);
    
    final CtMethod addServletExisting = ctClass.getDeclaredMethod("addServletWithExistingRegistration");
    final CtMethod jrAddServletExisting = CtNewMethod.copy(addServletExisting, "__jrAddServletWithExistingRegistration", ctClass, null);
    jrAddServletExisting.addParameter(cp.get(JrJaxRsServletBuilder.class.getName()));
    ctClass.addMethod(jrAddServletExisting);
    // Same wrapping as above, except that the builder also starts with the existing registration
    // and its name, taken from the second argument.
    addServletExisting.setBody("{" +
        JrJaxRsServletBuilder.class.getName() + " builder = " + JrJaxRsServletRegistry.class.getName() + ".registrationBuilder();" +
        "  builder" +
        "    .servletContext($1)" +
        "    .servletRegistration($2)" +
        "    .servletName(((ServletRegistration)$2).getName())" +
        "    .applicationClass($3);" +
        "  __jrAddServletWithExistingRegistration($$, builder);" +
        "  builder.jerseyBuildAndRegister(\"" + WeblogicPlugin.PRODUCT_PREFIX + "\");" +
        "}");
    jrAddServletExisting.addLocalVariable("jrBuilder", cp.get(JrJaxRsServletBuilder.class.getName()));
    jrAddServletExisting.insertBefore("jrBuilder = $5;");
    jrAddServletExisting.instrument(addToMap);
  }

  /**
   * Copies onStartup to jrOnStartup and replaces the copy's calls to
   * addServletWithDefaultConfiguration with an empty block, so only jrOnStartup skips that step.
   */
  private void addJrOnStartup(CtClass clazz) throws CannotCompileException, NotFoundException {
    CtMethod ctMethod = clazz.getDeclaredMethod("onStartup");
    CtMethod jrOnStartup = CtNewMethod.copy(ctMethod, "jrOnStartup", clazz, null);
    clazz.addMethod(jrOnStartup);

    CtMethod onStartup = clazz.getDeclaredMethod("jrOnStartup");
    onStartup.instrument(new JavassistUtil.MethodCallReplaceEditor("addServletWithDefaultConfiguration", "{}"));

    // Imports the packages of the types in onStartup's signature, which for a servlet container
    // initializer include ServletContext. Source compiled later in process, such as the cast in
    // onReload, can then use the simple name.
    JavassistUtil.importSignatureUsedPackage(clazz.getClassPool(), ctMethod);
  }
}
