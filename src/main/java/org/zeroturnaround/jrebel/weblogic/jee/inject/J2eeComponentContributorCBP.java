/*
 * Makes Jsr250Metadata remember the contributor and environment bean that built it, and adds
 * jrReinitialize to rebuild its injections from that bean later. contribute is rewritten so that,
 * for reloadable component classes, both references are stored just before buildInjectionMetadata
 * runs. jrReinitialize clears the injections, calls buildInjectionMetadata with the saved bean,
 * then calls updateMetadataUsingExtensions in whichever form the class declares. Class names that
 * differ between server versions are resolved by fallback lookups.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * J2eeComponentContributor processor.
 */
public class J2eeComponentContributorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Adds public fields to whichever Jsr250Metadata class the pool has, trying two package names;
   * if neither exists, the NotFoundException ends processing.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass jmClass;
    try {
      jmClass = cp.get("com.oracle.pitchfork.inject.Jsr250Metadata");
    } catch (NotFoundException e) {
      jmClass = cp.get("com.bea.core.repackaged.springframework.jee.inject.Jsr250Metadata");
    }
    jmClass.addField(CtField.make("public J2eeComponentContributor jrJ2eeComponentContributor;", jmClass));
    jmClass.addField(CtField.make("public J2eeEnvironmentBean jrJ2eeEnvironmentBean;", jmClass));
  }

  /**
   * Tries three names in order and returns the first found. The third is reached only after both
   * interface lookups fail, with a log line, and its failure propagates.
   */
  private CtClass getEnricherI(ClassPool cp) throws Exception {
    try {
      return cp.get("com.oracle.pitchfork.interfaces.inject.EnricherI");
    } catch (NotFoundException e) {
      try {
        return cp.get("org.springframework.jee.interfaces.inject.EnricherI");
      } catch (NotFoundException ex) {
        LoggerFactory.getLogger("Weblogic-J2eeComponentContributor").log("Using Enricher for WLS 10.0");
        return cp.get("com.bea.core.repackaged.springframework.jee.inject.Enricher");
      }
    }
  }

  /**
   * Returns source text spliced into jrReinitialize; when the method is missing, the empty string
   * leaves the call out.
   */
  private String getUpdateMetadataUsingExtensions(CtClass ctClass) {
    try {
      CtMethod m = ctClass.getDeclaredMethod("updateMetadataUsingExtensions");
      // Any parameter count other than one gets the three-argument form, filled with two nulls.
      if (m.getParameterTypes().length != 1) {
        // three-argument variant
        return "updateMetadataUsingExtensions(metadata, null, null);";
      } else {
        // single-argument variant
        return "updateMetadataUsingExtensions(metadata);";
      }
    } catch (NotFoundException e) {
      return "";
    }
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.oracle.pitchfork.inject");
    cp.importPackage("com.bea.core.repackaged.springframework.jee.inject");
    cp.importPackage("weblogic.j2ee.descriptor");
    cp.importPackage("weblogic.j2ee.injection");

    // Must run before the instrumentation below, whose injected code assigns the new fields.
    prepareDependencies(cp, cl);

    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-J2eeComponentContributor\");", ctClass));

    // Selects the four-argument contribute overload; its first type depends on which enricher
    // class exists.
    CtClass[] params = cp.get(new String[] {
        getEnricherI(cp).getName(),
        "java.lang.String",
        "java.lang.String",
        "weblogic.j2ee.descriptor.J2eeEnvironmentBean"
    });
    ctClass.getDeclaredMethod("contribute", params).instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("buildInjectionMetadata".equals(m.getMethodName())) {
              // $1 is the metadata and $2 the environment bean of the buildInjectionMetadata call,
              // and $0 is the contributor making it. The original call always proceeds;
              // non-reloadable components simply get no back references.
              m.replace("{" +
                  "  Jsr250Metadata meta = (Jsr250Metadata) $1;" +
                  "  if (ReloaderFactory.getInstance().isReloadableClass(meta.getComponentClass())) {" +
                  "    jrLogger.trace(\"Saving back references {} and {}\", meta.getComponentName(), meta.getComponentClass());" +
                  "    meta.jrJ2eeComponentContributor = $0;" +
                  "    meta.jrJ2eeEnvironmentBean = $2;" +
                  "  }" +
                  "  $_ = $proceed($$);" +
                  "}");
            }
          }
        }
    );

    // Reads metadata.jrJ2eeEnvironmentBean as set by the contribute hook; for a non-reloadable
    // component it stays null and is passed as null.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize(Jsr250Metadata metadata) {" +
            "  jrLogger.trace(\"Reinitializing metadata from descriptor\");" +
            "  metadata.getInjections().clear();" +
            "  buildInjectionMetadata(metadata, metadata.jrJ2eeEnvironmentBean);" +
            getUpdateMetadataUsingExtensions(ctClass) +
            "}", ctClass));

  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Output depends on several pool lookups, including the enricher type, the Jsr250Metadata
    // package and the extension method form, so no caching key is used.
    return CachingPolicy.NEVER;
  }

}
