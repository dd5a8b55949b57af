package org.zeroturnaround.javarebel;

/** Stand-in SDK: where request listeners are added. */
public interface RequestIntegration {
  void addRequestListener(RequestListener listener);
}
