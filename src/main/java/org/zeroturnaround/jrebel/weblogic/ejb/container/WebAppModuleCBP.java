/*
 * Rewrites a web application module class so it can reinitialize itself in place after classes
 * change. The rewrite happens only when the class has a webappBean field and either the annotation
 * processor class can be resolved or the class declares processAnnotations. It then adds the
 * JrWebAppModule interface and fields that track registered servlet contexts, dependencies and a
 * weakly held earlier temporary class loader. Servlet contexts register through
 * jrRegisterReinitializeable. jrInitWebModule later reinitializes the bean, rescans annotations,
 * reinitializes dependencies and then each dirty context, in that order. Hooks on activate and
 * deactivate add the module to the reloader's registry and remove it again.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weblogic.wsee.JrWSEEAnnotationProcessingModuleExtensionFactory;

public class WebAppModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {

    // Classes without a webappBean field are left untouched, because the injected source reads and
    // casts that field directly and would not compile without it.
    if (JavassistUtil.hasDeclaredField(ctClass, "webappBean")) {

      if (hasAnnotationProcessor(cp) || JavassistUtil.hasDeclaredMethod(ctClass, "processAnnotations")) {

        // These imports let the injected source strings use short names such as Set,
        // WeakReference, Logger and MiscUtil, so they must be in place before any CtField.make or
        // CtNewMethod.make below compiles.
        cp.importPackage("java.io");
        cp.importPackage("java.util");
        cp.importPackage("java.lang.ref");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.jrebel.weblogic");
        cp.importPackage("org.zeroturnaround.jrebel.weblogic.ejb.container");
        cp.importPackage("org.zeroturnaround.jrebel.weblogic.wsee");
        // Imports the factory class by its full name so the cast in the generated dependency loop
        // can use its simple name.
        cp.importPackage(JrWSEEAnnotationProcessingModuleExtensionFactory.class.getName());

        ctClass.addInterface(cp.get(JrWebAppModule.class.getName()));
        // Registered contexts are held weakly, so registering does not keep a discarded context
        // reachable. The synchronized wrapper serialises add calls with the toArray snapshot taken
        // in jrInitWebModule.
        ctClass.addField(CtField.make("private final Set jrWebAppServletContexts = Collections.synchronizedSet(WeakUtil.createWeakHashSet());", ctClass));
        ctClass.addField(CtField.make("private final List jrDependencies = new ArrayList();", ctClass));

        // Holds the last GenericClassLoader built by getTemporaryClassLoader, weakly, so
        // remembering it never keeps it alive by itself.
        ctClass.addField(CtField.make("private WeakReference jrOldTemporaryClassLoader = null;", ctClass));

        try {
          CtMethod getTemporaryClassLoader = ctClass.getDeclaredMethod("getTemporaryClassLoader");
          // If the container has nulled temporaryClassLoader, the getter first tries the
          // remembered loader. When the weak reference is already cleared it assigns null and
          // falls through to the original code, which builds a new loader.
          getTemporaryClassLoader.insertBefore("if (temporaryClassLoader == null && jrOldTemporaryClassLoader != null) {" +
              "  temporaryClassLoader = (weblogic.utils.classloaders.GenericClassLoader)jrOldTemporaryClassLoader.get();" +
              "}");
          getTemporaryClassLoader.instrument(new ExprEditor() {
            @Override
            public void edit(NewExpr e) throws CannotCompileException {
              if (e.getClassName().endsWith("GenericClassLoader")) {
                // Each GenericClassLoader constructed in the getter is recorded right after
                // construction, which feeds the restore step above on later calls.
                e.replace("$_ = $proceed($$);jrOldTemporaryClassLoader = new WeakReference($_);");
              }
            }
          });
        } catch (NotFoundException e) {
          // no temporary class loader method to patch
        }

        // Stays empty unless processAnnotations exists. The snippet is spliced into
        // jrInitWebModule's try block and uses that method's local jrLogger.
        String processAnnotations = "";
        if(JavassistUtil.hasDeclaredMethod(ctClass,"processAnnotations")){
          processAnnotations = "jrLogger.info(\"Rescanning annotations\");" +
                "processAnnotations(false);";
        }

        String reinitModuleExtensionContext = "";

        // Generated only when the WSEE extension factory class resolves, since the cast would not
        // compile otherwise. Without a moduleExtensionContext field, the context comes from
        // WebAppModuleExtensionContext.getInstance and the descriptor from the web app bean.
        if (hasExtensionFactory(cp)) {
          reinitModuleExtensionContext = "for (Iterator it = jrDependencies.iterator(); it.hasNext();) {" +
              "  Object d = it.next();" +
              "  jrLogger.info(\"Reinitializing dependency \" + MiscUtil.identityToString(d));" +
              (
                  JavassistUtil.hasDeclaredField(ctClass, "moduleExtensionContext")
                      ? "((JrWSEEAnnotationProcessingModuleExtensionFactory)d).jrReinitialize(moduleExtensionContext, appCtx, this, getStandardDescriptor());"
                      : "((JrWSEEAnnotationProcessingModuleExtensionFactory)d).jrReinitialize(weblogic.servlet.internal.WebAppModuleExtensionContext.getInstance(this), appCtx, this, ((weblogic.descriptor.DescriptorBean)getWebAppBean()).getDescriptor());"
              ) +
              "}";

        }

        // Returns false with no work once webapps are destroyed or when no registered context
        // reports dirty. Otherwise it sets the thread context loader to webClassLoader and returns
        // true, even when a step throws, since exceptions are only logged. Example: three
        // registered contexts with one dirty give dirtyModules size 1, so only that context gets
        // jrReinitializeSC, after the bean, annotation and dependency steps.
        CtMethod jrInitWebModule = CtNewMethod.make("public boolean jrInitWebModule() {" +
            "  if (webappsDestroyed)" +
            "     return false;" +
            "  Logger jrLogger = LoggerFactory.getLogger(\"WebLogic\");" +
            "  Object[] scs = jrWebAppServletContexts.toArray();" +
            "  jrLogger.info(\"Reinitialize module: \" + getId() + \" with \" + scs.length + \" WebAppServletContext's\");" +
            "  List dirtyModules = new ArrayList();" +
            "  for (int i = 0; i < scs.length; i++) {" +
            "    if (((JrWebAppServletContext)scs[i]).jrIsDirty()) {" +
            "      dirtyModules.add(scs[i]);" +
            "    }" +
            "  }" +
            "  jrLogger.info(\"We have \" + dirtyModules.size() + \" dirty modules in \" + getId());" +
            "  if (dirtyModules.size() == 0)" +
            "    return false;" +
            "  Thread.currentThread().setContextClassLoader(webClassLoader);" +
            "  StopWatch sw = jrLogger.createStopWatch(\"WebAppServlet-Reinit\");" +
            "  try {" +
            "    if (this.webappBean instanceof " + JrWebAppBean.class.getName() + ") {" +
            "      ((" + JrWebAppBean.class.getName() + ") this.webappBean).jrReinitializeWABean();" +
            "    }" +
            processAnnotations +
            reinitModuleExtensionContext +
            "    Object[] dms = dirtyModules.toArray();" +
            "    for (int i = 0; i < dms.length; i++) {" +
            "      ((JrWebAppServletContext) dms[i]).jrReinitializeSC();" +
            "    }" +
            "  } catch (Exception e) {" +
            "    jrLogger.error(e);" +
            "  } finally {" +
            "    sw.stop();" +
            "  }" +
            "  return true;" +
            "}", ctClass);
        ctClass.addMethod(jrInitWebModule);

        CtMethod register = CtNewMethod.make("public void jrRegisterReinitializeable(JrWebAppServletContext target) {" +
            "  jrWebAppServletContexts.add(target);" +
            "  LoggerFactory.getLogger(\"WebLogic\").info(\"Register '{}' for {}\", target, MiscUtil.identityToString(this));" +
            "}", ctClass);
        ctClass.addMethod(register);

        // The contains check keeps each dependency once, so a factory that registers twice is
        // still reinitialized only once per jrInitWebModule.
        CtMethod addDependency = CtNewMethod.make("public void addJrDependencyWeb(JrWSEEAnnotationProcessingModuleExtensionFactory dependency) {" +
            "  if (!jrDependencies.contains(dependency)) {" +
            "    LoggerFactory.getLogger(\"WebLogic\").info(\"Add module re-init depenecy {} for {}\", MiscUtil.identityToString(dependency), MiscUtil.identityToString(this));" +
            "    jrDependencies.add(dependency);" +
            "  }" +
            "}", ctClass);
        ctClass.addMethod(addDependency);

        // Registration runs after activate's own body, and removal runs before deactivate's body,
        // so the reloader sees the module only while it is active.
        ctClass.getDeclaredMethod("activate").
            insertAfter("org.zeroturnaround.jrebel.weblogic.WeblogicReloader.registerModule(this);");
        ctClass.getDeclaredMethod("deactivate").
            insertBefore("org.zeroturnaround.jrebel.weblogic.WeblogicReloader.removeModule(this);");

        // Both loadDescriptor and init notify the bean after they finish. A webappBean that is not
        // a JrWebAppBean is skipped.
        ctClass.getDeclaredMethod("loadDescriptor").insertAfter("if (this.webappBean instanceof " + JrWebAppBean.class.getName() + ") {" +
            "  ((" + JrWebAppBean.class.getName() + ") this.webappBean).jrStarted();" +
            "}");

        ctClass.getDeclaredMethod("init").insertAfter("if (this.webappBean instanceof " + JrWebAppBean.class.getName() + ") {" +
            "  ((" + JrWebAppBean.class.getName() + ") this.webappBean).jrStarted();" +
            "}");

      }
    }
  }

  /**
   * getOrNull returns null for a class the pool cannot find, so this is a plain presence test.
   */
  private boolean hasExtensionFactory(ClassPool cp) {
    return cp.getOrNull("weblogic.wsee.deploy.WSEEAnnotationProcessingModuleExtensionFactory") != null;
  }

  private boolean hasAnnotationProcessor(ClassPool cp) {
    return cp.getOrNull("weblogic.servlet.internal.WebAnnotationProcessorImpl") != null;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The generated code differs with these two presence flags, so cached output is keyed on them
    // to avoid reusing bytecode built for a different container setup.
    return CachingPolicy.keyOnFlags(new boolean[]{hasAnnotationProcessor(cp), hasExtensionFactory(cp)});
  }
}
