/*
 * Makes the war class implement JrWar in one of two ways. If cleanupClassInfos is declared, the
 * work goes through the classInfos field whenever it is a JrClassfinderClassInfos:
 * jrReinitializeWar and jrRecordJarClasses delegate to it. In that case cleanupClassInfos also
 * returns early while the infos can be reinitialized. Otherwise init is extended to watch the
 * war's class directories with a FileMonitorAdapter, and jrReinitializeWar returns that monitor's
 * dirty state.
 */
package org.zeroturnaround.jrebel.weblogic.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicPlugin;

public class WarCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader loader, CtClass klass) throws Exception {
        // These imports let the injected code name its helper types, such as
        // JrClassfinderClassInfos, by simple name.
        cp.importPackage("org.zeroturnaround.jrebel.weblogic.ejb.container");
        cp.importPackage("org.zeroturnaround.javarebel.weblogic");
        
        klass.addInterface(cp.get(JrWar.class.getName()));

        // The presence of cleanupClassInfos decides which of the two implementations the class
        // receives.
        if (JavassistUtil.hasDeclaredMethod(klass, "cleanupClassInfos")) {
            // When classInfos is of another type, this reports no change.
            klass.addMethod(CtNewMethod.make("public boolean jrReinitializeWar() { " +
                                             " if (classInfos instanceof JrClassfinderClassInfos) {" +
                                             "  return ((JrClassfinderClassInfos)classInfos).jrReinitializeClassInfos();" +
                                             " } " +
                                             " return false; " +
                                             "}", klass));

            // Skipping cleanup keeps the class infos alive, so that a later jrReinitializeWar can
            // refresh them instead of starting empty.
            klass.getDeclaredMethod("cleanupClassInfos").insertBefore("if (classInfos instanceof JrClassfinderClassInfos && " +
                                            "((JrClassfinderClassInfos)classInfos).canReinitializeClassInfos()) {" +
                                            " return; " +
                                            "}");

            klass.addMethod(CtNewMethod.make("public void jrRecordJarClasses(Object servletContext) { " +
                                             " if (classInfos instanceof JrClassfinderClassInfos) { " +
                                             " ((JrClassfinderClassInfos) classInfos).jrRecordJarClasses(servletContext); " +
                                             "} }", klass));
        } else {
            // These imports cover File, Logger, LoggerFactory and FileMonitorAdapter in the
            // snippets below.
            cp.importPackage("java.io");
            cp.importPackage("org.zeroturnaround.javarebel");
            cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");

            // One logger is shared by all instances; it is used only for the monitoring message in
            // init.
            klass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"" + WeblogicPlugin.PRODUCT_PREFIX + "\");", klass));
            // Each war instance gets its own monitor, filled once by the code appended to init.
            klass.addField(CtField.make("private final FileMonitorAdapter fma = new FileMonitorAdapter();", klass));
            // After init, each directory in a copy of the argument array is replaced with its
            // WEB-INF/classes subdirectory; for example, app becomes app/WEB-INF/classes. The
            // caller's array is left as it is. Directory paths from getRebelPaths are then watched
            // recursively.
            klass.getDeclaredMethod("init").insertAfter(
                "File[] jrRoots = (File[]) java.util.Arrays.copyOf($1, $1.length); " +
                "for (int i = 0; i < jrRoots.length; i++) { " + 
                " if (jrRoots[i].isDirectory()) { " +
                "   jrRoots[i] = new File(jrRoots[i], \"WEB-INF/classes\"); " +
                " } " +
                "} " +
                "File[] fs = org.zeroturnaround.jrebel.weblogic.WeblogicUtil.getRebelPaths(jrRoots, true, false).getPaths(); " +
                "for (int i = 0; i < fs.length; i++) { " +
                " if (fs[i].isDirectory()) { " +
                "   fma.addRecursiveDir(fs[i]); " +
                " } " +
                "} " +
                "if (fma.hasAnyPaths()) { " +
                " jrLogger.info(\"Started monitoring paths for {}\", getURI()); " +
                "}");
            // The answer comes from the monitor that init filled; with no watched paths, the
            // result is whatever that monitor reports.
            klass.addMethod(CtNewMethod.make("public boolean jrReinitializeWar() { " +
                                             " return fma.isDirty(); " +
                                             "}", klass));
        }
    }
}
