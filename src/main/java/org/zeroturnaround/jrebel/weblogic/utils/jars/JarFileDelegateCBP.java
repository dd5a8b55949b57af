/*
 * Instruments a jar file delegate class so that its entries can be filtered by a PathFilter set at
 * runtime. It adds two volatile fields with setters and getters, plus jrRemoveExtras to clear
 * both. It also adds jrAllow, which accepts an entry when no filter is set or when the filter
 * accepts its name; together these methods implement JrVirtualJarFile. The original entries body
 * is kept as __entries, and entries is rewritten to wrap that result.
 */
package org.zeroturnaround.jrebel.weblogic.utils.jars;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Used to filter delivered class resource entries through PathFilter.
 * Callers must be aware that skipped entries are consumed from the original iteration.
 */
public class JarFileDelegateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.util.zip");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.watcher");

    // Volatile, so a filter set by one thread is seen by other threads calling entries or jrAllow.
    ctClass.addField(CtField.make("private volatile PathFilter jrFilter;", ctClass));
    ctClass.addField(CtField.make("private volatile Object jrClassInfoFinder;", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrSetFilter(PathFilter filter) {"
        + "  jrFilter = filter;"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public PathFilter jrGetFilter() {"
        + "  return jrFilter;"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void  jrSetClassInfoFinder(Object classInfoFinder) {"
        + "  jrClassInfoFinder = classInfoFinder;"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Object jrGetClassInfoFinder() {"
        + "  return jrClassInfoFinder;"
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrRemoveExtras() {"
        + "  jrFilter = null;"
        + "  jrClassInfoFinder = null;"
        + "}", ctClass));

    // jrAllow applies the same rule entry by entry that the rewritten entries applies: a null
    // filter means every entry passes.
    ctClass.addMethod(CtNewMethod.make("public boolean jrAllow(ZipEntry ze) {"
        + "  return jrFilter == null || jrFilter.accept(ze.getName());"
        + "}", ctClass));

    ctClass.addInterface(cp.get(JrVirtualJarFile.class.getName()));

    CtMethod entries = ctClass.getDeclaredMethod("entries");
    // The copy must be taken before setBody replaces the original, because the new body calls
    // __entries to obtain the unfiltered entries.
    ctClass.addMethod(CtNewMethod.copy(entries, "__entries", ctClass, null));
    // Entries are wrapped only while a filter is set, and the filter is read once when entries is
    // called.
    entries.setBody("{"
        + "  PathFilter filter = jrFilter;"
        + "  if (filter != null) {"
        + "    return new FilteringIterator(__entries(), filter);"
        + "  }"

        + "  return __entries();"
        + "}");
  }

}
