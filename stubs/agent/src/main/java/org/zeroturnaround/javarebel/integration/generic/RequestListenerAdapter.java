package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;

/** Stand-in SDK: a request listener that does nothing until a method is overridden. */
public abstract class RequestListenerAdapter implements RequestListener {

  private final int priority;

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
  }

  public boolean rawRequest(Object context, Object request, Object response) {
    return false;
  }

  public void requestFinally() {
  }

  public int priority() {
    return priority;
  }
}
