/*
 * Patches a class's bytecode so that the loaders returned by its two classloader-creating methods
 * get their plugins disabled; each method is patched on its own and skipped if the class does not
 * declare it.
 */
package org.zeroturnaround.jrebel.weblogic.utils;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Disables JRebel plugins on the temporary and inter-app classloaders
 * created by weblogic.
 */
public class ClassLoaderUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source refer to IntegrationFactory without its package prefix.
    cp.importPackage("org.zeroturnaround.javarebel");
    disableOn(ctClass, "createTemporaryAppClassLoader");
    disableOn(ctClass, "createInterAppClassLoader");
  }

  private static void disableOn(CtClass ctClass, String methodName) throws Exception {
    // createTemporaryAppClassLoader(), createInterAppClassLoader()
    CtMethod method = JavassistUtil.getDeclaredMethod(ctClass, methodName);
    if (method != null) {
      // In Javassist, $_ is the returned loader; insertAfter code runs only on a normal return,
      // not when the method throws.
      method.insertAfter("IntegrationFactory.getInstance().disablePlugins($_);");
    }
  }
}
