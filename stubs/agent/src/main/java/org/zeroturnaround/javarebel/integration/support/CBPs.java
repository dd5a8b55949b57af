package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;

/** Stand-in SDK: a fluent helper for the common edits of a class that a processor patches. */
public class CBPs {

  public static Helper process(ClassPool cp, CtClass ctClass) {
    return new Helper(cp, ctClass);
  }

  public static class Helper {
    private final ClassPool cp;
    private final CtClass ctClass;

    Helper(ClassPool cp, CtClass ctClass) {
      this.cp = cp;
      this.ctClass = ctClass;
    }

    public Helper addInterface(Class<?> iface) throws NotFoundException {
      ctClass.addInterface(cp.get(iface.getName()));
      return this;
    }

    public Helper addField(String src) throws CannotCompileException {
      ctClass.addField(CtField.make(src, ctClass));
      return this;
    }

    public Helper addMethod(String src) throws CannotCompileException {
      ctClass.addMethod(CtNewMethod.make(src, ctClass));
      return this;
    }

    public Helper importPackage(String packageOrClassName) {
      cp.importPackage(packageOrClassName);
      return this;
    }

    /** Runs the editor over every declared method (each overload) with this name; none is an error. */
    public void instrumentAll(String methodName, ExprEditor editor) throws NotFoundException, CannotCompileException {
      for (CtMethod m : methods(methodName)) {
        m.instrument(editor);
      }
    }

    /** Inserts the source at the start of every declared method (each overload) with this name. */
    public void insertBefore(String methodName, String src) throws NotFoundException, CannotCompileException {
      for (CtMethod m : methods(methodName)) {
        m.insertBefore(src);
      }
    }

    /** Inserts the source at the end of each constructor that calls super(...), not this(...). */
    public void insertAfterLeafCtors(String src) throws CannotCompileException {
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        if (c.callsSuper()) {
          c.insertAfter(src);
        }
      }
    }

    private CtMethod[] methods(String name) throws NotFoundException {
      CtMethod[] ms = ctClass.getDeclaredMethods(name);
      if (ms.length == 0) {
        throw new NotFoundException(name + " in " + ctClass.getName());
      }
      return ms;
    }
  }
}
