package weblogic.ejb.container.internal;

/**
 * Part of the server stand-in: the superclass of the generated remote business objects; each of
 * their business methods goes through SessionRemoteMethodInvoker.
 */
public abstract class BaseRemoteObject {

  protected Object invoke(MethodDescriptor md, Object[] args) {
    return SessionRemoteMethodInvoker.invoke(this, md, args);
  }
}
