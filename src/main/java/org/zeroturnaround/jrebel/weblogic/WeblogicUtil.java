/*
 * Collects static helpers for the WebLogic integration: per-thread stacks of naming contexts and
 * parent classes, a gate that holds threads back while a redeploy runs, the mapping of deployment
 * roots and jar entries onto rebel.xml sources, and small dedup helpers. A reload listener
 * registered when the class initializes shares the dependencys map with monitorDependencyEvents,
 * so a reloaded interface makes the classes recorded as implementing it be checked again.
 * enterRedeploy and exitRedeploy must be called in pairs, since ensureNoRedeploy waits on the
 * count they keep. All rebel path and resource lookups go through RebelXmlIntegrationFactory class
 * path sources.
 */
package org.zeroturnaround.jrebel.weblogic;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.FileUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ThreadLocalStack;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.jrebel.weblogic.utils.AvoidDuplicatesFromOriginalSourcesPathFilter;
import org.zeroturnaround.jrebel.weblogic.utils.FilteredRebelPaths;
import org.zeroturnaround.jrebel.weblogic.utils.jars.JrVirtualJarFile;

/**
 * Utility helper methods to be used by various class processors.
 */
public class WeblogicUtil {

  private static final Logger log = LoggerFactory.getLogger("WebLogic");

  /** Monitor name for redeployment */
  private static final String REDEPLOY_MONITOR = "WL-REDEPLOY";

  /**
   * Number of enterRedeploy calls not yet matched by exitRedeploy, across all threads; it is also
   * the lock and wait object used by ensureNoRedeploy.
   */
  private static final AtomicInteger redeployMonitorCount = new AtomicInteger();

  /** Maps reloadable interfaces to the classes implementing them */
  private static final Map<Class<?>, Collection<Class<?>>> dependencys = new WeakHashMap<Class<?>, Collection<Class<?>>>();
  static {
    // Registered once when the class initializes. For an event on a class that is a key in
    // dependencys, each recorded implementor is passed to checkAndReload; classes with no entry
    // are ignored.
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      @Override
      public int priority() {
        return -1000;
      }

      @Override
      public void onClassEvent(int eventType, Class<?> klass) {
        Collection<Class<?>> check;
        // The dependents are copied under the lock and reloaded after it is released, so the map
        // lock is not held while checkAndReload runs and the weak set cannot change during the
        // loop.
        synchronized (dependencys) {
          Collection<Class<?>> classes = dependencys.get(klass);
          if (classes == null) {
            check = Collections.emptyList();
          } else {
            check = new ArrayList<Class<?>>(classes);
          }
        }
        for (Class<?> classToCheck : check) {
          ReloaderFactory.getInstance().checkAndReload(classToCheck);
        }
      }
    });
  }

  private static final Reloader reloader = ReloaderFactory.getInstance();

  /**
   * Per-thread stack; callers must pop what they push so the top stays matched to the current
   * call.
   */
  private static final ThreadLocalStack<Context> namingContextStack = new ThreadLocalStack<Context>();

  /** Used to keep track of original parent class that invoked class loading of current class. */
  private static final ThreadLocalStack<Class<?>> parentClassStack = new ThreadLocalStack<Class<?>>();

  /**
   * Extracts dependency classes and keeps track of these.
   * If any dependency changes, the dependant class is force reloaded too.
   */
  public static void monitorDependencyEvents(Class<?> klass) {
    if (reloader.isReloadableClass(klass)) {
      Class<?>[] deps = klass.getInterfaces();
      Collection<Class<?>> reloadable = new HashSet<Class<?>>();
      for (Class<?> dep : deps) {
        if (reloader.isReloadableClass(dep)) {
          reloadable.add(dep);
        }
      }
      if (reloadable.size() > 0) {
        synchronized (dependencys) {
          for (Class<?> key : reloadable) {
            Collection<Class<?>> classes = dependencys.get(key);
            if (classes == null) {
              // Weak set, so a recorded implementor is not held strongly by this map; the same
              // class added twice is kept once.
              classes = WeakUtil.createWeakHashSet();
              dependencys.put(key, classes);
            }
            classes.add(klass);
          }
        }
      }
    }
  }

  public static Context getCurrentNamingContext() {
    return namingContextStack.peek();
  }

  public static void pushNamingContext(Context context) {
    namingContextStack.push(context);
  }

  public static void popNamingContext() {
    namingContextStack.pop();
  }

  public static Class<?> getCurrentParentClass() {
    return parentClassStack.peek();
  }

  public static void pushParentClass(Class<?> clazz) {
    parentClassStack.push(clazz);
  }

  public static void popParentClass() {
    parentClassStack.pop();
  }

  public static void enterRedeploy() {
    MonitorUtil.enter(REDEPLOY_MONITOR);
    // The count changes under its own monitor so ensureNoRedeploy, which holds that monitor while
    // checking, sees a consistent value.
    synchronized (redeployMonitorCount) {
      redeployMonitorCount.incrementAndGet();
    }
  }

  public static void exitRedeploy() {
    MonitorUtil.exit(REDEPLOY_MONITOR);
    synchronized (redeployMonitorCount) {
      redeployMonitorCount.decrementAndGet();
      // Wakes threads blocked in ensureNoRedeploy so they check again at once instead of waiting
      // out their one-second timeout.
      redeployMonitorCount.notifyAll();
    }
  }

  public static boolean isRedeployActive() {
    return MonitorUtil.isActive(REDEPLOY_MONITOR);
  }

  /** Waits till redeploy happening on other thread is completed */
  public static void ensureNoRedeploy() {
    boolean locked = false;
    synchronized (redeployMonitorCount) {
      try {
        // Loops while isRedeployActive() is false but some enterRedeploy is still unmatched; wait
        // releases the lock so exitRedeploy can decrement, and the one-second timeout makes the
        // condition be checked again even without a notification.
        while (!isRedeployActive() && redeployMonitorCount.get() > 0) { // Redeploy in progress, but not in this thread
          locked = true;
          if (log.isEnabled()) {
            log.log(Thread.currentThread().getName() + " waiting, redeploy active on other thread.");
          }
          redeployMonitorCount.wait(1000);
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag before rethrowing unchecked, so callers further up can still
        // see the interruption.
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
    }
    if (locked && log.isEnabled()) {
      log.log(Thread.currentThread().getName() + " resumed");
    }
  }

  public static FilteredRebelPaths getRebelPaths(File[] roots, boolean keepOriginalPath, boolean addExcluded) {
    return getRebelPaths(null, roots, keepOriginalPath, addExcluded);
  }

  public static FilteredRebelPaths getRebelPaths(Object vjf, File[] roots, boolean keepOriginalPath, boolean addExcluded) {
    // Only a JrVirtualJarFile gives a filter; for null or any other object sourceFilter stays null
    // and the entries added below carry no jar filter.
    PathFilter sourceFilter = (vjf instanceof JrVirtualJarFile) ? ((JrVirtualJarFile) vjf).jrGetFilter() : null;

    FilteredRebelPaths result = new FilteredRebelPaths();

    // For each root, rebel.xml sources, when found, become entries for their own directories, each
    // filtered by its source and also by the jar filter if there is one; without sources, an
    // exploded directory gives its WEB-INF/classes. Example: a directory with WEB-INF/classes and
    // no rebel.xml yields WEB-INF/classes and then the root itself, because sources is null and
    // the else branch below runs.
    for (File root : roots) {
      RebelSource[] sources = getClasspathSources(root);
      if (sources != null) {
        // use all rebel package paths to allow monitor external packages
        for (RebelSource rs : sources) {
          PathFilter targetFilter = new RebelSourcePathFilter(rs);
          result.addEntry(rs.getDir(), (sourceFilter != null) ? MultiPathFilter.make(sourceFilter, targetFilter) : targetFilter);
        }
      } else if (root.isDirectory() && new File(root, "WEB-INF/classes").exists()) { // add conventional WEB-INF/classes dir
        result.addEntry(new File(root, "WEB-INF/classes"), sourceFilter);
      }

      // With sources found and keepOriginalPath false, the root is added only when addExcluded is
      // set and there is no jar filter, and then with a filter that avoids duplicating what the
      // sources already serve; otherwise the root is left out. In every other case the root is
      // added with the jar filter.
      if (!keepOriginalPath && sources != null) { // original path is no longer used, so we don't watch or accept paths there
        if (addExcluded && sourceFilter == null) { // uh oh, we need to make sure we don't return any classes in to non-excluded package
          // can't do it for JarFiles-based cases, as we don't know the real location => classloading will trigger exceptions
          result.addEntry(root, new AvoidDuplicatesFromOriginalSourcesPathFilter(sources));
        }
      } else { // should count in original path then
        result.addEntry(root, sourceFilter);
      }
    }

    log.info("getRebelPaths({}, {}, {}, {}) -> {}", sourceFilter, MiscUtil.toString(roots), keepOriginalPath, addExcluded,
        MiscUtil.toString(result.getPaths()));

    return result;
  }

  private static RebelSource[] getClasspathSources(File root) {
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);

    // Fallback for plain files such as a packed archive: it looks for rebel.xml at WEB-INF/classes
    // inside the file through a jar: URL. Any exception while building the URL or reading sources
    // is swallowed, leaving null.
    if (sources == null && root.isFile()) {
      // maybe this is a jar-file and source comes from rebel.xml within it (weird...)
      try {
        URL rebelXmlInWar = new URL("jar:file://" + root.toURI().getRawSchemeSpecificPart() + "!/WEB-INF/classes/rebel.xml");
        sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rebelXmlInWar);
      } catch (Exception e) {
        // ignore
      }
    }
    return sources;
  }

  /**
   * Returns relPath unchanged unless tagFile is a jar: URI whose jar has rebel sources accepting
   * the in-jar path. Example: jar:file:/a/lib/t.jar!/META-INF/x.tag gives jarPath
   * file:/a/lib/t.jar and relTagPath /META-INF/x.tag; with root file:/a/ the result is
   * lib/t.jar!/META-INF/x.tag, and with a null root relPath becomes the prefix.
   */
  public static String getRelativeTagFilePath(URI tagFile, URI root, String relPath) throws MalformedURLException {
    if (!tagFile.getScheme().equals("jar")) {
      return relPath;
    }
    String fullTagPath = tagFile.getSchemeSpecificPart();
    // Splits at the last '!', so the scheme-specific part is expected to contain one.
    String jarPath = fullTagPath.substring(0, fullTagPath.lastIndexOf('!'));
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new URL(jarPath));
    if (sources == null) {
      return relPath;
    }
    String relTagPath = fullTagPath.substring(jarPath.length() + 1);
    for (RebelSource source : sources) {
      if (source.acceptPath(relTagPath)) { // found our tag jar within rebel sources
        String jarRelPath = relPath;
        if (root != null) {
          jarRelPath = root.relativize(URI.create(jarPath)).toString();
        }
        return jarRelPath + "!" + relTagPath;
      }
    }
    return relPath;
  }

  public static URI getRebelResource(URI jarUri, String resourcePath) throws MalformedURLException {
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jarUri.toURL());
    URL res = findRebelResource(sources, resourcePath);
    // Falls back to the given jarUri when no source holds the resource, unlike the URL overload,
    // which returns null.
    return res == null ? jarUri : URI.create(res.toExternalForm());
  }

  public static URL getRebelResource(URL jarUrl, String resourcePath) throws MalformedURLException {
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jarUrl);
    return findRebelResource(sources, resourcePath);
  }

  /**
   * Returns null for non-jar URIs and when no rebel source holds the entry; the entry path is
   * everything after the last '!', leading slash included.
   */
  public static URI getRebelResource(URI nativeUri) throws MalformedURLException {
    if (!nativeUri.getScheme().equals("jar")) {
      return null;
    }
    String fullPath = nativeUri.getSchemeSpecificPart();
    String jarPath = fullPath.substring(0, fullPath.lastIndexOf('!'));
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new URL(jarPath));
    URL res = findRebelResource(sources, fullPath.substring(jarPath.length() + 1));
    return res == null ? null : URI.create(res.toExternalForm());
  }

  private static URL findRebelResource(RebelSource[] sources, String resource) {
    if (sources == null) {
      return null;
    }
    //probe for resources until we found an acceptable one
    for (RebelSource source : sources) {
      // Sources are probed in array order and the first ResourceSource with a local match wins;
      // other kinds of source are skipped.
      if (source instanceof ResourceSource) {
        Resource res = ((ResourceSource) source).getLocalResource(resource);
        if (res != null) { // found! simply rebuild returning URL with new path
          return res.toURL();
        }
      }
    }

    return null;
  }

  public static boolean isWrappedClassFinder(Object target) {
    return target instanceof WrappedClassFinder;
  }

  // uniqueness utilities

  public static Collection<File> getUniqueParentDirs(Collection<File> files) {
    // Empty and single-element collections come back as the same instance, without logging.
    if (files.size() < 2) {
      return files;
    }
    Collection<File> result = FileUtil.getUniqueParentDirs(files);
    if (log.isInfoEnabled()) {
      log.info("Uniqueness check: replaced paths: " + files + " with " + result);
    }
    return result;
  }

  /**
   * Keeps the first occurrence of each string in its original order, e.g. {a, b, a} becomes {a,
   * b}; null stays null.
   */
  public static String[] removeDuplicates(String[] array) {
    if (array == null) {
      return null;
    }
    // Create a LinkedHashSet with the array elements, which automatically removes duplicates
    LinkedHashSet<String> linkedHashSet = new LinkedHashSet<String>(Arrays.asList(array));
    // Convert the LinkedHashSet back to an array
    return linkedHashSet.toArray(new String[0]);
  }

  /**
   * Marker type tested by isWrappedClassFinder; it declares no methods.
   */
  interface WrappedClassFinder {}
}
