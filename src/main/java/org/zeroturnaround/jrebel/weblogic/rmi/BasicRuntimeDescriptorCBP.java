package org.zeroturnaround.jrebel.weblogic.rmi;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the RMI runtime descriptor a JrBasicRuntimeDescriptor: on jrReinitialize it runs the body
 * of the constructor that builds it from the descriptor map again, with the new map and the other
 * arguments it was built with, which also makes its skeleton and wrapper classes again.
 */
public class BasicRuntimeDescriptorCBP extends JavassistClassBytecodeProcessor {

  /**
   * Fails if there is no matching constructor. Changes to the class begin only once one is found.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor init = null;
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      CtClass[] params = c.getParameterTypes();
      // Takes the first constructor that calls super and takes a Map first. callsSuper excludes
      // constructors that delegate to this(...), whose body holds only part of the build.
      if (init == null && c.callsSuper() && params.length > 0 && params[0].getName().equals(Map.class.getName())) {
        init = c;
      }
    }
    if (init == null) {
      throw new NotFoundException(ctClass.getName() + "(java.util.Map, ...)");
    }
    // The copy runs outside a constructor, so it must be able to assign the instance fields again.
    for (CtField f : ctClass.getDeclaredFields()) {
      if (!Modifier.isStatic(f.getModifiers())) {
        f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
      }
    }
    // jrInit takes the constructor's parameters; its body is the constructor body without the
    // super call.
    ctClass.addMethod(init.toMethod("jrInit", ctClass));

    // The arguments after the map are kept for the next build.
    CtClass[] params = init.getParameterTypes();
    String keep = "";
    String call = "jrInit($1";
    // Example: for (Map, Class, boolean) this adds jrArg1 and jrArg2, keep becomes "jrArg1 =
    // $2;jrArg2 = $3;" and call "jrInit($1, jrArg1, jrArg2".
    for (int i = 1; i < params.length; i++) {
      ctClass.addField(new CtField(params[i], "jrArg" + i, ctClass));
      keep += "jrArg" + i + " = $" + (i + 1) + ";";
      call += ", jrArg" + i;
    }
    // Runs after super() and before the body, so every construction saves its arguments.
    init.insertBeforeBody(keep);

    ctClass.addInterface(cp.get(JrBasicRuntimeDescriptor.class.getName()));
    // Closes the call string left open above; the map argument is the new one.
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize(java.util.Map map) { " + call + "); }", ctClass));

    ctClass.addField(CtField.make("private Object jrKey;", ctClass));
    // jrKey is a strong reference from the descriptor to its key.
    ctClass.addMethod(CtNewMethod.make("public void preventGc(Object key) { jrKey = key; }", ctClass));
  }
}
