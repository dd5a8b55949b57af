/*
 * Wraps the session-bean generate method so that a named monitor is held while it runs for a bean
 * class the reloader treats as reloadable. While that monitor is active, each defineCodeGenClass
 * call inside generateClass tries to define the generated class as a reloadable class. Otherwise,
 * or when that attempt returns null, it falls back to the normal definition.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Defines generated classes of reloadable session beans as reloadable classes.
 */
public class GeneratorFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String MONITOR = "weblogic-reloadable";

  public void process(
      ClassPool cp, ClassLoader cl, CtClass ctClass
  ) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.ejb.container.ejbc.bytecodegen");
    // Without generateClass the class is left unchanged and only a log line is written; generate
    // is looked up only after this check.
    try {
      ctClass.getDeclaredMethod("generateClass");
    }
    catch (NotFoundException e) {
      LoggerFactory.getInstance().info("Older WLS: generateClass does not exist");
      return;
    }
    CtMethod gen = ctClass.getDeclaredMethod(
        "generate",
        cp.get(new String[] {
          "weblogic.ejb.container.interfaces.SessionBeanInfo",
          "weblogic.ejb.container.deployer.NamingConvention",
          String.class.getName()
        })
    );
    // The original body is kept as __generate so the new body can delegate to it with the same
    // arguments.
    CtMethod copy = CtNewMethod.copy(gen, "__generate", ctClass, null);
    ctClass.addMethod(copy);
    // The finally block matches every enter made here with an exit, even when generation throws,
    // because both use the same reloadable flag.
    gen.setBody(
      "{" +
      "  Class c = $1.getBeanClass();" +
      "  boolean reloadable = ReloaderFactory.getInstance().isReloadableClass(c);" +
      "  if (reloadable)" +
      "    MonitorUtil.enter(\"" + MONITOR + "\");" +
      "  try {" + 
      "    return __generate($$);" +
      "  }" +
      "  finally {" +
      "    if (reloadable)" +
      "      MonitorUtil.exit(\"" + MONITOR + "\");" +
      "  }" +
      "}"
    );
    ctClass.getDeclaredMethod("generateClass").instrument(
        new ExprEditor() {
          public void edit(MethodCall m) 
          throws CannotCompileException 
          {
            if ("defineCodeGenClass".equals(m.getMethodName())) {
              // $0 is the object defineCodeGenClass is called on, and $1 and $2 are its first two
              // arguments; a null result from defineReloadableClass falls through to the original
              // call.
              m.replace(
                  "Class result = null;" + 
                  "if (MonitorUtil.isActive(\"" + MONITOR + "\"))" +
                  "  result = IntegrationFactory.getInstance().defineReloadableClass($0, $1, $2, null);" +
                  "if (result == null)" +
                  "  result = $proceed($$);" + 
                  "$_ = result;"
              );
            }
          }
        }
    );
  }

}
