/*
 * Rewrites the EJB descriptor reader class with Javassist so that the EJB annotations of a
 * deployed jar can be scanned again and the descriptor completed again. process first imports
 * packages so the injected source compiles with simple names and adds a logger field. It then
 * makes sure a three-argument processStandardAnnotations exists, either by delegating to the
 * four-argument form or by adding a full copy. It adds an empty jrReinitialize() to
 * EjbJarDescriptor, then a static jrReinitialize(edb, vjf, cl). That method clones the descriptor,
 * reruns the scan inside a named monitor, and completes the jar only when the diff against the
 * clone is non-empty.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicReloader;

public class EjbDescriptorReaderImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Monitor name that the generated jrReinitialize passes to MonitorUtil.enter and
   * MonitorUtil.exit around the annotation rescan, through wrapInMonitor.
   */
  public static final String EJB_DESCRIPTOR_REINITIALIZE = "EJB_DESCRIPTOR_REINITIALIZE";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use simple names such as Logger, StopWatch,
    // EjbDescriptorBean, VirtualJarFile, GenericClassLoader and Descriptor. Dropping one makes the
    // matching CtNewMethod.make call fail to compile.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(ctClass.getPackageName());
    cp.importPackage("weblogic.ejb.spi");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.descriptor");
    cp.importPackage("weblogic.j2ee.descriptor");
    // The generated jrReinitialize refers to this field as log, so it must be added before that
    // method is compiled.
    ctClass.addField(CtField.make("private static final Logger log = LoggerFactory.getLogger(\"Weblogic-EjbDescriptorReader\");", ctClass));

    // The generated jrReinitialize calls processStandardAnnotations with exactly three arguments,
    // so an overload of that shape must exist before it is compiled.
    if (!hasProcessStandardAnnotations3(cp, ctClass)) {
      // Uses a fresh logger because the static log field belongs to the target class, not to this
      // processor.
      LoggerFactory.getLogger("Weblogic-EjbDescriptorReader").info("adding processStandardAnnotations()");
      if (hasProcessStandardAnnotations4(cp, ctClass)) { // 4-argument variant available, delegate to it
        // Passes null for the String fourth parameter.
        ctClass.addMethod(CtNewMethod.make(
            "private static void processStandardAnnotations(EjbDescriptorBean edb, VirtualJarFile vjf, GenericClassLoader cl) {" +
            "  processStandardAnnotations(edb, vjf, cl, null);" +
            "}",
            ctClass
        ));
      } else { // otherwise add the original method      
        // The added copy scans only when there is no ejb-jar bean, or when the descriptor is EJB
        // 3.0 and not metadata-complete. It marks the descriptor as EJB 3.0 before processing.
        // processAnnotations gets the Set alone when a one-argument Set overload exists, and
        // otherwise gets the Set plus a trailing null.
        ctClass.addMethod(CtNewMethod.make(
            "private static void processStandardAnnotations(EjbDescriptorBean desc, VirtualJarFile vjf, GenericClassLoader cl) {" +
            "  EjbJarBean ejbJar = desc.getEjbJarBean();" +
            "  EjbAnnotationProcessor ap = null;" +
            "  if ((ejbJar == null) || ((desc.isEjb30()) && (!ejbJar.isMetadataComplete()))) {" +
            "    ap = new EjbAnnotationProcessor(cl, desc);" +
            "    Set classes = EJBJarUtils.getIdentityAnnotatedClasses(vjf, cl);" +
            "    desc.setEjb30(true);" +   
            "    ap.processAnnotations(classes" + (hasProcessAnnotations1(cp) ? "" : ", null") + ");" +
            "  }" +
            "}",
            ctClass
        ));
      } 
    }

    // add a no-op jrReinitialize() to EjbJarDescriptor
    final CtClass ejbJarDescriptor = cp.get("weblogic.ejb.spi.EjbJarDescriptor");
    // Changes a second class taken from the same pool as a side effect of processing the reader
    // class, so that every EjbJarDescriptor has a callable jrReinitialize.
    ejbJarDescriptor.addMethod(CtNewMethod.make("public void jrReinitialize() {}", ejbJarDescriptor));

    // add reinitializer
    boolean isStatic = (ctClass.getDeclaredMethod("completeEjbJar").getModifiers() & Modifier.STATIC) != 0;
    // Returns false only when the diff between the rescanned descriptor and the pre-scan clone has
    // size zero or less. A non-GenericClassLoader, a detected change, or a caught exception all
    // end in true. For example, if the rescan finds a new session bean, computeDiff is non-empty,
    // so completeEjbJar and completeWeblogicEjbJar run. They are called statically when
    // completeEjbJar is static, and otherwise on a new EjbDescriptorReaderImpl. Any source that
    // WeblogicReloader.testHackReinitializeCounterIncrement() returns is spliced in after the
    // success log, and the stopwatch is stopped in finally.
    ctClass.addMethod(CtNewMethod.make(
        "public static boolean jrReinitialize(EjbDescriptorBean edb, VirtualJarFile vjf, ClassLoader cl) {" +
        "  StopWatch sw = log.createStopWatch(\"EjbDescriptorReaderImpl#jrReinitialize\");" +
        "  try {" +
        "    if (!(cl instanceof GenericClassLoader)) {" +
        "      log.info(\"cannot reload in classloader \" + MiscUtil.identityToString(cl));" + 
        "      return true;" +
        "    }" +
        "    log.info(\"rescanning annotations in {}\", vjf.getName());" +
        "    GenericClassLoader gcl = (GenericClassLoader) cl;" +
        "    Descriptor oldD = (Descriptor)((DescriptorBean)edb.getEjbJarBean()).getDescriptor().clone();" +
        wrapInMonitor("processStandardAnnotations(edb, vjf, gcl);") +
        "    Descriptor newD = ((DescriptorBean)edb.getEjbJarBean()).getDescriptor();" +
        "    if (newD.computeDiff(oldD).size() <= 0){" +
        "      log.info(\"rescanning annotations finished - all same\");" + 
        "      return false;" + 
        "    }" + 
        "    log.info(\"We might have new EJBs, calculated by {} with results {}\", MiscUtil.identityToString(newD), newD.computeDiff(oldD));" + 
        "    " + (isStatic ? "" : "new EjbDescriptorReaderImpl().") + "completeEjbJar(edb);" +      
        "    " + (isStatic ? "" : "new EjbDescriptorReaderImpl().") + "completeWeblogicEjbJar(edb);" +
        "    log.info(\"rescanning annotations finished\");" +
        WeblogicReloader.testHackReinitializeCounterIncrement() +        
        "  } catch (Exception e) {" +
        "    log.error(e);" +
        "  } finally {" +
        "    sw.stop();" + 
        "  }" +
        "  return true;" + 
        "}",
        ctClass
    ));
  }

  /**
   * True when EjbAnnotationProcessor declares processAnnotations(Set). This decides whether the
   * generated call adds a trailing null.
   */
  private boolean hasProcessAnnotations1(ClassPool cp) {
    return JavassistUtil.hasDeclaredMethod(cp,
        "weblogic.ejb.container.metadata.EjbAnnotationProcessor", "processAnnotations", new String[]{Set.class.getName()});
  }
  /**
   * Checks for the overload whose fourth parameter is a String, which the three-argument version
   * can forward to.
   */
  private boolean hasProcessStandardAnnotations4(ClassPool cp, CtClass ctClass) {
    return JavassistUtil.hasDeclaredMethod(cp, ctClass,
        "processStandardAnnotations", new String[]{"weblogic.ejb.spi.EjbDescriptorBean", "weblogic.utils.jars.VirtualJarFile", "weblogic.utils.classloaders.GenericClassLoader", String.class.getName()});
  }
  /**
   * Checks for the exact three-parameter overload that jrReinitialize calls.
   */
  private boolean hasProcessStandardAnnotations3(ClassPool cp, CtClass ctClass) {
    return JavassistUtil.hasDeclaredMethod(cp, ctClass,
        "processStandardAnnotations", new String[]{"weblogic.ejb.spi.EjbDescriptorBean", "weblogic.utils.jars.VirtualJarFile", "weblogic.utils.classloaders.GenericClassLoader"});
  }

  /**
   * Builds source text, not code to run. wrapInMonitor("x();") yields MonitorUtil.enter with the
   * monitor name, then try { x(); } and a finally block with MonitorUtil.exit, so the exit happens
   * even when the scan throws. The class name is fully qualified, so no import is needed.
   */
  private static String wrapInMonitor(String cbpCode) {
    return "  "+MonitorUtil.class.getName()+".enter(\""+EJB_DESCRIPTOR_REINITIALIZE+"\");"+
           "  try {"+cbpCode+"  } finally {"+
           "    "+MonitorUtil.class.getName()+".exit(\""+EJB_DESCRIPTOR_REINITIALIZE+"\");"+
           "  }";
  }

  /**
   * Only hasProcessAnnotations1() differs. We check if the flag has changed before reusing the cached version.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(hasProcessAnnotations1(cp));
  }

}
