package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.MethodInfo;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/** Stand-in SDK: probes and small edits of classes with javassist. The probes throw no checked exceptions. */
public class JavassistUtil {

  /** True when the class declares a method with this name, whatever its parameters. */
  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String methodName) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredMethod(ctClass, methodName);
  }

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String methodName, String[] paramTypeNames) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredMethod(cp, ctClass, methodName, paramTypeNames);
  }

  /** True when the class declares the method with exactly these parameter types (false if one of them is missing). */
  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String methodName, String[] paramTypeNames) {
    try {
      ctClass.getDeclaredMethod(methodName, cp.get(paramTypeNames));
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    try {
      ctClass.getDeclaredField(name);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  public static boolean hasDeclaredConstructor(ClassPool cp, String className, String[] paramTypeNames) {
    return getDeclaredConstructor(cp, className, paramTypeNames) != null;
  }

  /** The constructor with exactly these parameter types, or null when it, the class or a parameter type is missing. */
  public static CtConstructor getDeclaredConstructor(ClassPool cp, String className, String[] paramTypeNames) {
    CtClass ctClass = cp.getOrNull(className);
    if (ctClass == null) {
      return null;
    }
    try {
      return ctClass.getDeclaredConstructor(cp.get(paramTypeNames));
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** The first declared method with this name, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    try {
      CtMethod[] ms = ctClass.getDeclaredMethods(name);
      return ms.length == 0 ? null : ms[0];
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** True when the class has the method, declared or inherited, with this JVM descriptor such as "()[Ljava/lang/String;". */
  public static boolean hasMethod(CtClass ctClass, String name, String descriptor) {
    try {
      ctClass.getMethod(name, descriptor);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * True when the field (declared or inherited) has a type that has the method with exactly these
   * parameter types, declared there or in a supertype.
   */
  public static boolean hasMethodOnField(CtClass ctClass, String field, String method, String[] paramTypeNames) {
    try {
      CtClass[] params = ctClass.getClassPool().get(paramTypeNames);
      return hasMethodIn(ctClass.getField(field).getType(), method, params);
    } catch (NotFoundException e) {
      return false;
    }
  }

  private static boolean hasMethodIn(CtClass type, String method, CtClass[] params) throws NotFoundException {
    if (type == null) {
      return false;
    }
    try {
      type.getDeclaredMethod(method, params);
      return true;
    } catch (NotFoundException e) {
      // look in the supertypes
    }
    for (CtClass iface : type.getInterfaces()) {
      if (hasMethodIn(iface, method, params)) {
        return true;
      }
    }
    return hasMethodIn(type.getSuperclass(), method, params);
  }

  public static void removeFinalModifer(CtClass ctClass, String field) throws NotFoundException {
    CtField f = ctClass.getDeclaredField(field);
    f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
  }

  /** Adds a local variable with the type of the parameter (1-based) and assigns the parameter to it at the start. */
  public static void addLocalForParameter(CtMethod method, int paramIndex, String localName)
      throws NotFoundException, CannotCompileException {
    method.addLocalVariable(localName, method.getParameterTypes()[paramIndex - 1]);
    method.insertBefore(localName + " = $" + paramIndex + ";");
  }

  /** Like MethodCallReplaceEditor, but the method it instruments must make at least one such call. */
  public static ExprEditor strictMethodCallReplacer(final String methodName, final String src) {
    return new MethodCallReplaceEditor(methodName, src) {
      @Override
      public boolean doit(CtClass clazz, MethodInfo minfo) throws CannotCompileException {
        int before = replaced;
        boolean edited = super.doit(clazz, minfo);
        if (replaced == before) {
          throw new CannotCompileException("no call to " + methodName + " in " + clazz.getName() + "." + minfo.getName());
        }
        return edited;
      }
    };
  }

  /** Imports the packages of the return, parameter and exception types of the method. */
  public static void importSignatureUsedPackage(ClassPool cp, CtMethod method) throws NotFoundException {
    List<CtClass> types = new ArrayList<CtClass>();
    types.add(method.getReturnType());
    for (CtClass t : method.getParameterTypes()) {
      types.add(t);
    }
    for (CtClass t : method.getExceptionTypes()) {
      types.add(t);
    }
    for (CtClass t : types) {
      while (t.isArray()) {
        t = t.getComponentType();
      }
      if (!t.isPrimitive() && t.getPackageName() != null) {
        cp.importPackage(t.getPackageName());
      }
    }
  }

  /** Replaces every call of a method with this name (any class, any signature) by the source. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String src;
    int replaced;

    public MethodCallReplaceEditor(String methodName, String src) {
      this.methodName = methodName;
      this.src = src;
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
      if (methodName.equals(m.getMethodName())) {
        m.replace(src);
        replaced++;
      }
    }
  }
}
