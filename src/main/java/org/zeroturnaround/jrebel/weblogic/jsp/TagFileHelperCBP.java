package org.zeroturnaround.jrebel.weblogic.jsp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Test mode only: a tag file inside a jar is opened from the workspace while the workspace holds a
 * copy of it.
 */
public class TagFileHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Inserted before the body, so the original code opens the replaced URI.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(WeblogicUtil.class.getName());

    // openTagFile(URI tagFile) reads the tag file; other URIs are opened unchanged.
    ctClass.getDeclaredMethod("openTagFile").insertBefore(
        "{" +
        "  java.net.URI rebelUri = WeblogicUtil.getRebelResource($1);" +
        "  if (rebelUri != null)" +
        "    $1 = rebelUri;" +
        "}");
  }
}
