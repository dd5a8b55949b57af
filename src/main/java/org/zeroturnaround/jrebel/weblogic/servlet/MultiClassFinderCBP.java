/*
 * Limits which jar class finders entries() scans while a redeploy is active, and gives the class a
 * map for cached annotation detector results. Each call to entries inside entries() is replaced. A
 * jar finder backed by a zip finder is scanned only if the zip has rebel.xml or its name ends with
 * "_wl_cls_gen.jar"; other jars yield an empty enumeration. Any other finder, or any call made
 * outside a redeploy, runs unchanged.
 */
package org.zeroturnaround.jrebel.weblogic.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicPlugin;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;
import org.zeroturnaround.jrebel.weblogic.utils.AnnotationDetectorCacheHolder;

public class MultiClassFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass klass) throws Exception {
        // Classes without their own entries method are left unchanged, including the interface and
        // map below.
        if (!JavassistUtil.hasDeclaredMethod(klass, "entries")) return;
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("weblogic.utils.classloaders");
        // $0 is the finder being asked for entries. For example, "lib.jar" without rebel.xml logs
        // at info level and yields EMPTY, while "x_wl_cls_gen.jar" is scanned.
        klass.getDeclaredMethod("entries").instrument(new JavassistUtil.MethodCallReplaceEditor("entries", 
            "if (" + WeblogicUtil.class.getName() + ".isRedeployActive()) { " +
            " Logger jrLogger = LoggerFactory.getLogger(\"" + WeblogicPlugin.PRODUCT_PREFIX + "\"); " +
            " if ($0 instanceof JarClassFinder && ((JarClassFinder)$0).getDelegate() instanceof ZipClassFinder) {" +
            "  ZipClassFinder zipClassFinder = (ZipClassFinder)((JarClassFinder)$0).getDelegate(); " +
            "  String zipName = zipClassFinder.getZipFile().getName(); " +
            "  if (zipClassFinder.getSource(\"rebel.xml\") != null) { " +
            "   jrLogger.trace(\"scanning for jar with rebel.xml {}\", zipName); " +
            "   $_ = $proceed($$); " +
            "  } else if (!zipName.endsWith(\"_wl_cls_gen.jar\")) { " +
            "   jrLogger.info(\"skipping scanning static jar {}\", zipName); " +
            "   $_ = weblogic.utils.enumerations.EmptyEnumerator.EMPTY; " +
            "  } else { " +
            "   jrLogger.trace(\"scanning for auto-generated jar {}\", zipName); " +
            "   $_ = $proceed($$); " +
            "  } " +
            " } else { " +
            "  jrLogger.trace(\"scanning {} class finder for changed servlet classes\", $0); " +
            "  $_ = $proceed($$); " +
            " } " +
            "} else { " +
            " $_ = $proceed($$); " +
            "}"));

        // The map is created once per instance and returned itself, not a copy, so every caller
        // reads and writes the same results.
        klass.addInterface(cp.get(AnnotationDetectorCacheHolder.class.getName()));
        klass.addField(CtField.make("private final Map jrScanResults = new java.util.concurrent.ConcurrentHashMap();", klass));
        klass.addMethod(CtMethod.make("public Map getCachedAnnotationDetectorResults() { " +
                                      " return jrScanResults; " +
                                      "}", klass));
    }
}
