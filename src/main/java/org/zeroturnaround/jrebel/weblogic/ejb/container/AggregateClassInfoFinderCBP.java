/*
 * Makes the processed class implement JrClassfinderClassInfos by adding its methods as generated
 * source that reads the class's own classInfoFinders collection. jrGetCompositeClassFinder and the
 * four fanned-out methods loop over that collection and pass the call to each element that also
 * implements the interface. The populate and helper methods are left empty, and jrGetClassPath
 * reads the path from the finder it is given.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.weblogic.JrClassfinderClassInfos;

public class AggregateClassInfoFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let Javassist's source compiler resolve the short names used in the generated
    // code below, such as Iterator, MultiClassFinder and ClassFinder; a missing package makes
    // CtNewMethod.make fail to compile.
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.util.zip");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.weblogic");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("weblogic.utils.classloaders");

    // The interface is added before the methods so that the class declares the type its generated
    // methods implement.
    ctClass.addInterface(cp.get(JrClassfinderClassInfos.class.getName()));

    // Combines the class finders of all patched class info finders into one
    ctClass.addMethod(CtNewMethod.make(

    "public Object jrGetCompositeClassFinder() {" +
    "  MultiClassFinder mcf = new MultiClassFinder();" +
    "  Iterator itr = classInfoFinders.iterator();" +
    "  while (itr.hasNext()) {" +
    "    ClassfinderClassInfos cci = (ClassfinderClassInfos) itr.next();" +
    "      if (cci instanceof JrClassfinderClassInfos) {" +
    "      JrClassfinderClassInfos jcci = (JrClassfinderClassInfos) cci;" +
    "      ClassFinder compositeClassFinder = jcci.jrGetCompositeClassFinder();" +
    "      if (compositeClassFinder != null) {" +
    "        mcf.addFinder(compositeClassFinder);" +
    "      }" +
    "    }" +
    "  }" +
    "  return mcf;" +
    "}", ctClass));

    // The other methods of the interface: a question goes to every child that can answer it (true
    // when one of them says so); populating and the helper belong to the children themselves.
    String[] asked = {"boolean jrSoftReinitializeClassInfos()", "boolean jrReinitializeClassInfos()",
        "boolean canReinitializeClassInfos()", "void jrRecordJarClasses(Object servletContext)"};
    // Boolean methods call every matching child with no early exit, so each child runs its
    // reinitialization even after another has returned true; with no matching child the result is
    // false.
    for (String m : asked) {
      // Turns a signature into a call expression: "boolean jrReinitializeClassInfos()" becomes
      // "jrReinitializeClassInfos()", and "void jrRecordJarClasses(Object servletContext)" becomes
      // "jrRecordJarClasses(servletContext)".
      String call = m.substring(m.indexOf(' ') + 1).replace("Object ", "");
      ctClass.addMethod(CtNewMethod.make("public " + m + " {" +
          "  boolean any = false;" +
          "  for (Iterator itr = classInfoFinders.iterator(); itr.hasNext();) {" +
          "    Object cci = itr.next();" +
          "    if (cci instanceof JrClassfinderClassInfos) {" +
          (m.startsWith("void") ? "((JrClassfinderClassInfos) cci)." + call + ";" : "if (((JrClassfinderClassInfos) cci)." + call + ") any = true;") +
          "    }" +
          "  }" +
          (m.startsWith("void") ? "" : "  return any;") +
          "}", ctClass));
    }
    // Both populate variants are no-ops on the aggregate.
    ctClass.addMethod(CtNewMethod.make("public void jrPopulateClassInfos(Object classFinder) {}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrPopulateClassInfos(Object classFinder, Class[] annotations) {}", ctClass));
    // Casts its argument, so anything other than a ClassFinder throws ClassCastException.
    ctClass.addMethod(CtNewMethod.make("public String jrGetClassPath(Object classFinder) { return ((ClassFinder) classFinder).getClassPath(); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrInitHelper(Object params) {}", ctClass));
  }
}
