package org.zeroturnaround.jrebel.weblogic.jsp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * A tag file from a jar is checked against its workspace copy, when the workspace holds one,
 * instead of against the jar.
 */
public class JavelinxTagFileStaleCheckerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * With overloads, getDeclaredMethod returns the first isStale only, and only that one is
   * patched.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(WeblogicUtil.class.getName());

    // isStale(URI jarUri, String tagFilePath, long timestamp): the URI whose file is compared
    // becomes the workspace copy; without one it stays the jar.
    ctClass.getDeclaredMethod("isStale").insertBefore(
        "$1 = WeblogicUtil.getRebelResource($1, $2);");
  }
}
