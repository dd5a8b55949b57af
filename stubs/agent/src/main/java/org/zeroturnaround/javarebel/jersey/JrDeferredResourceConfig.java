package org.zeroturnaround.javarebel.jersey;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.server.impl.application.DeferredResourceConfig;
import com.sun.jersey.spi.container.ContainerListener;
import com.sun.jersey.spi.container.ContainerNotifier;

/**
 * Stand-in SDK: a Jersey deferred config whose default resource and provider classes can grow
 * while the application runs. It is the config's container notifier, so each Jersey servlet that
 * starts with the config listens to it and rebuilds its application on reload.
 */
public class JrDeferredResourceConfig implements ContainerNotifier {
  private final DeferredResourceConfig config;
  private final List<ContainerListener> listeners = new CopyOnWriteArrayList<ContainerListener>();

  public JrDeferredResourceConfig(DeferredResourceConfig config) {
    this.config = config;
    config.getProperties().put(ResourceConfig.PROPERTY_CONTAINER_NOTIFIER, this);
  }

  public void addListener(ContainerListener listener) {
    listeners.add(listener);
  }

  /**
   * Adds the classes to the defaults the application is built from (used when the Application
   * class names none itself) and reloads the Jersey servlets if any class was new.
   */
  @SuppressWarnings("unchecked")
  public synchronized void updateDefaultClasses(Set<Class<?>> classes) {
    try {
      Field f = DeferredResourceConfig.class.getDeclaredField("defaultClasses");
      f.setAccessible(true);
      Set<Class<?>> all = new LinkedHashSet<Class<?>>((Set<Class<?>>) f.get(config));
      if (!all.addAll(classes)) {
        return;
      }
      f.set(config, all);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    for (ContainerListener l : listeners) {
      l.onReload();
    }
  }
}
