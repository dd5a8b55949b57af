/*
 * Instruments a metadata enumeration class so that hasMoreElements survives a null source or a
 * null URL. An added field records the ClassFinder passed to the two-argument constructor, and it
 * is used only in the logged error text. If that constructor is absent, a message is logged and
 * nothing further is patched, though the field has already been added. Otherwise the first getURL
 * call and the first getFile call in hasMoreElements are replaced with null-checking versions.
 */
package org.zeroturnaround.jrebel.weblogic.utils;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Guards <code>hasMoreElements</code> against a <code>null</code> source or a <code>null</code> URL
 * from the source: an error is logged and an empty value is used instead of failing with a
 * <code>NullPointerException</code>.
 */
public class ClassFinderMetaDataEnumarationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.utils.classloaders");

    ctClass.addField(CtField.make("private ClassFinder __classFinder;", ctClass));

    try {
      // The constructor is matched by exact parameter types, ClassFinder then
      // ClassAnnotationMetaDataFilter. insertAfter stores the first argument once construction
      // finishes.
      CtConstructor c = ctClass.getDeclaredConstructor(cp.get(new String[]{"weblogic.utils.classloaders.ClassFinder", "org.apache.openjpa.lib.meta.ClassAnnotationMetaDataFilter"}));
      c.insertAfter("__classFinder = $1;");
    }
    catch (NotFoundException e) { // constructor not present in this version
      LoggerFactory.getLogger("WebLogic").log("skipped patching ClassFinderMetaDataEnumaration");
      return;
    }

    ctClass.getDeclaredMethod("hasMoreElements").instrument(new ExprEditor() {
      // These flags make only the first call of each name get rewritten; later getURL or getFile
      // calls in the same method keep their original behavior.
      boolean getURLFound = false;
      boolean getFileFound = false;

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (!getURLFound && "getURL".equals(m.getMethodName())) {
          getURLFound = true;
          // $0 is the call's target, the source; when it is null, an error is logged and a
          // placeholder URL is produced instead of dereferencing it.
          m.replace("if ($0 == null) {"
              + "  Logger log = LoggerFactory.getLogger(\"WebLogic\");"
              + "  log.error(\"ClassFinderMetaDataEnumaration got null source, classFinder=\" + __classFinder);"
              + "  $_ = new URL(\"file://\");"
              + "}else {"
              + "  $_ = $proceed($$);"
              + "}");
        } else if (!getFileFound && "getFile".equals(m.getMethodName())) {
          getFileFound = true;
          // Here the target is the URL; if it is null, an empty string stands in as the file name.
          m.replace("if ($0 == null) {"
              + "  Logger log = LoggerFactory.getLogger(\"WebLogic\");"
              + "  log.error(\"ClassFinderMetaDataEnumaration got null url from source, classFinder=\" + __classFinder + \" source=\" + $0);"
              + "  $_ = \"\";"
              + "}else {"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
  }
}
