/*
 * Changes newInstance so that class info finders are reused and refreshed across reloads. Before
 * the original body runs, an argument whose virtualJarFile is a JrVirtualJarFile holding a
 * JrClassfinderClassInfos finder has that finder soft-reinitialized, and the finder is returned at
 * once. Inside the body, each lookupCachedObject call first clears its cache for metadata while
 * ServletContainerInitializerHelper.isReloading() is true on the current thread. A
 * JrClassfinderClassInfos result is given jrInitHelper with the same argument after the body.
 */
package org.zeroturnaround.jrebel.weblogic.servlet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassInfoFinderFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader loader, CtClass klass) throws Exception {
        cp.importPackage("org.zeroturnaround.jrebel.weblogic.utils.jars");
        cp.importPackage("org.zeroturnaround.javarebel.weblogic");
        cp.importPackage("weblogic.application.utils.annotation");

        CtMethod newInstance = klass.getDeclaredMethod("newInstance");

        newInstance.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // $0 is the object lookupCachedObject is called on. Outside a reload the call runs
                // exactly as before, and in both cases its result is kept.
                if ("lookupCachedObject".equals(m.getMethodName())) {
                    m.replace("if (" + ServletContainerInitializerHelper.class.getName() + ".isReloading())" +
                                             "$0.clearCache(metadata);" +
                                             "$_ = $proceed($$);");
                }
            }
        });
        // The original body is reached only when the jar is not a JrVirtualJarFile or its finder
        // is not a JrClassfinderClassInfos.
        newInstance.insertBefore("if ($1.virtualJarFile instanceof JrVirtualJarFile) {" +
                                 " JrVirtualJarFile v = (JrVirtualJarFile)$1.virtualJarFile; " +
                                 " if (v.jrGetClassInfoFinder() instanceof JrClassfinderClassInfos) { " +
                                 "   ((JrClassfinderClassInfos)v.jrGetClassInfoFinder()).jrSoftReinitializeClassInfos(); " +
                                 "   return (ClassInfoFinder)v.jrGetClassInfoFinder();" +
                                 " } " +
                                 "}");
        // Any other result type is returned untouched.
        newInstance.insertAfter("if ($_ instanceof JrClassfinderClassInfos) { " +
                                " ((JrClassfinderClassInfos) $_).jrInitHelper($1); " +
                                "}");
    }
}
