/*
 * Rewrites a WebComponentContributor class so that redeploys reuse existing injection metadata and
 * class reloads can trigger reinjection. During a redeploy, newJsr250Metadata returns the entry
 * already stored in diClasses after clearing it. When createInstance exists, contribute also skips
 * names already in diClasses. containsAssignableClass is edited to add the superclass name of each
 * class it loads to its Set argument. The added jrContribute optionally contributes a new class
 * through the Spring context's enricher, then has every JrJsr250Metadata in diClasses reinject.
 * Which Spring lookup gets generated depends on the broker field and on whether
 * AbstractBeanManager exists.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Fixes WebComponentContributor implementation.
 * <p>
 * Does a bunch of different things for different spring versions
 *
 */
public class WebComponentContributorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("weblogic.ejb.container.injection");

        ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-WebComponentContributor\");", ctClass));

        // Adds the JrWebComponentContributor interface along with jrContribute and
        // isComponentClass.
        implementJrWebComponentContributor(cp, ctClass);

        CtMethod newJsr250MetadataMethod = ctClass.getDeclaredMethod("newJsr250Metadata");
        // $1 is the diClasses key. During a redeploy, an existing entry is cleared if it is a
        // JrJsr250Metadata and returned as is, so the original body never runs. The cast uses the
        // method's declared return type, which differs between the two metadata packages. Outside
        // a redeploy, or with no entry, the original body runs.
        newJsr250MetadataMethod.insertBefore(
                "{" +
                        "  if (" + WeblogicUtil.class.getName() + ".isRedeployActive()) {" +
                        "    Object o = diClasses.get($1);" +
                        "    if (o != null) {" +
                        "       if(o instanceof " + JrJsr250Metadata.class.getName() + ") {" +
                        "        ((" + JrJsr250Metadata.class.getName() + ")o).jrClear();" +
                        "      }" +
                        "      return (" + newJsr250MetadataMethod.getReturnType().getName() + ") o;" +
                        "    }" +
                        "  }" +
                        "}"
        );

        // skip contributing classes that are already known during a redeploy
        if (JavassistUtil.hasDeclaredMethod(ctClass, "createInstance")) {
            // $2 is the class name used as the diClasses key. getDeclaredMethod throws
            // NotFoundException if no contribute(EnricherI, String) is declared.
            ctClass.getDeclaredMethod("contribute", cp.get(new String[]{"com.oracle.pitchfork.interfaces.inject.EnricherI", String.class.getName()}))
                    .insertBefore("if (" + WeblogicUtil.class.getName() + ".isRedeployActive() && diClasses.get($2) != null) {" +
                            "  return;" +
                            "}");
        }

        // also record the superclass name of every loaded class
        CtMethod containsAssignableClassMethod = ctClass.getDeclaredMethod("containsAssignableClass");
        // Copies the method's first parameter into a local, because inside call.replace below $1
        // would refer to loadClass's arguments rather than the method's.
        containsAssignableClassMethod.addLocalVariable("__set", cp.get(Set.class.getName()));
        containsAssignableClassMethod.insertBefore("__set = $1;");
        containsAssignableClassMethod.instrument(new ExprEditor() {
            public void edit(MethodCall call) throws CannotCompileException {
                if ("loadClass".equals(call.getMethodName())) {
                    // $proceed performs the original loadClass and leaves its result in $_. If
                    // loading B extends A, "A" is added to the set. Only the direct superclass is
                    // recorded, and classes with no superclass, such as Object or interfaces, add
                    // nothing.
                    call.replace("$_ = $proceed($$);" +
                            "if ($_.getSuperclass() != null) " +
                            " __set.add($_.getSuperclass().getName());");
                }
            }
        });


    }

    private void implementJrWebComponentContributor(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        cp.importPackage("org.zeroturnaround.javarebel.integration.util.ReflectionUtil");
        cp.importPackage("org.zeroturnaround.jrebel.weblogic.jee.inject.JrGenericApplicationContext");
        cp.importPackage("com.oracle.pitchfork.interfaces.inject");
        cp.importPackage("org.springframework.jee.interfaces.inject");
        cp.importPackage("com.oracle.pitchfork.spi.bean.internal");

        ctClass.addInterface(cp.get(JrWebComponentContributor.class.getName()));

        // Decides whether jrContribute includes the contribute step; it is false when there is no
        // broker from which to obtain a Spring context.
        boolean contributeOnReinitialize = true;

        if (!JavassistUtil.hasDeclaredField(ctClass, "webCompContributorBroker")) {
            // no broker to obtain the spring context from
            contributeOnReinitialize = false;
        } else if (hasAbstractBeanManager(cp)) {
            // spring context is reachable through the bean manager
            ctClass.addMethod(CtNewMethod.make(
                    "private Object jrGetSpringContext() {" +
                            "  AbstractBeanManager bm = (AbstractBeanManager) ReflectionUtil.getFieldValue($0.webCompContributorBroker, \"beanManager\");" +
                            "  return bm.getSpringBeanFactory();" +
                            "}", ctClass));
        } else {
            // spring context is held directly by the broker
            ctClass.addMethod(CtNewMethod.make("" +
                    "private Object jrGetSpringContext() {" +
                    "  return ReflectionUtil.getFieldValue($0.webCompContributorBroker, \"springBeanFactory\");" +
                    "}", ctClass));
        }
        // When contribution is enabled and useDI is set, a class not yet in diClasses is
        // contributed through the enricher, but only if the Spring context is a
        // JrGenericApplicationContext. In every case, each JrJsr250Metadata value then gets
        // jrReinjectInstances(klass), which filters by its own component class.
        ctClass.addMethod(CtNewMethod.make("" +
                "public void jrContribute(Class klass) {" +
                "  jrLogger.trace(\"Reinitializing WebComponentContributor for {}\", klass);" +
                (contributeOnReinitialize ?
                        "  if ($0.useDI && !$0.diClasses.containsKey(klass.getName())) {" +
                                "    Object context = jrGetSpringContext();" +
                                "    if (context instanceof JrGenericApplicationContext) {" +
                                "      jrLogger.trace(\"Invoking contribute for {}\", klass);" +
                                "      contribute((EnricherI) ((JrGenericApplicationContext) context).jrGetEnricher(), klass.getName());" +
                                "    }" +
                                "  }" : "") +
                "  for (Iterator i = diClasses.values().iterator(); i.hasNext(); ) {" +
                "    Object o = i.next();" +
                "    if (o instanceof " + JrJsr250Metadata.class.getName() + ") {" +
                "      ((" + JrJsr250Metadata.class.getName() + ") o).jrReinjectInstances(klass);" +
                "    }" +
                "  }" +
                "}", ctClass));

        // Tries the pitchfork package first, then the repackaged one; if neither exists, the
        // second NotFoundException propagates.
        CtClass jmClass;
        try {
            jmClass = cp.get("com.oracle.pitchfork.inject.Jsr250Metadata");
        } catch (NotFoundException e) {
            jmClass = cp.get("com.bea.core.repackaged.springframework.jee.inject.Jsr250Metadata");
        }
        // Returns true as soon as any metadata's component class is klass or a subclass of it.
        // Values of another type are logged and skipped, and an empty diClasses gives false.
        ctClass.addMethod(CtNewMethod.make("" +
                "public boolean isComponentClass(Class klass) {" +
                "  for (Iterator i = diClasses.values().iterator(); i.hasNext(); ) {" +
                "    Object o = i.next();" +
                "    if (o instanceof " + jmClass.getName() + ") {" +
                "      Class componentClass = ((" + jmClass.getName() + ") o).getComponentClass();" +
                "      if (klass.isAssignableFrom(componentClass)) {" +
                "        return true;" +
                "      }" +
                "    } else {" +
                "      jrLogger.warn(\"diClass is not instance of {}\", \"" + jmClass.getName() + "\");" +
                "    }" +
                "  }" +
                "  return false;" +
                "}", ctClass));

    }

    private boolean hasAbstractBeanManager(ClassPool cp) {
        // getOrNull returns null instead of throwing when the class is absent.
        return cp.getOrNull("com.oracle.pitchfork.spi.bean.internal.AbstractBeanManager") != null;
    }

    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // Keys the cache on the three class lookups that decide the generated code: the Spring
        // context accessor and the Jsr250Metadata package used in isComponentClass.
        return CachingPolicy.keyOnFlags(new boolean[]{
                hasAbstractBeanManager(cp),
                cp.getOrNull("com.oracle.pitchfork.inject.Jsr250Metadata") != null,
                cp.getOrNull("com.bea.core.repackaged.springframework.jee.inject.Jsr250Metadata") != null
        });
    }
}
