package weblogic.rmi.internal;

import java.lang.reflect.Method;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

import weblogic.utils.classfile.utils.CodeGenerator;

/**
 * Part of the server stand-in: gives the stub of an exported object, a Stub implementing its remote
 * interfaces. The stub class is taken from the object's loader where that holds one, else generated.
 * A generated stub keeps the remote methods in a static table that its static ensureInitialized(StubInfo)
 * fills once (its static flag initialized says so); each remote method calls Stub.invoke with its
 * method and its arguments boxed, and unboxes the result.
 */
public class StubGenerator extends CodeGenerator {

  private final StubInfo info;

  public StubGenerator(StubInfo info) {
    this.info = info;
  }

  public static Object getStub(StubInfo info, ClassLoader loader) throws Exception {
    return getStubClass(info, loader).getConstructor(StubInfo.class).newInstance(info);
  }

  static Class<?> getStubClass(StubInfo info, ClassLoader loader) {
    try {
      return loader.loadClass(info.getStubName());
    } catch (ClassNotFoundException e) {
      return hotCodeGenClass(info, loader);
    }
  }

  static Class<?> hotCodeGenClass(StubInfo info, ClassLoader loader) {
    return new StubGenerator(info).generateClass(loader);
  }

  protected String getClassName() {
    return info.getStubName();
  }

  protected byte[] generate(String className) {
    Type self = Type.getObjectType(className.replace('.', '/'));
    Type table = Type.getType(Method[].class);
    org.objectweb.asm.commons.Method ensure = org.objectweb.asm.commons.Method.getMethod("void ensureInitialized (" + StubInfo.class.getName() + ")");
    ClassWriter cw = classWriter(className, Stub.class, info.getInterfaces());
    cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, "initialized", "Z", null, null);
    cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, "md", table.getDescriptor(), null, null);
    GeneratorAdapter g = constructor(cw, Stub.class, StubInfo.class.getName());
    g.loadArg(0);
    g.invokeStatic(self, ensure);
    end(g);
    g = new GeneratorAdapter(Opcodes.ACC_STATIC, ensure, null, null, cw);
    Label done = g.newLabel();
    g.getStatic(self, "initialized", Type.BOOLEAN_TYPE);
    g.ifZCmp(GeneratorAdapter.NE, done);
    g.loadArg(0);
    g.invokeVirtual(Type.getType(StubInfo.class), org.objectweb.asm.commons.Method.getMethod("java.lang.reflect.Method[] getMethods ()"));
    g.putStatic(self, "md", table);
    g.push(true);
    g.putStatic(self, "initialized", Type.BOOLEAN_TYPE);
    g.mark(done);
    end(g);
    Method[] methods = info.getMethods();
    for (int i = 0; i < methods.length; i++) {
      g = method(cw, methods[i]);
      g.loadThis();
      g.getStatic(self, "md", table);
      g.push(i);
      g.arrayLoad(Type.getType(Method.class));
      g.loadArgArray();
      g.invokeVirtual(Type.getType(Stub.class), org.objectweb.asm.commons.Method.getMethod("Object invoke (java.lang.reflect.Method, Object[])"));
      if (methods[i].getReturnType() == void.class) {
        g.pop();
      }
      g.unbox(Type.getType(methods[i].getReturnType()));
      end(g);
    }
    cw.visitEnd();
    return cw.toByteArray();
  }
}
