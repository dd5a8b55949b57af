/*
 * Makes the jar hash be recomputed before it is read or written. currentJarHash loses its final
 * modifier, and each constructor saves its second argument as a VirtualJarFile in a new field.
 * Then getCurrentJarHash, or writeChecksum when that method is missing, first reassigns the hash,
 * so every constructor must take that jar as its second parameter.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Recomputes the jar hash each time it is requested or written.
 */
public class VersionHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String FIELD_JAR = "__virtualJarFile";

  public void process(
    ClassPool cp, ClassLoader cl, CtClass ctClass
  ) throws Exception {
    JavassistUtil.removeFinalModifer(ctClass, "currentJarHash");
    ctClass.addField(CtField.make("private weblogic.utils.jars.VirtualJarFile " + FIELD_JAR + ";", ctClass));
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) 
      constructors[i].insertAfter(FIELD_JAR + " = $2;");
    try {
      ctClass.getDeclaredMethod("getCurrentJarHash").insertBefore(
        "this.currentJarHash = makeFileHash(" + FIELD_JAR + ");"
      );
    }
    catch (NotFoundException e) {
      // If neither method exists, the class keeps only the new field and the constructor
      // assignments.
      try {
        ctClass.getDeclaredMethod("writeChecksum").insertBefore(
          "this.currentJarHash = makeFileHash();"
        );
      }
      catch (NotFoundException e1) {}
    }
  }
}
