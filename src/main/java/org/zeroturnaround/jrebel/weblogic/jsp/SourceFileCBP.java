package org.zeroturnaround.jrebel.weblogic.jsp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * A page or tag file source inside a jar is read from the workspace while the workspace holds a
 * copy of it.
 */
public class SourceFileCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * A null from getRebelResource means there is no workspace copy, so the server's URI is kept.
   * The braces scope rebelUri to the injected code.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(WeblogicUtil.class.getName());

    // getURI() is where the source is read from. Other URIs come back unchanged.
    ctClass.getDeclaredMethod("getURI").insertAfter(
        "{" +
        "  java.net.URI rebelUri = WeblogicUtil.getRebelResource($_);" +
        "  if (rebelUri != null)" +
        "    $_ = rebelUri;" +
        "}");
  }
}
