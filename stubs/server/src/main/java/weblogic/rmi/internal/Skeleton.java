package weblogic.rmi.internal;

/** Part of the server stand-in: the base of generated skeletons. */
public abstract class Skeleton {

  /** Calls the remote method of the given number (see BasicRuntimeDescriptor.getRemoteMethods) on the object. */
  public abstract Object invoke(int method, Object[] args, Object obj) throws Exception;
}
