package weblogic.rmi.internal;

import java.lang.reflect.Method;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

import weblogic.utils.classfile.utils.CodeGenerator;

/**
 * Part of the server stand-in: generates the skeleton of a remote class, which calls the remote
 * method of a given number on the object with the arguments unboxed, and returns the result boxed.
 */
public class SkelGenerator extends CodeGenerator {

  private final BasicRuntimeDescriptor descriptor;

  public SkelGenerator(BasicRuntimeDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  protected String getClassName() {
    return descriptor.getRemoteClass().getName() + "_WLSkel";
  }

  protected byte[] generate(String className) {
    ClassWriter cw = classWriter(className, Skeleton.class, new Class<?>[0]);
    end(constructor(cw, Skeleton.class, ""));
    GeneratorAdapter g = method(cw, "Object invoke (int, Object[], Object)");
    Method[] methods = descriptor.getRemoteMethods();
    for (int i = 0; i < methods.length; i++) {
      Label next = g.newLabel();
      g.loadArg(0);
      g.push(i);
      g.ifICmp(GeneratorAdapter.NE, next);
      Type owner = Type.getType(methods[i].getDeclaringClass());
      g.loadArg(2);
      g.checkCast(owner);
      Class<?>[] params = methods[i].getParameterTypes();
      for (int j = 0; j < params.length; j++) {
        g.loadArg(1);
        g.push(j);
        g.arrayLoad(Type.getType(Object.class));
        g.unbox(Type.getType(params[j]));
      }
      g.invokeInterface(owner, org.objectweb.asm.commons.Method.getMethod(methods[i]));
      g.box(Type.getType(methods[i].getReturnType()));
      g.returnValue();
      g.mark(next);
    }
    g.throwException(Type.getType(IllegalArgumentException.class), "no such method");
    g.endMethod();
    cw.visitEnd();
    return cw.toByteArray();
  }
}
