package weblogic.rmi.internal;

import java.lang.reflect.Method;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

import weblogic.utils.classfile.utils.CodeGenerator;

/**
 * Part of the server stand-in: generates the call-by-value wrapper of a remote class, a CBVWrapper
 * whose remote methods call the delegate with copies of the object arguments.
 */
public class CBVWrapperGenerator extends CodeGenerator {

  private final BasicRuntimeDescriptor descriptor;

  public CBVWrapperGenerator(BasicRuntimeDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  protected String getClassName() {
    return descriptor.getRemoteClass().getName() + "_CBV";
  }

  protected byte[] generate(String className) {
    Type cbv = Type.getType(CBVWrapper.class);
    ClassWriter cw = classWriter(className, CBVWrapper.class, descriptor.getRemoteInterfaces());
    end(constructor(cw, CBVWrapper.class, "Object"));
    for (Method m : descriptor.getRemoteMethods()) {
      GeneratorAdapter g = method(cw, m);
      Type owner = Type.getType(m.getDeclaringClass());
      g.loadThis();
      g.invokeVirtual(cbv, org.objectweb.asm.commons.Method.getMethod("Object getDelegate ()"));
      g.checkCast(owner);
      Class<?>[] params = m.getParameterTypes();
      for (int j = 0; j < params.length; j++) {
        if (params[j].isPrimitive()) {
          g.loadArg(j);
        } else {
          g.loadThis();
          g.loadArg(j);
          g.invokeVirtual(cbv, org.objectweb.asm.commons.Method.getMethod("Object copy (Object)"));
          g.checkCast(Type.getType(params[j]));
        }
      }
      g.invokeInterface(owner, org.objectweb.asm.commons.Method.getMethod(m));
      end(g);
    }
    cw.visitEnd();
    return cw.toByteArray();
  }
}
