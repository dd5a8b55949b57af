package weblogic.rmi.internal;

import java.lang.reflect.Method;

/** Part of the server stand-in: what a stub is made from, the server reference of an exported object. */
public class StubInfo {

  private final BasicServerRef ref;
  private final String stubName;

  public StubInfo(BasicServerRef ref, String stubName) {
    this.ref = ref;
    this.stubName = stubName;
  }

  public BasicServerRef getRemoteRef() {
    return ref;
  }

  public String getStubName() {
    return stubName;
  }

  public Class<?>[] getInterfaces() {
    return ref.getDescriptor().getRemoteInterfaces();
  }

  public Method[] getMethods() {
    return ref.getDescriptor().getRemoteMethods();
  }

  /** What a stub info read from a stream stands for (nothing reads one in the stand-in). */
  protected Object readResolve() {
    return this;
  }
}
