/*
 * Changes the field-setting call in the target's apply method. While the Jsr250Metadata monitor is
 * active, a field that already holds a non-null value is left alone instead of being injected
 * again. With the monitor inactive, every set call proceeds as before.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * FieldInjection processor.
 */
public class FieldInjectionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.reflect");

    // Instance field, so each instance looks up its own logger; it is used only for the skip
    // message.
    ctClass.addField(CtField.make("Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-FieldInjection\");", ctClass));
    ctClass.getDeclaredMethod("apply").instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            // The replacement assigns the call target to a Field, so the matched set calls are
            // expected to be reflective Field.set calls.
            if ("set".equals(m.getMethodName())) {
              // When monitored, the current value is read first: null proceeds with the set, and
              // non-null skips it and logs if enabled. Any exception from get or set is swallowed,
              // leaving the field as it was.
              m.replace(
                  "if (" + MonitorUtil.class.getName() + ".isActive(\"" + Jsr250MetadataCBP.MONITOR_NAME + "\")) {" +
                      "  try {" +
                      "    Field f = $0;" +
                      "    Object o = f.get($1);" +
                      "    if (o == null) {" +
                      "      $_ = $proceed($$);" +
                      "    } else if (jrLogger.isEnabled()) {" +
                      "      jrLogger.log(\"Skiping injection of \"+ f.getName() + \" on \" + " + MiscUtil.class.getName() + ".identityToString($1));" +
                      "    }" +
                      "  } catch (Exception e) {" +
                      "  }" +
                      "} else {" +
                      "  $_ = $proceed($$);" +
                      "}");
            }
          }
        });
  }
}
