package weblogic.ejb.container.ejbc.bytecodegen;

import java.lang.reflect.Method;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Part of the server stand-in: generates the remote interface of a remote business interface: a
 * java.rmi.Remote interface with the same methods, each throwing RemoteException.
 */
public class RemoteBusIntfClassAdapter {

  public static byte[] getRBIBytes(Class businessIntf, String internalName) {
    ClassWriter cw = new ClassWriter(0);
    cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT, internalName, null,
        "java/lang/Object", new String[] {"java/rmi/Remote"});
    for (Method m : businessIntf.getMethods()) {
      cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, m.getName(), Type.getMethodDescriptor(m), null,
          new String[] {"java/rmi/RemoteException"}).visitEnd();
    }
    cw.visitEnd();
    return cw.toByteArray();
  }
}
