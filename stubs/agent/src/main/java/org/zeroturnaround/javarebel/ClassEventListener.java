package org.zeroturnaround.javarebel;

/** Stand-in SDK: told when a class is reloaded. Listeners with a higher priority are told first. */
public interface ClassEventListener {
  int EVENT_RELOADED = 0;
  int EVENT_DEPENDENCY_RELOADED = 1;
  int PRIORITY_DEFAULT = 0;

  void onClassEvent(int eventType, Class<?> klass) throws Exception;

  int priority();
}
