/*
 * Rewrites a Jsr250Metadata class so that it remembers the objects it injects and can inject them
 * again later. The original inject body is copied to __inject. The start of inject is then
 * extended to record each new instance, together with the current naming context and EJB context,
 * and to skip any instance already recorded. The added jrReinjectInstances restores those contexts
 * and calls __inject for each recorded instance, after reinitializing the contributor and, when it
 * is a JrPojoEnvironmentBeanImpl, the environment bean. Recording only happens while
 * jrJ2eeComponentContributor is non-null.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Fixes Jsr250Metadata implementation.
 *
 */
public class Jsr250MetadataCBP extends CacheAwareJavassistClassBytecodeProcessor {
    /**
     * Monitor entered and exited around each reinjection run in the generated jrReinjectInstances.
     */
    public static final String MONITOR_NAME = "wl-Jsr250Metadata-refresh";

    /**
     * Adds an empty jrReinitialize(Jsr250Metadata) to the pool's view of J2eeComponentContributor,
     * so the call to it in the jrReinjectInstances source string can compile.
     */
    private void prepareDependencies(ClassPool cp) throws Exception {
        CtClass jccClass = cp.get("weblogic.j2ee.injection.J2eeComponentContributor");
        jccClass.addMethod(CtNewMethod.make(
            "public void jrReinitialize(Jsr250Metadata meta) {}"
            , jccClass));
    }

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the generated source use short type names; the two Jsr250Metadata
        // packages cover whichever variant the server provides.
        cp.importPackage("java.lang.ref");
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.jrebel.weblogic.jee.inject");
        cp.importPackage("com.oracle.pitchfork.inject"); // Jsr250Metadata
        cp.importPackage("com.bea.core.repackaged.springframework.jee.inject"); // Jsr250Metadata
        cp.importPackage("weblogic.ejb.container.internal");
        cp.importPackage("weblogic.j2ee.descriptor");
        cp.importPackage("weblogic.j2ee.injection");
        cp.importPackage("weblogic.jndi.factories.java");

        // Must run before jrReinjectInstances is compiled, because that method calls
        // jrReinitialize.
        prepareDependencies(cp);

        ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-Jsr250Metadata\");", ctClass));
        // Public so that code outside this class can set it; while it stays null, inject records
        // nothing.
        ctClass.addField(CtField.make("public J2eeComponentContributor jrJ2eeComponentContributor;", ctClass));
        ctClass.addField(CtField.make("public J2eeEnvironmentBean jrJ2eeEnvironmentBean;", ctClass));
        ctClass.addField(CtField.make("private final Set jrLiveInstances = WeakUtil.createWeakIdentityHashSet();", ctClass));
        ctClass.addField(CtField.make("private final Map jrEjbContexts = new WeakIdentityHashMap();", ctClass));
        ctClass.addField(CtField.make("private javax.naming.Context jrNamingContext;", ctClass));
        ctClass.addInterface(cp.get(JrJsr250Metadata.class.getName()));

        CtClass ejbContextManager = cp.get("weblogic.ejb.container.internal.EJBContextManager");
        CtMethod injectMethod = ctClass.getDeclaredMethod("inject");
        // The copy is taken before insertBefore, so __inject keeps the unmodified body.
        // Reinjection calls __inject rather than inject, because inject would return early for
        // instances that are already recorded.
        CtMethod copyMethod = CtNewMethod.copy(injectMethod, "__" + injectMethod.getName(), ctClass, null);

        ctClass.addMethod(copyMethod);

        // $1 is the instance being injected. On the first inject(obj), obj, the naming context and
        // its EJB context are stored and the original body runs. A second inject(obj) for the same
        // object returns before any injection. Failures of getEJBContext are swallowed, so only
        // the context map misses an entry.
        injectMethod.insertBefore(
            "if (jrJ2eeComponentContributor != null) {" +
            "  synchronized(jrLiveInstances) {" +
            "    if (jrLiveInstances.contains($1)) {" +
            "      jrLogger.info(\"Skip instance: \" +  MiscUtil.identityToString($1) + \", \" + $1.getClass() + \", \" + $1.getClass().getClassLoader());" +
            "      return;" +
            "    }" +
            "    if (jrLogger.isInfoEnabled()) {" +
            "      jrLogger.info(\"Recording instance: \" + componentName + \", \" + hashCode());" +
            "      jrLogger.info(\"Instance: \" +  MiscUtil.identityToString($1) + \", \" + $1.getClass() + \", \" + $1.getClass().getClassLoader());" +
            "    }" +
            "    jrNamingContext = " + WeblogicUtil.class.getName() + ".getCurrentNamingContext();" +
            "    jrLiveInstances.add($1);" +
            "    try {" +
            "      jrEjbContexts.put($1, EJBContextManager.getEJBContext());" +
            "    } catch (Exception e) {}" +
            "  }" +
            "}"
        );

        // Returns unless klass is the component class or one of its supertypes. With klass = Base
        // and a component class Impl that extends Base, reinjection proceeds. The instance set is
        // copied under the lock, so __inject runs without holding it. Each instance gets its
        // recorded EJB context pushed and popped around __inject. The cast type is read from
        // getEJBContext's return type at instrumentation time. The finally block exits the monitor
        // and pops the naming context even if an injection throws.
        ctClass.addMethod(CtNewMethod.make(
            "public void jrReinjectInstances(Class klass) {" +
            "  if (!klass.isAssignableFrom($0.componentClass)) {" +
            "    return;" +
            "  }" +

            "  if (jrLogger.isInfoEnabled()) {" +
            "    jrLogger.info(\"Reinjecting instance: {}, {}\", componentName, Integer.valueOf(hashCode()));" +
            "    jrLogger.info(\"Reinjecting instances for: {}, {}\", klass, klass.getClassLoader());" +
            "  }" +
            "  " + MonitorUtil.class.getName() + ".enter(\"" + MONITOR_NAME + "\");" +

            "  javaURLContextFactory.pushContext(jrNamingContext);" +
            "  try {" +
            "    if (jrJ2eeEnvironmentBean instanceof JrPojoEnvironmentBeanImpl) {" +
            "      ((JrPojoEnvironmentBeanImpl)jrJ2eeEnvironmentBean).jrReinitializePojoEnv();" +
            "    }" +
            "    jrJ2eeComponentContributor.jrReinitialize(this);" +
            "    ArrayList instances;" +
            "    synchronized(jrLiveInstances) {" +
            "      instances = new ArrayList(jrLiveInstances);" +
            "    }" +
            "    jrLogger.info(\"Reinjecting: {}, instances: {}\", componentName, Integer.valueOf(instances.size()));" +
            "    for (Iterator i = instances.iterator(); i.hasNext();) {" +
            "      Object instance = i.next();" +
            "      EJBContextManager.pushEjbContext((" + ejbContextManager.getDeclaredMethod("getEJBContext").getReturnType().getName() + ") jrEjbContexts.get(instance));" +
            "      try {" +
            "        __inject(instance);" +
            "      }" +
            "      finally {" +
            "        EJBContextManager.popEjbContext();" +
            "      }" +
            "    }" +
            "  }" +
            "  finally {" +
            "    " + MonitorUtil.class.getName() + ".exit(\"" + MONITOR_NAME + "\");" +
            "    javaURLContextFactory.popContext();" +
            "  }" +
            "}", ctClass));

        // Empties lifecycleCallbackMethods; the contributor calls this before reusing an existing
        // metadata object during a redeploy.
        ctClass.addMethod(CtNewMethod.make(
            "public void jrClear() {" +
            "   lifecycleCallbackMethods.clear();" +
            "}", ctClass));
    }

    @Override
    public boolean acceptPathAsClass(String classname) {
        // Also accepts any class name containing javaURLContextFactory, in addition to what the
        // superclass accepts.
        return classname.indexOf("javaURLContextFactory") != -1 || super.acceptPathAsClass(classname);
    }

    /**
     * The cached bytecode is keyed on EJBContextManager because the generated code embeds the name
     * of its getEJBContext return type.
     */
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        return CachingPolicy.keyOnClasses(
            cp,
                new String[]{"weblogic.ejb.container.internal.EJBContextManager"}
        );
    }
}
