/*
 * Replaces hasAnnotation in the target detector class with a body that delegates to two added
 * static methods. jrGetAnnotationDetector reads a class's bytes from the ClassFinder's source and
 * parses them with an ASM ClassReader into a fresh detector. When the finder implements
 * AnnotationDetectorCacheHolder, it consults and fills that finder's map. jrHasAnnotation then
 * searches upward through the class, its superclass chain and its interfaces, building each
 * detector through the first method.
 */
package org.zeroturnaround.jrebel.weblogic.utils;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * <p>Reimplements <code>AnnotationDetector.hasAnnotation(String className, ClassFinder finder)</code> method.</p>
 * <p/>
 * <p>A class under the same name can carry the annotation before an update and lose it
 * after the update (or vice versa). The reimplementation in
 * <code>jrGetAnnotationDetector</code> and <code>jrHasAnnotation</code> does not cache
 * results for classes loaded from file URLs.</p>
 */
public class AnnotationDetectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("com.bea.objectweb.asm");
    cp.importPackage("org.objectweb.asm");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage(ResourceUtils.class.getName());
    cp.importPackage(AnnotationDetectorCacheHolder.class.getName());
    // Importing the target class itself lets the injected source refer to its nested types, such
    // as AnnotationDetector, by simple name.
    cp.importPackage(ctClass.getName()); // for inner class

    // The helpers must be added before hasAnnotation is rewritten, because setBody compiles a call
    // to jrHasAnnotation and would fail if that method did not yet exist.
    reimplementHasAnnotation(ctClass);

    // $1 and $2 are the original className and finder parameters, passed through unchanged.
    ctClass.getDeclaredMethod("hasAnnotation").setBody("{"
      + "  return jrHasAnnotation($1, $2);"
      + "}");
  }

  private void reimplementHasAnnotation(CtClass ctClass) throws CannotCompileException {
    // A cache hit skips reading the source entirely. Null is returned when the finder has no
    // source for the name or when opening or parsing throws, and the stream is closed in finally
    // in both the success and failure paths. A detector is stored only when a cache exists.
    ctClass.addMethod(CtMethod.make("private static AnnotationDetector jrGetAnnotationDetector(String className, ClassFinder finder) {"
      + "  Map cache = finder instanceof AnnotationDetectorCacheHolder"
      + "      ? ((AnnotationDetectorCacheHolder) finder).getCachedAnnotationDetectorResults()"
      + "      : null;"
      + "  if (cache != null && cache.containsKey(className))"
      + "    return (AnnotationDetector) cache.get(className);"
      + "  try {"
      + "    Source source = finder.getClassSource(className);"
      + "    if (source == null)"
      + "      return null;"
      + "    InputStream is = source.getInputStream();"
      + "    try {"
      + "      AnnotationDetector detector = new AnnotationDetector();"
      + "      new ClassReader(is).accept(detector, 7);"
      + "      if (cache != null && !ResourceUtils.isFileURL(source.getURL()))"
      + "        cache.put(className, detector);"
      + "      return detector;"
      + "    }"
      + "    finally {"
      + "      is.close();"
      + "    }"
      + "  }"
      + "  catch (Exception e) {"
      + "    return null;"
      + "  }"
      + "}", ctClass));

    // Returns false when no detector can be built, so an unreadable supertype ends that branch of
    // the search instead of failing. Slash-separated internal names are turned into dotted names
    // before recursing; for example, superName java/lang/Object becomes java.lang.Object and is
    // looked up through the same finder. The superclass is searched before any interface, and the
    // first true result stops the search.
    ctClass.addMethod(CtMethod.make("private static boolean jrHasAnnotation(String className, ClassFinder finder) {"
      + "  AnnotationDetector annotationDetector = jrGetAnnotationDetector(className, finder);"
      + "  if (annotationDetector == null)"
      + "    return false;"
      + "  if (annotationDetector.annotationPresent) {"
      + "    return true;"
      + "  }"
      + "  if (annotationDetector.superName != null) {"
      + "    String superClassName = annotationDetector.superName.replace('/', '.');"
      + "    if (jrHasAnnotation(superClassName, finder)) {"
      + "      return true;"
      + "    }"
      + "  }"
      + "  if (annotationDetector.interfaces != null) {"
      + "    for (int i = 0; i < annotationDetector.interfaces.length; ++i) {"
      + "      String interfaceName = annotationDetector.interfaces[i].replace('/', '.');"
      + "      if (jrHasAnnotation(interfaceName, finder)) {"
      + "        return true;"
      + "      }"
      + "    }"
      + "  }"
      + "  return false;"
      + "}", ctClass));
  }

}
