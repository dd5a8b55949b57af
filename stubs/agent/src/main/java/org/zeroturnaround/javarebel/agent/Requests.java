package org.zeroturnaround.javarebel.agent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestListener;

/**
 * Part of the agent stand-in: the request hooks. The server stand-in calls before() ahead of each
 * request and after() once it is answered. before() first reloads the changed workspace classes,
 * then asks the listeners, highest priority first.
 */
public class Requests implements RequestIntegration {

  public static final Requests INSTANCE = new Requests();

  private final List<RequestListener> listeners = new ArrayList<RequestListener>();

  public synchronized void addRequestListener(RequestListener listener) {
    listeners.add(listener);
    listeners.sort(Comparator.comparingInt(RequestListener::priority).reversed());
  }

  private synchronized List<RequestListener> listeners() {
    return new ArrayList<RequestListener>(listeners);
  }

  /** True when a listener answered the request itself. */
  public static boolean before(Object context, Object request, Object response) {
    Reloads.INSTANCE.forceCheck();
    for (RequestListener l : INSTANCE.listeners()) {
      if (l.rawRequest(context, request, response)) {
        return true;
      }
    }
    return false;
  }

  public static void after() {
    for (RequestListener l : INSTANCE.listeners()) {
      l.requestFinally();
    }
  }
}
