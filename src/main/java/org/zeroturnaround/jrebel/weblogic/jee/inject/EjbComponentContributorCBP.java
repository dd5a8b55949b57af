/*
 * Extends the EJB contributor so that a reloaded class can have its instances re-injected and its
 * interceptor chains rebuilt from metadataMap. jrContribute hands the class to each map value that
 * implements JrJsr250Metadata. jrLateWire clears, rebuilds and repopulates interception metadata
 * for components assignable to that class. The code also gives Jsr250Metadata a field for the
 * environment bean and makes newJsr250Metadata reuse mapped metadata during redeploy. It adds
 * copyMetaData to take over an older contributor's map, which is why metadataMap loses its final
 * modifier.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

public class EjbComponentContributorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.ejb.container.injection");
    cp.importPackage("com.oracle.pitchfork.intercept");
    cp.importPackage("com.oracle.pitchfork.inject");
    cp.importPackage("com.bea.core.repackaged.springframework.jee.inject");

    // copyMetaData below assigns metadataMap, which compiles only once the field is no longer
    // final.
    JavassistUtil.removeFinalModifer(ctClass, "metadataMap");

    CtClass jmClass;
    // Jsr250Metadata may live under either of two package names; the second lookup is tried only
    // when the first fails, and its own NotFoundException propagates.
    try {
      jmClass = cp.get("com.oracle.pitchfork.inject.Jsr250Metadata");
    } catch (NotFoundException e) {
      jmClass = cp.get("com.bea.core.repackaged.springframework.jee.inject.Jsr250Metadata");
    }
    // Public, so generated code in other classes can read it as metadata.jrJ2eeEnvironmentBean.
    jmClass.addField(CtField.make("public J2eeEnvironmentBean jrJ2eeEnvironmentBean;", jmClass));

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-EjbComponentContributor\");", ctClass));
    ctClass.addInterface(cp.get(JrEjbComponentContributor.class.getName()));
    // jrContribute walks every metadataMap value and ignores those not implementing
    // JrJsr250Metadata, so a map with no such values makes the call a no-op.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrContribute(Class klass) {" +
            "  jrLogger.trace(\"Reinitializing EjbComponentContributor for {}\", klass);" +
            "  for (Iterator i = metadataMap.values().iterator(); i.hasNext(); ) {" +
            "    Object o = i.next();" +
            "    if (o instanceof " + JrJsr250Metadata.class.getName() + ") {" +
            "      ((" + JrJsr250Metadata.class.getName() + ")o).jrReinjectInstances(klass);" +
            "    }" +
            "  }" +
            "}", ctClass));

    // Interceptor data can only be refreshed when buildInterceptionMetadata is available;
    // otherwise jrLateWire is a no-op.
    if (isInterceptionMetadataRebuildingSupported(cp)) {
      // visitedMetadata is shared across calls and stops the same metadata from being rebuilt
      // twice. An entry is handled only if its component class is klass or a subtype, e.g. klass
      // Base with component Impl extends Base. Steps run in the order clear, build, repopulate,
      // and a failure is logged per entry so the loop continues.
      ctClass.addMethod(CtNewMethod.make(
          "public void jrLateWire(Class klass, Set visitedMetadata) {" +
              "  jrLogger.trace(\"jrLateWire: {}\", klass);" +
              "  for (Iterator i = metadataMap.values().iterator(); i.hasNext(); ) {" +
              "    Object o = i.next();" +
              "    if (o instanceof " + JrInterceptionMetadata.class.getName() + ") {" +
              "      InterceptionMetadata metadata = (InterceptionMetadata)o;" +
              "      if (!visitedMetadata.contains(metadata) && klass.isAssignableFrom(metadata.getComponentClass())) {" +
              "        visitedMetadata.add(metadata);" +
              "        jrLogger.debug(\"buildInterceptionMetadata: {}, {}\", klass, metadata);" +
              "        try {" +
              "          (("+JrInterceptionMetadata.class.getName()+")metadata).jrClearInterceptors();" +
              "          buildInterceptionMetadata(metadata, metadata.jrJ2eeEnvironmentBean);" +
              "          ((" + JrInterceptionMetadata.class.getName() + ")metadata).jrRepopulateInterceptors(visitedMetadata);" +
              "        } catch (Exception ex) {" +
              "          jrLogger.error(\"Failed to process interception metadata for \" + klass, ex);" +
              "        }" +
              "      }" +
              "    }" +
              "  }" +
              "}", ctClass));
    } else {
      // Keeps the same signature, so jrLateWire can be called whichever branch was taken.
      ctClass.addMethod(CtNewMethod.make("" +
          "public void jrLateWire(Class klass, Set visitedMetadata) {}", ctClass));
    }

    CtMethod m = ctClass.getDeclaredMethod("newJsr250Metadata");
    // During redeploy, metadata already mapped under the first argument is returned before the
    // original body runs; a null lookup falls through to normal creation. The cast uses the
    // method's declared return type name.
    m.insertBefore("{" +
        "  jrLogger.trace(\"Creating new Jsr250Metadata for {}\", $1);" +
        "  if (" + WeblogicUtil.class.getName() + ".isRedeployActive()) {" +
        "    Object o = metadataMap.get($1);" +
        "    if (o != null) return (" + m.getReturnType().getName() + ") o;" +
        "  }" +
        "}");
    // Assigns the old contributor's map reference itself, so both instances share the same entries
    // afterwards.
    ctClass.addMethod(CtNewMethod.make(
        "public void copyMetaData(Object old) {" +
            "  metadataMap = ((EjbComponentContributor)old).metadataMap;" +
            "}", ctClass));

  }

  /**
   * True only if InterceptionMetadata exists and EjbComponentContributor declares
   * buildInterceptionMetadata with exactly these two parameter types.
   */
  private static boolean isInterceptionMetadataRebuildingSupported(ClassPool cp) {
    return
        JavassistUtil.hasClass(cp, "com.oracle.pitchfork.intercept.InterceptionMetadata") &&
        JavassistUtil.hasDeclaredMethod(cp,
            "weblogic.ejb.container.injection.EjbComponentContributor",
            "buildInterceptionMetadata",
            new String[] {
                "com.oracle.pitchfork.interfaces.intercept.InterceptionMetadataI",
                "weblogic.j2ee.descriptor.J2eeEnvironmentBean"
            });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached output is keyed on this flag, because the generated jrLateWire body differs with it.
    return CachingPolicy.keyOnFlags(isInterceptionMetadataRebuildingSupported(cp));
  }
}
