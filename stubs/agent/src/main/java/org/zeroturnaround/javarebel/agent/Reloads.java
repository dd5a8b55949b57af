/*
 * Keeps, per loader, a last-modified-and-length stamp of each class file noted at load. A class
 * counts as reloadable if defineReloadableClass made it, or if its file lies in a rebel.xml
 * folder. forceCheck scans all loaded classes, redefines those whose stamp changed, then fires
 * EVENT_RELOADED for each. Listeners are gathered from global registrations (weak ones are dropped
 * once cleared), per-class registrations and hierarchy registrations, and are called by descending
 * priority. A call to blockReloadListeners(p) inside a listener makes listeners below p skip, but
 * only for events fired on that thread while that listener runs.
 */
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.Reloader;

/**
 * Part of the agent stand-in: reloads classes whose class files lie in the classpath folders of a
 * rebel.xml. It notes each such class file when its class loads; a check compares the files, hands
 * the changed bytes to Instrumentation.redefineClasses (method bodies; a schema change is logged and
 * its events still fire) and tells the listeners, highest priority first.
 */
public class Reloads implements Reloader {

  public static final Reloads INSTANCE = new Reloads();

  private static final ConsoleLogger log = ConsoleLogger.AGENT;

  /** The class file of each class loaded from a folder, with its stamp at load or last reload. */
  private static class Stamp {
    final File file;
    String value;

    Stamp(File file) {
      this.file = file;
      this.value = stamp(file);
    }
  }

  private final Map<ClassLoader, Map<String, Stamp>> stamps = new WeakHashMap<ClassLoader, Map<String, Stamp>>();
  private final Set<Class<?>> generated = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>()));

  private final List<Object> listeners = new CopyOnWriteArrayList<Object>();
  private final Map<Class<?>, List<ClassEventListener>> classListeners = new WeakHashMap<Class<?>, List<ClassEventListener>>();
  private final Map<Class<?>, List<ClassEventListener>> hierarchyListeners = new WeakHashMap<Class<?>, List<ClassEventListener>>();
  private final Map<Class<?>, List<ReloadCheckListener>> checkListeners = new WeakHashMap<Class<?>, List<ReloadCheckListener>>();

  private final ThreadLocal<int[]> blocked = new ThreadLocal<int[]>();

  private static String stamp(File f) {
    try {
      return Files.getLastModifiedTime(f.toPath()) + ":" + f.length();
    } catch (IOException e) {
      return "gone";
    }
  }

  synchronized void loaded(ClassLoader loader, String className, File classFile) {
    if (classFile != null) {
      stamps.computeIfAbsent(loader, k -> new java.util.HashMap<String, Stamp>()).put(className, new Stamp(classFile));
    }
  }

  void generated(Class<?> klass) {
    generated.add(klass);
  }

  private synchronized Stamp stampOf(Class<?> klass) {
    Map<String, Stamp> byName = klass.getClassLoader() == null ? null : stamps.get(klass.getClassLoader());
    Stamp s = byName == null ? null : byName.get(klass.getName());
    if (s == null) {
      return null;
    }
    RebelXml.INSTANCE.sourcesOf(klass.getClassLoader());
    return RebelXml.INSTANCE.inWorkspace(s.file) ? s : null;
  }

  public boolean isReloadableClass(Class<?> klass) {
    return generated.contains(klass) || stampOf(klass) != null;
  }

  public void forceCheck() {
    List<Class<?>> changed = new ArrayList<Class<?>>();
    for (Class<?> klass : Agent.instrumentation().getAllLoadedClasses()) {
      if (changedFile(klass)) {
        changed.add(klass);
      }
    }
    reload(changed);
  }

  public boolean checkAndReload(Class<?> klass) {
    if (!changedFile(klass)) {
      return false;
    }
    reload(Collections.<Class<?>>singletonList(klass));
    return true;
  }

  /** Tells the check listeners, then compares the class file; a change is noted as seen. */
  private boolean changedFile(Class<?> klass) {
    Stamp s = stampOf(klass);
    if (s == null) {
      return false;
    }
    for (ReloadCheckListener l : copy(checkListeners, klass)) {
      l.beforeCheck(klass.getClassLoader(), klass.getName());
    }
    synchronized (this) {
      String now = stamp(s.file);
      if (now.equals(s.value)) {
        return false;
      }
      s.value = now;
      return true;
    }
  }

  private void reload(List<Class<?>> changed) {
    for (Class<?> klass : changed) {
      try {
        redefineOnly(klass, Files.readAllBytes(stampOf(klass).file.toPath()));
      } catch (IOException e) {
        log.error("Could not read the class file of " + klass.getName(), e);
      }
    }
    for (Class<?> klass : changed) {
      fire(ClassEventListener.EVENT_RELOADED, klass);
    }
  }

  /** Gives the class new bytes and fires its events. */
  void redefine(Class<?> klass, byte[] bytes) {
    redefineOnly(klass, bytes);
    fire(ClassEventListener.EVENT_RELOADED, klass);
  }

  private void redefineOnly(Class<?> klass, byte[] bytes) {
    try {
      Agent.instrumentation().redefineClasses(new ClassDefinition(klass, bytes));
      log.log("reloaded " + klass.getName());
    } catch (UnsupportedOperationException e) {
      log.log("reloaded " + klass.getName() + " without its schema change (" + e.getMessage() + ")");
    } catch (Throwable t) {
      log.error("Could not reload " + klass.getName(), t);
    }
  }

  private void fire(int event, Class<?> klass) {
    List<ClassEventListener> all = new ArrayList<ClassEventListener>();
    for (Object o : listeners) {
      Object l = o instanceof WeakReference ? ((WeakReference<?>) o).get() : o;
      if (l instanceof ClassEventListener) {
        all.add((ClassEventListener) l);
      } else if (l == null) {
        listeners.remove(o);
      }
    }
    all.addAll(copy(classListeners, klass));
    synchronized (this) {
      for (Map.Entry<Class<?>, List<ClassEventListener>> e : hierarchyListeners.entrySet()) {
        if (e.getKey().isAssignableFrom(klass)) {
          all.addAll(e.getValue());
        }
      }
    }
    all.sort(Comparator.comparingInt(ClassEventListener::priority).reversed());
    int[] outer = blocked.get();
    int floor = outer == null ? Integer.MIN_VALUE : outer[0];
    for (ClassEventListener l : all) {
      if (l.priority() < floor) {
        continue;
      }
      blocked.set(new int[] {floor});
      try {
        l.onClassEvent(event, klass);
      } catch (Throwable t) {
        log.error("Class event listener " + l + " failed for " + klass.getName(), t);
      } finally {
        blocked.set(outer);
      }
    }
  }

  private synchronized <T> List<T> copy(Map<Class<?>, List<T>> map, Class<?> klass) {
    List<T> list = map.get(klass);
    return list == null ? Collections.<T>emptyList() : new ArrayList<T>(list);
  }

  private synchronized <T> void add(Map<Class<?>, List<T>> map, Class<?> klass, T listener) {
    map.computeIfAbsent(klass, k -> new ArrayList<T>()).add(listener);
  }

  public void blockReloadListeners(int priority) {
    int[] current = blocked.get();
    if (current != null) {
      current[0] = priority;
    }
  }

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public void addClassReloadListener(WeakReference<?> listener) {
    listeners.add(listener);
  }

  public void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    add(classListeners, klass, listener);
  }

  public void addHierarchyReloadListener(Class<?> klass, ClassEventListener listener) {
    add(hierarchyListeners, klass, listener);
  }

  public void addReloadCheckListener(Class<?> klass, ReloadCheckListener listener) {
    add(checkListeners, klass, listener);
  }

  public synchronized void removeClassReloadListener(ClassEventListener listener) {
    for (Object o : listeners) {
      if (o == listener || o instanceof WeakReference && ((WeakReference<?>) o).get() == listener) {
        listeners.remove(o);
      }
    }
    for (List<ClassEventListener> list : classListeners.values()) {
      list.remove(listener);
    }
    for (List<ClassEventListener> list : hierarchyListeners.values()) {
      list.remove(listener);
    }
  }
}
