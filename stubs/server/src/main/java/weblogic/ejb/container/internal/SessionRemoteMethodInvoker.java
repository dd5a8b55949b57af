package weblogic.ejb.container.internal;

/** Part of the server stand-in: runs a remote business call on an instance of the bean. */
public class SessionRemoteMethodInvoker {

  public static Object invoke(BaseRemoteObject remote, MethodDescriptor md, Object[] args) {
    return BaseLocalObject.callBean(md, args);
  }
}
