/*
 * Rewrites the stub generator class so that RMI stubs are regenerated when the class they were
 * made for is reloaded. In getStubClass, each hotCodeGenClass call first records, for a reloadable
 * source class, the StubInfo and class loader in two weak maps and registers one shared static
 * instance as a hierarchy reload listener. On a class event that instance reads both entries back
 * and reloads the stub's interfaces. It then calls hotCodeGenClass again, resets the stub's static
 * initialized field and invokes its ensureInitialized by reflection. Constructors also set a
 * reinitializable flag when their first argument carries a reloadable source class.
 */
package org.zeroturnaround.jrebel.weblogic.rmi;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StubGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * Process stub gen class
     */
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the injected source below use simple names such as Map, WeakHashMap,
        // WeakReference, ReloaderFactory, StubGenerator and StubInfo; without them those snippets
        // would not compile.
        cp.importPackage("java.util");
        cp.importPackage("java.lang.ref");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("weblogic.rmi.internal");

        // instead of generating a stub watch the original class and mark
        // when we need to regenerate the stub if its out of sync
        ctClass.addField(CtField.make("private boolean reinitializable = false;", ctClass));
        // jrReinitializable exposes the flag, which stays false unless a constructor check sets
        // it.
        ctClass.addMethod(CtNewMethod.make("public boolean jrReinitializable() { " +
                " return reinitializable;}", ctClass));

        // mark the generator as reinitializable when the source class is reloadable
        CtConstructor[] constructors = ctClass.getDeclaredConstructors();
        // Each constructor declared at this point gets a check appended after its body. When its
        // first argument implements JrReinitializable, the flag takes the reloadability of that
        // argument's source class; any other argument leaves it false.
        for ( int i=0; i<constructors.length; i++ ) {
            constructors[i].insertAfter("if ($1 instanceof " + JrReinitializable.class.getName() +
                    ") {" +
                    " Class klass = ((" + JrReinitializable.class.getName() + ")$1).jrSourceClass(); " +
                    " reinitializable = ReloaderFactory.getInstance().isReloadableClass(klass);}");
        }

        // This no-arg constructor is added after the loop, so it carries no check and keeps the
        // flag false; the static __LISTENER field below needs it to create its instance.
        ctClass.addConstructor(CtNewConstructor.defaultConstructor(ctClass));

        // add class event listener capabilities
        ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
        // The interface is added first so that PRIORITY_DEFAULT resolves in this source; the value
        // is 200 below that default.
        ctClass.addMethod(CtNewMethod.make("public int priority() {return PRIORITY_DEFAULT - 200;}", ctClass));

        // have a usable stubgenerator at hand
        ctClass.addField(CtField.make("private static final StubGenerator __LISTENER = new StubGenerator();",
                ctClass));
        // Weak keys let an entry drop once its source class is unreachable. Both maps store
        // WeakReference values because a strong StubInfo (which records its source class) or
        // loader value would keep the key reachable.
        ctClass.addField(CtField.make("private static final Map classToStubInfo = new WeakHashMap();",
                ctClass));
        // Both maps are keyed by the same source class and are filled together. The listener reads
        // each of them for the class it is told about and returns early when the StubInfo
        // reference is missing or cleared.
        ctClass.addField(CtField.make("private static final Map classToClassLoader = new WeakHashMap();",
                ctClass));

        // on class events re-run the stub generation, then reset the static
        // "initialized" flag of the stub and initialize it again
        ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) { " +
                             " Logger log = LoggerFactory.getInstance().productPrefix(\"Weblogic-StubGenerator\");" +
                             " StopWatch sw = log.createStopWatch(\"RegenerateStub\");" +
                             " try {" +
                             "   if (log.isTraceEnabled()) {" +
                             "       log.trace(\"Regenerate stub for \" + klass);" +
                             "   }" +
                             "   WeakReference stubInfoRef = (WeakReference) classToStubInfo.get(klass);" +
                             "   StubInfo stubInfo = stubInfoRef == null ? null : (StubInfo) stubInfoRef.get();" +
                             "   if (stubInfo == null) {" +
                             "       if (log.isTraceEnabled())" +
                             "          log.trace(\"StubInfo gone ? \" + klass);" +
                             "       return;" +
                             "   }" +
                             "   WeakReference loaderRef = (WeakReference) classToClassLoader.get(klass);" +
                             "   ClassLoader classLoader = (ClassLoader) loaderRef.get();" +
                             "   if (classLoader == null) {" +
                             "       if (log.isTraceEnabled())" +
                             "          log.trace(\"ClassLoader gone ? \" + klass);" +
                             "       return;" +
                             "   }" +
                             "   for (int i = 0; i < stubInfo.getInterfaces().length; i++) {" +
                             "       ReloaderFactory.getInstance().checkAndReload(stubInfo.getInterfaces()[i]);" +
                             "   }" +
                             "   Class stubClass = hotCodeGenClass(stubInfo, classLoader);" +
                             "   try {" +
                             "       java.lang.reflect.Field f = stubClass.getDeclaredField(\"initialized\");" +
                             "       f.setAccessible(true);" +
                             "       f.set(null, Boolean.FALSE);" +
                             "       java.lang.reflect.Method m = stubClass.getDeclaredMethod(\"ensureInitialized\", " +
                                       "new Class[] { StubInfo.class });" +
                             "       m.setAccessible(true);" +
                             "       m.invoke(null, new Object[]{stubInfo});" +
                             "   } catch (Exception e) {" +
                             "       log.error(e);" +
                             "   }" +
                             "   if (log.isTraceEnabled())" +
                             "       log.trace(\"Stub done for \" + klass);" +
                             " } finally {" +
                             "   sw.stop();" +
                             " } " +
                             "}", ctClass));

        // instrument the getStubClass method so as to intercept the stubgen
        // and remember what is needed to regenerate the stub later
        CtMethod m = ctClass.getDeclaredMethod("getStubClass");
        // Only getStubClass is rewritten. The hotCodeGenClass call inside onClassEvent is not
        // touched, so regenerating a stub does not register the class again.
        m.instrument( new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // Only calls named hotCodeGenClass are replaced; every other call in getStubClass
                // keeps its bytecode.
                if ("hotCodeGenClass".equals(m.getMethodName())) {
                    // $1 is the call's StubInfo argument, cast to JrReinitializable, and $2 its
                    // ClassLoader. For a reloadable source class the shared listener is registered
                    // for the class hierarchy and both maps get fresh weak entries, replacing
                    // earlier ones for that class. Then $proceed($$) makes the original call and
                    // its result becomes the call's value, so stub generation itself is unchanged.
                    m.replace("Class klass = ((" + JrReinitializable.class.getName() +
                                     ")$1).jrSourceClass();" +
                              "if (ReloaderFactory.getInstance().isReloadableClass(klass)) {" +
                              "  ReloaderFactory.getInstance().addHierarchyReloadListener(klass, __LISTENER);" +
                              "  classToStubInfo.put(klass, new WeakReference($1));" +
                              "  classToClassLoader.put(klass, new WeakReference($2));" +
                              "}" +
                              "$_ = $proceed($$);");
                }
            }
        });
    }

}
