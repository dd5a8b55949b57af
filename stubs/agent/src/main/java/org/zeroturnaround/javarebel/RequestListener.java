package org.zeroturnaround.javarebel;

/** Stand-in SDK: hears of each request the server serves. */
public interface RequestListener {
  /** Called before the request; true means the listener answered it. */
  boolean rawRequest(Object context, Object request, Object response);

  /** Called after the request, also when it failed. */
  void requestFinally();

  int priority();
}
