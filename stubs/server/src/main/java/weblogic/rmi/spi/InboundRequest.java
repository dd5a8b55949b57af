package weblogic.rmi.spi;

import java.lang.reflect.Method;

/** Part of the server stand-in: a call that reaches a remote object's server reference. */
public interface InboundRequest {

  /** The method of a remote interface that the caller called. */
  Method getMethod();

  Object[] getArguments();
}
