package org.zeroturnaround.javarebel;

import java.lang.ref.WeakReference;

/** Stand-in SDK: the agent's reloading of classes that come from workspace folders. */
public interface Reloader {
  void addClassReloadListener(ClassEventListener listener);

  /** The listener hears only of the given class. */
  void addClassReloadListener(Class<?> klass, ClassEventListener listener);

  /** The listener (a ClassEventListener) is held weakly. */
  void addClassReloadListener(WeakReference<?> listener);

  void removeClassReloadListener(ClassEventListener listener);

  /** The listener hears of the given class and of its subclasses and implementations. */
  void addHierarchyReloadListener(Class<?> klass, ClassEventListener listener);

  void addReloadCheckListener(Class<?> klass, ReloadCheckListener listener);

  /** Reloads the class now if its class file changed; true when it did. */
  boolean checkAndReload(Class<?> klass);

  /** True for a class that comes from a workspace folder. */
  boolean isReloadableClass(Class<?> klass);

  /**
   * While the calling listener handles its event, the class events that it causes (by a reload, a
   * redefinition or forceCheck) skip the listeners with a lower priority; the event it handles still
   * reaches them.
   */
  void blockReloadListeners(int priority);

  /** Checks every reloadable class now. */
  void forceCheck();
}
