package org.zeroturnaround.jrebel.weblogic.jsp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * A tag file that a page uses from a jar whose workspace holds it is recorded as a "jar!entry"
 * dependency instead of the jar alone, so the servlet context's stale check looks at the
 * workspace copy.
 */
public class JspJavaTransformCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The server's result goes in as the third argument and is replaced by what WeblogicUtil
   * returns; insertAfter runs only on a normal return.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(WeblogicUtil.class.getName());

    // getRelativeTagFilePath(URI tagFile, URI root) returns the path recorded for the tag file.
    ctClass.getDeclaredMethod("getRelativeTagFilePath").insertAfter(
        "$_ = WeblogicUtil.getRelativeTagFilePath($1, $2, $_);");
  }
}
