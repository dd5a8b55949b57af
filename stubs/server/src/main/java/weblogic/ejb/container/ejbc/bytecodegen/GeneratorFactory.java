package weblogic.ejb.container.ejbc.bytecodegen;

import java.lang.reflect.Method;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import weblogic.ejb.container.deployer.BeanInfoImpl;
import weblogic.ejb.container.deployer.NamingConvention;
import weblogic.ejb.container.interfaces.SessionBeanInfo;
import weblogic.ejb.container.internal.BaseLocalObject;
import weblogic.ejb.container.internal.BaseRemoteObject;
import weblogic.ejb.container.internal.MethodDescriptor;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Part of the server stand-in: generates the business object class of a business interface: it
 * implements the interface, and each method calls invoke of BaseLocalObject (local views) or
 * BaseRemoteObject (remote views) with the method's descriptor (its static field md_eo_NAME).
 * Methods take and return objects (or nothing).
 */
public class GeneratorFactory {

  public static Class generate(SessionBeanInfo sbi, NamingConvention nc, String ifaceName) throws ClassNotFoundException {
    GenericClassLoader cl = (GenericClassLoader) ((BeanInfoImpl) sbi).getModuleClassLoader();
    Class iface = cl.loadClass(ifaceName);
    boolean local = sbi.getBusinessLocals().contains(iface);
    String name = local ? nc.getLocalBusinessImplClassName(iface) : nc.getRemoteBusinessImplClassName(iface);
    return generateClass(cl, name, iface, local ? BaseLocalObject.class : BaseRemoteObject.class);
  }

  private static Class generateClass(GenericClassLoader cl, String name, Class iface, Class superClass) {
    String internal = name.replace('.', '/');
    String sup = Type.getInternalName(superClass);
    String md = Type.getDescriptor(MethodDescriptor.class);
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, internal, null, sup, new String[] {Type.getInternalName(iface)});
    MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, sup, "<init>", "()V", false);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(0, 0);
    for (Method m : iface.getMethods()) {
      cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "md_eo_" + m.getName(), md, null, null);
      mv = cw.visitMethod(Opcodes.ACC_PUBLIC, m.getName(), Type.getMethodDescriptor(m), null, null);
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitFieldInsn(Opcodes.GETSTATIC, internal, "md_eo_" + m.getName(), md);
      mv.visitLdcInsn(m.getParameterTypes().length);
      mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
      for (int i = 0; i < m.getParameterTypes().length; i++) {
        mv.visitInsn(Opcodes.DUP);
        mv.visitLdcInsn(i);
        mv.visitVarInsn(Opcodes.ALOAD, i + 1);
        mv.visitInsn(Opcodes.AASTORE);
      }
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, sup, "invoke", "(" + md + "[Ljava/lang/Object;)Ljava/lang/Object;", false);
      if (m.getReturnType() == void.class) {
        mv.visitInsn(Opcodes.POP);
        mv.visitInsn(Opcodes.RETURN);
      } else {
        mv.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(m.getReturnType()));
        mv.visitInsn(Opcodes.ARETURN);
      }
      mv.visitMaxs(0, 0);
    }
    cw.visitEnd();
    byte[] bytes = cw.toByteArray();
    return cl.defineCodeGenClass(name, bytes, null);
  }
}
