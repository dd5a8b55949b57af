package org.zeroturnaround.jrebel.weblogic.servlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Tracks RebelServletContainerInitializer instances and their class sets, and reruns those whose
 * classes were reloaded.
 */
public class ServletContainerInitializerHelper {

    private static final Logger log = LoggerFactory.getLogger("WebLogic");

    /**
     * Per-thread flag read by isReloading. It is set only inside isDirty and
     * jrReinitializeServletContainer, and cleared in finally so an exception cannot leave it set.
     */
    private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

    /**
     * Identity map, so initializers are matched by reference rather than equals.
     */
    private final Map<Object, Set<Class<?>>> initializers = Collections.synchronizedMap(new IdentityHashMap<Object, Set<Class<?>>>());

    /**
     * Weak set, so an initializer held only here can still be collected.
     */
    private final Set<Object> needReload = WeakUtil.createWeakIdentityHashSet();

    private final Object sc;
    private final JrWar jrWar;

    /**
     * Kept in a field while the reloader gets only the WeakUtil.weakCEL wrapper, so its lifetime
     * follows this helper.
     */
    private final ClassEventListener listener;

    public ServletContainerInitializerHelper(Object _sc, Object _jrWar) {
        this.sc = _sc;
        this.jrWar = (JrWar)_jrWar;

        listener = new ReloadListener();
        ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(listener));
    }

    public boolean isDirty() {
        reloading.set(Boolean.TRUE);
        StopWatch sw = log.createStopWatch("weblogic#war#rescan");
        try {
            return this.jrWar.jrReinitializeWar();
        } finally {
            reloading.set(null);
            sw.stop();
        }
    }

    public void jrReinitializeServletContainer() {
        if (initializers.size() == 0) {
            return;
        }
        reloading.set(Boolean.TRUE);
        StopWatch sw = log.createStopWatch("weblogic#ReinitializeServletContainer");
        try {
            // Iterates over a copy, so the map may change while initializers are rerun.
            for (Object si : new ArrayList<Object>(initializers.keySet())) {
                ((JrServletContext)sc).jrRerunContainerInitializer(si);
            }
        } finally {
            reloading.set(null);
            sw.stop();
        }
    }

    public void addServletContainerInitializer(Object initializer, Set<Class<?>> classes) {
        // Other initializers are not recorded here, though shouldRun still records whatever it is
        // asked about.
        if (initializer instanceof RebelServletContainerInitializer) {
            initializers.put(initializer, classes);
        }
    }

    /**
     * Check if need to run specified servlet container initializer.
     */
    public boolean shouldRun(Object initializer, Set<Class<?>> classes) {
        Set<?> oldClasses = initializers.get(initializer);
        // For a recorded initializer, class sets that are both null or equal mean no change. The
        // initializer then runs only if the listener flagged it. Removing the flag makes one change
        // trigger one rerun.
        if (initializers.containsKey(initializer) && ((oldClasses == null && classes == null) || (oldClasses != null && oldClasses.equals(classes)))) {
            boolean needsReload = needReload.remove(initializer);
            if (!needsReload) {
                // already processed and all up to date
                return false;
            }
        }
        // no old classes found -> first pass
        // old and new classes are different
        // specified initializer was changed since last run
        initializers.put(initializer, classes);
        return true;
    }

    public static boolean isReloading() {
        return reloading.get() != null;
    }

    class ReloadListener implements ClassEventListener {

        public void onClassEvent(int eventType, Class<?> klass) throws Exception {
            // if any of the classes of an initializer changed,
            // mark that initializer for reload
            synchronized (initializers) { //Synchronization needed since we are iterating over synchronized map
                for (Map.Entry<Object, Set<Class<?>>> entry : initializers.entrySet()) {
                    Set<Class<?>> classes = entry.getValue();
                    // Initializers recorded with a null class set never match a reloaded class.
                    if (classes != null && classes.contains(klass)) {
                        // Was part of this servletcontainer
                        needReload.add(entry.getKey());
                    }
                }
            }
        }

        public int priority() {
            return 0;
        }

    }

}
