/*
 * When the target has an mc field, records per enricher the annotated POJO classes seen at each
 * contributePojos call and stops that method from clearing the registry's list. The added
 * jrContribute recontributes POJOs for any enricher whose record lacks a class now in the
 * registry, then calls super.jrContribute. An empty jrContribute is also added to
 * EjbComponentContributor.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InjectionBasedEjbComponentContributorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.ejb.container.injection");
    cp.importPackage("weblogic.application");
    cp.importPackage("weblogic.application.naming");
    cp.importPackage("com.oracle.pitchfork.interfaces.inject");

    // Without an mc field the class is left unchanged.
    if (JavassistUtil.hasDeclaredField(ctClass, "mc")) {
      implementJrContributor1221(cp, ctClass);
    }
  }

  private void implementJrContributor1221(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException
  {
    CtClass ejbCtClass = cp.getCtClass("weblogic.ejb.container.injection.EjbComponentContributor");
    ejbCtClass.addMethod(CtNewMethod.make("public void jrContribute(Class klass) {" +
        "}", ejbCtClass));
    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-InjectionBasedEjbComponentContributor\");",
        ctClass));
    // Keys are the enrichers passed to contributePojos; values are sets that only grow, since
    // nothing here removes from them.
    ctClass.addField(CtField.make("private final Map _allMap = new HashMap();", ctClass));
    ctClass.addInterface(cp.get(JrEjbComponentContributor.class.getName()));

    // The method's first argument is the enricher used as the _allMap key in both edits below.
    final CtMethod contributePojos = ctClass.getDeclaredMethod("contributePojos");
    
    // For each enricher, scans the registry's current classes and recontributes once at the first
    // class missing from the recorded set, e.g. recorded {A,B} and registry {A,B,C} triggers at C.
    // A null set or null registry data skips the enricher. The recontribute call merges the new
    // classes through the insertBefore code, so an unchanged registry causes no repeat.
    ctClass.addMethod(CtNewMethod.make("public void jrContribute(Class klass) {" +
        "  Iterator keyIterator = _allMap.keySet().iterator();" +
        "  while (keyIterator.hasNext()) {" +
        "    EnricherI enricher = (EnricherI) keyIterator.next();" +
        "    Set classes = (Set) _allMap.get(enricher);" +
        "    if (classes != null && this.mc.getRegistry() != null && this.mc.getRegistry().getAnnotatedPojoClasses() != null) {" +
        "      Iterator classesIterator = this.mc.getRegistry().getAnnotatedPojoClasses().iterator();" +
        "      while(classesIterator.hasNext()) {" +
        "        Class c = (Class) classesIterator.next();" +
        "        if (!classes.contains(c)) {" +
        "          jrLogger.info(\"Annotated Pojo classes sets differ, recontributing POJPs for {} enricher\", enricher);" +
        "          contributePojos(enricher);" +
        "          break;" +
        "        }" +
        "      }" +
        "    }" +
        "  }" +
        "   " +
        "  super.jrContribute(klass);" +
        "}", ctClass));
    // Calls to clearAnnotatedPojoClasses inside contributePojos become an empty block, so the
    // registry keeps its classes for later comparison.
    contributePojos.instrument(new JavassistUtil.MethodCallReplaceEditor("clearAnnotatedPojoClasses", "{}"));
    // Runs before the original body: it creates a set on first sight of an enricher and otherwise
    // merges in the registry's classes; it is skipped when the registry or its class list is null.
    contributePojos.insertBefore(
        "{" +
        "  if (this.mc.getRegistry() != null && this.mc.getRegistry().getAnnotatedPojoClasses() != null) {" +
        "    if (!_allMap.containsKey($1)) {" +
        "      Set s = new HashSet();" +
        "      s.addAll(this.mc.getRegistry().getAnnotatedPojoClasses());" +
        "      _allMap.put($1, s);" +
        "    } else {" +
        "      ((Set)_allMap.get($1)).addAll(this.mc.getRegistry().getAnnotatedPojoClasses());" +
        "    }" +
        "  }" +
        "}");
  }
}
