package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ClassEventListener;

/** Stand-in SDK: wrappers for class event listeners. */
public class ClassEventListenerUtil {

  /** A listener that runs the given one with the context class loader that is current now. */
  public static ClassEventListener bindContextClassLoader(final ClassEventListener listener) {
    final ClassLoader bound = Thread.currentThread().getContextClassLoader();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(bound);
        try {
          listener.onClassEvent(eventType, klass);
        } finally {
          t.setContextClassLoader(old);
        }
      }

      public int priority() {
        return listener.priority();
      }

      public String toString() {
        return listener + " with context loader " + bound;
      }
    };
  }
}
