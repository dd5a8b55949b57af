package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/** Stand-in SDK: collections and listeners that do not keep their elements alive. */
public class WeakUtil {

  /** A set with weakly held elements compared by equals (not synchronized). */
  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  /** A set with weakly held elements compared by identity. */
  public static <T> Set<T> createWeakIdentityHashSet() {
    return Collections.newSetFromMap(new WeakIdentityHashMap<T, Boolean>());
  }

  /**
   * A listener that holds the given one weakly and passes events on while it lives; once it is
   * collected, the wrapper removes itself from the Reloader at its next event.
   */
  public static ClassEventListener weakCEL(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        ClassEventListener l = ref.get();
        if (l != null) {
          l.onClassEvent(eventType, klass);
        } else {
          ReloaderFactory.getInstance().removeClassReloadListener(this);
        }
      }

      public int priority() {
        ClassEventListener l = ref.get();
        return l != null ? l.priority() : PRIORITY_DEFAULT;
      }

      public String toString() {
        return "weak " + ref.get();
      }
    };
  }
}
