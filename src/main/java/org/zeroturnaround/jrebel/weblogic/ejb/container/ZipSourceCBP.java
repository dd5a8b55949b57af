/*
 * Uses Javassist to rewrite a loaded class so that it implements JrZipSource and gains
 * jrGetRelativePath, which it builds from the class's own getEntry().
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.weblogic.JrZipSource;

public class ZipSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addInterface(classPool.get(JrZipSource.class.getName()));
    // The method source is compiled against ctClass, so getEntry must resolve there. It adds a
    // missing leading slash and removes one trailing slash, so "META-INF/" becomes "/META-INF".
    ctClass.addMethod(CtNewMethod.make("" +
      "public String jrGetRelativePath() {" +
      "  String relative = getEntry().toString();" +
      "  if (!relative.startsWith(\"/\")) {" +
      "    relative = \"/\" + relative;" +
      "  }" +
      "  if (relative.endsWith(\"/\"))" +
      "    relative = relative.substring(0, relative.length() - 1);" +
      "  return relative;" +
      "}", ctClass));
  }
}
