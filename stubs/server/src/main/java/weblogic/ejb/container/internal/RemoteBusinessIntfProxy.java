package weblogic.ejb.container.internal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import weblogic.ejb.container.ejbc.bytecodegen.RemoteBusIntfClassAdapter;
import weblogic.utils.classloaders.GenericClassLoader;

/**
 * Part of the server stand-in: what a remote client holds for a remote business interface (the
 * handler of a proxy of that interface). It travels by value; read back in the client (whose class
 * loader is the thread's context loader), it loads the business interface, defines the remote
 * interface generated from it and reads the stub (here the JNDI name of the exported business
 * object). A call goes through the remote interface's method of the same signature to the
 * exported object.
 */
public class RemoteBusinessIntfProxy implements InvocationHandler, Serializable {

  private transient String businessIntfName;
  private transient String remoteIntfName;
  private transient Object stub;
  private transient Class remoteIntf;

  public RemoteBusinessIntfProxy(String businessIntfName, String remoteIntfName, String jndiName) {
    this.businessIntfName = businessIntfName;
    this.remoteIntfName = remoteIntfName;
    this.stub = jndiName;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeUTF(businessIntfName);
    out.writeUTF(remoteIntfName);
    out.writeObject(stub);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    businessIntfName = in.readUTF();
    remoteIntfName = in.readUTF();
    GenericClassLoader cl = (GenericClassLoader) Thread.currentThread().getContextClassLoader();
    Class businessIntf = cl.loadClass(businessIntfName);
    byte[] bytes = RemoteBusIntfClassAdapter.getRBIBytes(businessIntf, remoteIntfName.replace('.', '/'));
    remoteIntf = cl.defineCodeGenClass(remoteIntfName, bytes, null);
    stub = in.readObject();
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (method.getDeclaringClass() == Object.class) {
      return method.invoke(this, args);
    }
    Method remote = remoteIntf.getMethod(method.getName(), method.getParameterTypes());
    Object target = new weblogic.jndi.Environment().getInitialContext().lookup((String) stub);
    try {
      return method.getDeclaringClass().getMethod(remote.getName(), remote.getParameterTypes()).invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
