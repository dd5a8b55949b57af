package weblogic.utils.classfile.utils;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Part of the server stand-in: the base of the generators of stubs, skeletons and wrappers. It makes
 * the bytecode of a class (here with ASM) and defines it in the module's class loader.
 */
public abstract class CodeGenerator {

  protected abstract String getClassName();

  protected abstract byte[] generate(String className);

  public Class<?> generateClass(ClassLoader loader) {
    String className = getClassName();
    return ((GenericClassLoader) loader).defineCodeGenClass(className, generate(className), null);
  }

  /** A public class of the name, extending the given class and implementing the interfaces. */
  protected static ClassWriter classWriter(String className, Class<?> superClass, Class<?>[] interfaces) {
    String[] names = new String[interfaces.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = Type.getInternalName(interfaces[i]);
    }
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
    cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, className.replace('.', '/'), null,
        Type.getInternalName(superClass), names);
    return cw;
  }

  /** Starts a public method, e.g. "Object invoke (int, Object[])" (short names are java.lang classes). */
  protected static GeneratorAdapter method(ClassWriter cw, String method) {
    return new GeneratorAdapter(Opcodes.ACC_PUBLIC, Method.getMethod(method), null, null, cw);
  }

  /** Starts a public method that implements the given one. */
  protected static GeneratorAdapter method(ClassWriter cw, java.lang.reflect.Method method) {
    return new GeneratorAdapter(Opcodes.ACC_PUBLIC, Method.getMethod(method), null, null, cw);
  }

  /** Starts a public constructor that hands its parameters (e.g. "Object") to the same one of the super class. */
  protected static GeneratorAdapter constructor(ClassWriter cw, Class<?> superClass, String parameters) {
    Method init = Method.getMethod("void <init> (" + parameters + ")");
    GeneratorAdapter g = new GeneratorAdapter(Opcodes.ACC_PUBLIC, init, null, null, cw);
    g.loadThis();
    g.loadArgs();
    g.invokeConstructor(Type.getType(superClass), init);
    return g;
  }

  /** Returns from the method and ends it. */
  protected static void end(GeneratorAdapter g) {
    g.returnValue();
    g.endMethod();
  }
}
