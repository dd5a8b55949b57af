/*
 * Edits the EJB code generator so that outputs(List) first clears its contentsToBeCompiled
 * collection, when that is not null. The field is probed first, and a generator class without it
 * is left untouched.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import java.util.List;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Clears the pending generated contents before new outputs are produced.
 */
public class EjbCodeGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(
    ClassPool cp, ClassLoader cl, CtClass ctClass
  ) throws Exception {
    // A NotFoundException only means the field is absent; outputs is looked up only when the field
    // exists.
    boolean fieldExists = false;
    try {
      ctClass.getDeclaredField("contentsToBeCompiled");
      fieldExists = true;
    }
    catch(NotFoundException nfe) {
    }
    if (fieldExists) {
      ctClass.getDeclaredMethod(
        "outputs", 
        cp.get(new String[] { List.class.getName() })
      ).insertBefore(
        "{" + 
        "  if (this.contentsToBeCompiled != null)" + 
        "    this.contentsToBeCompiled.clear();" + 
        "}"
      );
    }
  }

}
