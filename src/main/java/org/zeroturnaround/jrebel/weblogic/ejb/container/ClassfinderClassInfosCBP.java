/*
 * Rewrites a WebLogic class-info scanner class at load time with Javassist. It adds a logger and a
 * helper field, makes getClassInfoFromSource skip sources that are not class files, and filters
 * virtual-jar scanning by rebel paths. It also adds the jr methods that reinitialize, prune and
 * query the scanned ClassInfos. The helper is created by patched constructors right after their
 * populateClassInfos call, or by jrInitHelper where ClassInfoFinderFactory exists; until then the
 * reinitialize methods return false and jrGetCompositeClassFinder returns null. Where the
 * four-argument populateClassInfos exists, the class also becomes a JrScannedPathsTracker, and the
 * inner task classes it constructs have their call() wrapped with tracker enter and exit.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.weblogic.JrClassfinderClassInfos;
import org.zeroturnaround.javarebel.weblogic.JrFileSource;
import org.zeroturnaround.javarebel.weblogic.JrScannedPathsTracker;
import org.zeroturnaround.jrebel.weblogic.ClassBytecodeCache;
import org.zeroturnaround.jrebel.weblogic.utils.FilteredRebelPaths;

/**
 * Every patch in process edits the same CtClass, so later snippets can use the fields added
 * earlier (jrLog, helper) and the short names imported at the top.
 */
public class ClassfinderClassInfosCBP extends CacheAwareJavassistClassBytecodeProcessor {


  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source strings are compiled against this pool, so these imports let them use
    // short names such as ClassInfo, StopWatch, ClassFinder and ZipSource.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.util.zip");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.weblogic");
    cp.importPackage("org.zeroturnaround.javarebel.myfaces");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.utils.jars");

    // helper starts as null, which is why each added method checks it before delegating.
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"WebLogic-ClassInfos\");", ctClass));
    ctClass.addField(CtField.make("private ClassfinderClassInfosHelper helper = null;", ctClass));

    // Each of these two patches returns without change when its target method is missing, so both
    // can be applied to any server version.
    optimizeGetClassInfoFromSourceMethod(ctClass, cp);
    patchPCIWithVirtualJar(cp, ctClass);

    ctClass.addInterface(cp.get(JrClassfinderClassInfos.class.getName()));

    // The clear of computedDependentImplementations is spliced into the source only when the
    // target declares that field, so the same method compiles on versions without it; the reload
    // itself is left to the helper.
    ctClass.addMethod(CtNewMethod.make(
          "public boolean jrSoftReinitializeClassInfos() {"+
            "  if (helper == null)" +
            "    return false;" +
            ((JavassistUtil.hasDeclaredField(ctClass, "computedDependentImplementations")) ? "computedDependentImplementations.clear();" : "") +
            "  return helper.softReinitialize();" +
          "}", ctClass));

    ctClass.addMethod(
        CtNewMethod.make(
          "public boolean jrReinitializeClassInfos() {" +
            "  if (helper == null)" +
            "    return false;" +
            ((JavassistUtil.hasDeclaredField(ctClass, "computedDependentImplementations"))?"computedDependentImplementations.clear();" : "") +
            "  return helper.reinitialize();" +
          "}", ctClass));

    ctClass.addMethod(
        CtNewMethod.make(
          "private void addDependencies(Set save, Object klass) {" +

          "  ClassInfo ci = (ClassInfo)classInfos.get(klass);" +
          "  if (ci != null && save.add(klass)) {" +
          "    String superClassName = ci.getSuperClassName();" +
          "    if (superClassName != null) {" +
          "      addDependencies(save, superClassName);" +
          "    }" +
          "    List interfaces = ci.getInterfaceNames();" +
          "    for (Iterator it = interfaces.iterator(); it.hasNext();) {" +
          "      addDependencies(save, it.next());" +
          "    }" +
          "  }" +
          "}", ctClass));

    // Prunes classInfos to the entries still needed. It keeps every class loaded from a file URL,
    // with its scanned ancestors, plus the class-level annotation names and annotated classes
    // those file classes list. Entries outside that set, such as jar classes unrelated to them,
    // are removed, because retainAll on keySet removes the map entries themselves. The log reports
    // save.size() of classInfos.size() before the removal. It returns false without touching the
    // map when there is no helper or the helper cannot reinitialize.
    ctClass.addMethod(
        CtNewMethod.make(
          "public boolean canReinitializeClassInfos() {" +
          "  if (helper == null || !helper.canReinitialize())" +
          "    return false;" +
          "  StopWatch sw = jrLog.createStopWatch(\"ClassfinderClassInfos#classInfos#filter\");" +
          "  try {" +
          "    Set save = new HashSet();" +
          "    Set later = new HashSet();" +
          "    for (Iterator it = classInfos.keySet().iterator(); it.hasNext();) {" +
          "      Object klass = it.next();" +
          "      ClassInfo ci = (ClassInfo)classInfos.get(klass);" +
          "      if (ResourceUtils.isFileURL(ci.getUrl())) {" +
          "        addDependencies(save, klass);" +
          "        later.add(ci);" +
          "      }" +
          "    }" +
          "    for (Iterator it = later.iterator(); it.hasNext();) {" +
          "      ClassInfo ci = (ClassInfo) it.next();" +
          "      save.addAll(ci.getClassLevelAnnotationNames());" +
          "      save.addAll(ci.getAnnotatedClasses());" +
          "    }" +
          "    jrLog.info(\"Save ClassInfos for \" + save.size() + \" of \" + classInfos.size() + \" classes\");" +
          "    classInfos.keySet().retainAll(save);" +
          "    return true;" +
          "  } finally {" +
          "    sw.stop();" +
          "  }" +
          "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Object jrGetCompositeClassFinder() {" +
        "  if (helper == null)" +
        "    return null;" +
        "  return helper.jrGetClassFinder();" +
        "}", ctClass));

    // Collects jar-loaded classes that carry at least one class-level annotation and converts
    // their names from slash to dot form (a/b/C becomes a.b.C). It records them only when at least
    // one was found. servletContext must be a RebelServletContext, or the cast throws.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrRecordJarClasses(Object servletContext) {" +
      "  StopWatch sw = jrLog.createStopWatch(\"ClassfinderClassInfos#recordJarClasses\");" +
      "  try {" +
      "    Set classesFromJar = new HashSet();" +
      "    for(Iterator iter = classInfos.values().iterator(); iter.hasNext(); ) {" +
      "      weblogic.application.utils.annotation.ClassInfo classInfo = (weblogic.application.utils.annotation.ClassInfo) iter.next();" +
      "      if (ResourceUtils.isJarURL(classInfo.getUrl()) && !classInfo.getClassLevelAnnotationNames().isEmpty()) {" +
      "        classesFromJar.add(classInfo.getClassName().replace('/','.'));" +
      "      }" +
      "    }" +
      "    if (!classesFromJar.isEmpty()) {" +
      "      ClassSourceTracker.recordJarClasses((RebelServletContext) servletContext, classesFromJar, \"ClassfinderClassInfos\");" +
      "    }" +
      "  } finally {" +
      "    sw.stop();" +
      "  }" +
      "}", ctClass));

    // jrPopulateClassInfos is added in both branches. It forwards only when the matching
    // populateClassInfos overload exists; otherwise calling it logs an error, with an
    // IllegalAccessException attached for the stack trace.
    try {
      ctClass.getDeclaredMethod("populateClassInfos", cp.get(new String[] {"weblogic.utils.classloaders.ClassFinder"}));
      ctClass.addMethod(CtNewMethod.make(
          "public void jrPopulateClassInfos(Object classFinder) {"+
          "  populateClassInfos((ClassFinder)classFinder);" +
          "}", ctClass));
    } catch (NotFoundException ex) {
      ctClass.addMethod(CtNewMethod.make(
              "public void jrPopulateClassInfos(Object classFinder) {"+
          "  jrLog.error(\"Illegal access to jrPopulateClassInfos(Object classFinder)\", new IllegalAccessException());" +
          "}", ctClass));
    }
    
    // The same pattern is used for the overload that also takes annotation classes.
    try {
      ctClass.getDeclaredMethod("populateClassInfos", cp.get(new String[] {"weblogic.utils.classloaders.ClassFinder", Class[].class.getName()}));
      ctClass.addMethod(CtNewMethod.make(
          "public void jrPopulateClassInfos(Object classFinder, Class[] annotations) {"+
          "  populateClassInfos((ClassFinder)classFinder, annotations);" +
          "}", ctClass));
    } catch (NotFoundException ex) {
      ctClass.addMethod(CtNewMethod.make(
              "public void jrPopulateClassInfos(Object classFinder, Class[] annotations) {"+
          "  jrLog.error(\"Illegal access to jrPopulateClassInfos(Object classFinder, Class[] annotations)\", new IllegalAccessException());" +
          "}", ctClass));
    }

    // This method is added unconditionally; its argument must be a ClassFinder, or the cast
    // throws.
    ctClass.addMethod(CtNewMethod.make(
          "public String jrGetClassPath(Object classFinder) {"+
          "  return ((ClassFinder)classFinder).getClassPath();" +
          "}", ctClass));

    // jrInitHelper is added only where ClassInfoFinderFactory exists. It builds the helper from
    // the Params class finder and component annotations, and does nothing if a helper already
    // exists or the params carry no class finder.
    if (cp.getOrNull("weblogic.application.utils.annotation.ClassInfoFinderFactory") != null) {
      ctClass.addMethod(CtMethod.make(
        "public void jrInitHelper(Object paramsArg) {" +
        "  ClassInfoFinderFactory$Params params = (ClassInfoFinderFactory$Params) paramsArg;" +
        "  if (helper == null && params.classFinder != null) {" +
        "    helper = new ClassfinderClassInfosHelper(this, ClassFinder.class, DirectoryClassFinder.class, FileSource.class," +
        " params.classFinder, params.componentAnnotations);" +
        "  }" +
        "}", ctClass));
    }

    patchConstructorsToCreateHelper(ctClass);

    implementJrScannedPathsTracker(cp, cl, ctClass);

    logBrokenClassInfos(cp, ctClass);
  }

  /**
   * Touches only the five-parameter getAnnotatedClasses overloads. Each getCodeSourceUrl call
   * there keeps its original result, but when that result is null the whole ClassInfo (the call
   * target $0) is logged, so the broken entry can be identified.
   */
  private void logBrokenClassInfos(ClassPool cp, CtClass ctClass)
                                throws NotFoundException, CannotCompileException
  {
    for(CtMethod getAnnotatedClasses: ctClass.getDeclaredMethods("getAnnotatedClasses")) {
      if (getAnnotatedClasses.getParameterTypes().length == 5) {
        getAnnotatedClasses.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("getCodeSourceUrl".equals(m.getMethodName())) {
              m.replace("$_ = $proceed($$);" +
              		"if ($_ == null) {" +
                    "  jrLog.error(\"CodeSourceUrl null in ClassInfo { class=\" + $0.getClassName() + \", " +
                    "super=\" + $0.getSuperClassName() + \", " +
                    "interfaces=\" + $0.getInterfaceNames() + \", " +
                    "annotations=\" + $0.getClassLevelAnnotationNames() + \", " +
                    "fieldAnnotations=\" + $0.getFieldAnnotations() + \", " +
                    "methodAnnotations=\" + $0.getMethodAnnotations() + \" }\");" +
                  "}"
              );
            }
          }
        });
      }
    }
  }

  /**
   * Only constructors that call super, and not this(...), are patched, so each object runs the
   * patch once. In them, a populateClassInfos call whose first parameter is a ClassFinder is
   * followed by creating the helper with the same arguments ($$). This means the helper exists as
   * soon as the initial scan returns.
   */
  private void patchConstructorsToCreateHelper(CtClass ctClass) throws CannotCompileException {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor c = constructors[i];
      if (c.callsSuper()) {
        c.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("populateClassInfos") &&
                m.getSignature().startsWith("(Lweblogic/utils/classloaders/ClassFinder;"))
            {
              m.replace(
                  "$_ = $proceed($$);" +
                  "this.helper = new ClassfinderClassInfosHelper(this, ClassFinder.class," +
                  " DirectoryClassFinder.class, FileSource.class, $$);"
              );
            }
          }
        });

        // The constructor body runs between startUsing and endUsing on the shared
        // ClassBytecodeCache. The true flag makes endUsing run even when the constructor throws,
        // so the two calls stay paired.
        c.insertBeforeBody(ClassBytecodeCache.class.getName() + ".getInstance().startUsing();");
        c.insertAfter(ClassBytecodeCache.class.getName() + ".getInstance().endUsing();", true );
      }
    }
  }

  /**
   * Makes getClassInfoFromSource return early before any bytes are read for sources that are not
   * class files, and lets JrFileSource serve bytes through its cache. getDeclaredMethod takes the
   * first overload with this name; any others are only listed in the trace.
   */
  private void optimizeGetClassInfoFromSourceMethod(CtClass ctClass, ClassPool cp)
  throws CannotCompileException, NotFoundException {
    CtMethod method;
    try {
      method = ctClass.getDeclaredMethod("getClassInfoFromSource");
    } catch (NotFoundException ex) {
      return;
    }
    Logger log = LoggerFactory.getLogger("Weblogic");
    if (log.isTraceEnabled()) {
      CtMethod[] methods = ctClass.getDeclaredMethods("getClassInfoFromSource");
      log.trace("Found " + methods.length + " methods called 'getClassInfoFromSource' in ClassFinderClassInfos");
      for (int i = 0; i < methods.length; i++) {
        log.trace("'getClassInfoFromSource' Method found: "+methods[i].getSignature());
      }
    }
    // optimize if the file isn't a class file
    String returnNull = "return null;";

    // and if getClassInfoFromSource() returns 'void', we must change "return null" to "return"
    if (method.getReturnType().equals(CtClass.voidType)) {
      returnNull = "return;";
    }

    // $1 is the source argument. A zip source with no entry returns early, and so does one named
    // META-INF/MANIFEST.MF; an entry named com/x/A.class continues into the original body. File
    // sources are tested on the file name in the same way.
    method.insertBefore("if ($1 instanceof ZipSource) {" +
          "  ZipSource zs = (ZipSource)$1;" +
          "  ZipEntry ze = zs.getEntry();" +
          "  if (ze == null) {" +
          "    " + returnNull +
          "  }" +
          "  if (!ze.getName().endsWith(\".class\")) {" +
          "    " + returnNull +
          "  }" +
          "}else if ($1 instanceof FileSource) {" +
          "  FileSource fs = (FileSource)$1;" +
          "  if (!fs.getFile().getName().endsWith(\".class\")) {" +
          "    " + returnNull +
          "  }" +
          "}"
    );
    // At each getBytes call, a JrFileSource target uses getBytesUsingCache, and every other target
    // keeps the original call.
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getBytes")) {
          m.replace("if ($0 instanceof " + JrFileSource.class.getName() + ") {" +
          		"  $_ = ((" + JrFileSource.class.getName() + ")$0).getBytesUsingCache();" +
          		"} else {" +
          		"  $_ = $proceed($$);" +
          		"}");
        }
      }
    });
  }

  /**
   * Uses populateClassInfos(VirtualJarFile), or else the overload that also takes Class[], and
   * returns if neither exists. In the chosen method, the root files are replaced with the filtered
   * rebel paths, and each created virtual jar gets the filter for its root. getSource then returns
   * null for entries that the jar's jrAllow rejects, so those entries yield no source.
   */
  private void patchPCIWithVirtualJar(ClassPool cp, CtClass ctClass)
                             throws CannotCompileException, NotFoundException
  {
    CtMethod populateClassInfos = null;
    try {
      populateClassInfos = ctClass.getDeclaredMethod("populateClassInfos",
          cp.get(new String[] {"weblogic.utils.jars.VirtualJarFile"}));
    } catch (NotFoundException e) {
      // continue
    }

    if (populateClassInfos == null) {
      try {
        populateClassInfos = ctClass.getDeclaredMethod("populateClassInfos",
            cp.get(new String[] {"weblogic.utils.jars.VirtualJarFile", Class[].class.getName()}));
      } catch (NotFoundException e) {
        // continue
      }
    }
    if (populateClassInfos == null) {
      return;
    }
    // rebelPaths is a new local, set to null at entry so the compiled code sees it initialized. It
    // is assigned where getRootFiles was called and read in the createVirtualJar replacement, so
    // that call must come after getRootFiles in the original body.
    populateClassInfos.addLocalVariable("rebelPaths", cp.get(FilteredRebelPaths.class.getName()));
    populateClassInfos.insertBefore("{" +
        "  rebelPaths = null;" +
    "}");

    populateClassInfos.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getRootFiles".equals(m.getMethodName())) {
          m.replace("{" +
              "  rebelPaths = WeblogicUtil.getRebelPaths($0, $0.getRootFiles(), false, true);" +
              "  $_ = rebelPaths.getPaths();" +
          "}");
        } else if ("createVirtualJar".equals(m.getMethodName())) {
          m.replace("{" +
              "  $_ = $proceed($$);" +
              "  JrVirtualJarFile jrVJF = (JrVirtualJarFile) $_;" +
              "  jrVJF.jrSetFilter(rebelPaths.getFilter($1));" +
          "}");
        } else if ("entries".equals(m.getMethodName())) {
          m.replace("$_ = vjar.entries();");
        } else if ("getSource".equals(m.getMethodName())) {
          // Virtual jars that are not JrVirtualJarFile keep the original getSource behaviour.
          m.replace("if (vjf instanceof JrVirtualJarFile) {" +
          		      "  if (((JrVirtualJarFile)vjf).jrAllow(ze)) {" +
          		      "    $_ = $proceed($$);" +
          		      "  } else {" +
          		      "    $_ = null;" +
          		      "  }" +
          		      "} else {" +
          		      "  $_ = $proceed($$);" +
          		      "}");
        }
      }
    });
  }

  /**
   * Applies only where populateClassInfos(Set, ClassFinder, ParallelTaskManager, Class[]) exists.
   * jrShouldScan returns true only the first time a path is given: "a" returns true, and "a" again
   * returns false. Collections.synchronizedSet serializes concurrent add calls.
   */
  private void implementJrScannedPathsTracker(ClassPool cp, final ClassLoader cl, final CtClass ctClass)
                                       throws NotFoundException, CannotCompileException
  {
    final CtMethod populateClassInfos;
    try {
      populateClassInfos = ctClass.getDeclaredMethod("populateClassInfos",
              cp.get(new String[] {Set.class.getName(), "weblogic.utils.classloaders.ClassFinder",
                      "weblogic.application.utils.ParallelTaskManager", "java.lang.Class[]"}));
    } catch (NotFoundException e) {
      return;
    }

    ctClass.addInterface(cp.get(JrScannedPathsTracker.class.getName()));
    ctClass.addField(CtField.make("private Set jrScannedRebelSourcePaths = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addMethod(CtNewMethod.make(
            "public boolean jrShouldScan(String path) {" +
            "  return jrScannedRebelSourcePaths.add(path);" +
            "}", ctClass));

    // Every new expression in populateClassInfos whose class name starts with this class's name,
    // and whose constructor takes a ClassFinder as second parameter, gets InnerProcessor
    // registered for that class in this loader. Constructors whose parameter types cannot be
    // resolved are skipped.
    populateClassInfos.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().startsWith(ctClass.getName())) {
          try {
            CtClass[] paramTypes = Descriptor.getParameterTypes(e.getSignature(), cp);
            if (paramTypes.length >= 2 && paramTypes[1].getSimpleName().equals("ClassFinder")) {
              IntegrationFactory.getInstance().addIntegrationProcessor(
                      cl, e.getClassName(), new InnerProcessor());
            }
          } catch (NotFoundException e1) {
          }
        }
      }
    });
  }

  /**
   * Wraps the no-argument call() of each registered inner class. this$0 is the enclosing scanner,
   * which is entered as the current tracker before the body. The true flag on insertAfter makes
   * exitTracker run on exceptions too.
   */
  private static class InnerProcessor extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("org.zeroturnaround.javarebel.weblogic");
      CtMethod m = ctClass.getDeclaredMethod("call", new CtClass[0]);
      m.insertBefore("JrScannedPathsTrackerUtil.enterTracker((JrScannedPathsTracker) this$0);");
      m.insertAfter("JrScannedPathsTrackerUtil.exitTracker();", true);
    }
  }

  /**
   * Disables caching of this processor's output.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }
}
