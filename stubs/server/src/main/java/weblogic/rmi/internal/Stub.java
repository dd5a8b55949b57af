package weblogic.rmi.internal;

import java.lang.reflect.Method;

import weblogic.rmi.spi.InboundRequest;

/**
 * Part of the server stand-in: the base of generated stubs. A stub implements the remote interfaces
 * of an object and sends each call to the object's server reference (here in the same JVM).
 */
public abstract class Stub {

  private final StubInfo info;

  protected Stub(StubInfo info) {
    this.info = info;
  }

  protected Object invoke(final Method method, final Object[] args) throws Exception {
    return info.getRemoteRef().dispatch(new InboundRequest() {
      public Method getMethod() {
        return method;
      }

      public Object[] getArguments() {
        return args;
      }
    });
  }
}
