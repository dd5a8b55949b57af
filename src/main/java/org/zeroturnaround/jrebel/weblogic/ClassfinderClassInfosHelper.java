/*
 * Watches the directories on a WebLogic class finder's classpath for changed class files, and
 * reruns class-info population on only those files. The constructor reads the classpath through
 * the JrClassfinderClassInfos. It registers a DirWatcher for each rebel.xml source directory, and
 * for each plain directory entry outside the _WL_user and _WL_internal folders. reinitialize asks
 * every watcher for added or changed paths. For each directory with changes, it builds a directory
 * class finder by reflection and wraps it in a proxy whose entries list only those paths. It then
 * hands the proxy to the original populate method, with or without component annotations depending
 * on the constructor used. The bytecode cache is marked in use for the whole scan, so a clear
 * during it is deferred.
 */
package org.zeroturnaround.jrebel.weblogic;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.weblogic.JrClassfinderClassInfos;

public class ClassfinderClassInfosHelper {

  private static final Logger log = LoggerFactory.getLogger("Weblogic-ClassInfos");

  /**
   * Server classes that this helper instantiates and proxies only through reflection.
   */
  private final Class<?> fileSourceClass;
  private final Class<?> classFinderClass;
  private final Class<?> directoryClassFinderClass;
  private final JrClassfinderClassInfos original;
  private final Object jrOriginalClassFinder;

  /**
   * Keyed by the watched directory. Each value is a list because several rebel sources can name
   * the same directory.
   */
  private final Map<File, List<DirWatcher>> dirwatchers = new HashMap<File, List<DirWatcher>>();

  private final Class<?>[] jrComponentAnnotations;

  /**
   * Only the six-argument constructor leaves this true. The five-argument one delegates with null
   * annotations and then turns it off.
   */
  private boolean passAnnotations = true;

  public ClassfinderClassInfosHelper(JrClassfinderClassInfos original, Class<?> classFinderClass, Class<?> directoryClassFinderClass,
      Class<?> fileSourceClass, Object classFinder) {
    this(original, classFinderClass, directoryClassFinderClass, fileSourceClass, classFinder, null);
    // The delegated constructor has already set up the watchers; this only changes which populate
    // variant reinitialize calls.
    this.passAnnotations = false;
  }

  public ClassfinderClassInfosHelper(JrClassfinderClassInfos original, Class<?> classFinderClass, Class<?> directoryClassFinderClass,
      Class<?> fileSourceClass, Object classFinder, Class<?>[] componentAnnotations) {

    this.classFinderClass = classFinderClass;
    this.directoryClassFinderClass = directoryClassFinderClass;
    this.fileSourceClass = fileSourceClass;
    this.original = original;
    this.jrOriginalClassFinder = classFinder;
    this.jrComponentAnnotations = componentAnnotations;

    // A null classpath leaves no watchers, so canReinitialize returns false.
    String classPath = getClassPath(classFinder);

    if (classPath != null) {
      StopWatch sw = log.createStopWatch("weblogic#PopulateClassInfos");
      try {
        // Splits on the platform separator. On Unix, "/a/classes:/b/lib.jar" gives two entries.
        // Entries that do not exist are skipped.
        for (String path : classPath.split(File.pathSeparator)) {
          File f = new File(path);
          if (f.exists()) {
            // For each directory source mapped for this entry, adds a watcher that accepts only
            // class files also accepted by the source's own filter.
            RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(f);
            boolean sourcesContainCp = false;
            if (sources != null) {
              for (RebelSource source : sources) {
                File dir = source.getDir();
                if (dir.isDirectory()) {
                  PathFilter filter = MultiPathFilter.make(new PathFilter[] { ClassFilePathFilter.INSTANCE, new RebelSourcePathFilter(source) });
                  addDirWatcher(dir, DirWatcher.make(dir, filter));
                  // When a source directory is the entry itself, the entry is already watched, so
                  // no second plain watcher is added for it.
                  if (dir.equals(f)) {
                    sourcesContainCp = true;
                  }
                }
              }
            }
            // Only directory entries get a plain watcher; a jar entry is never watched here.
            if (!sourcesContainCp && f.isDirectory()) {
              String canonicalPath = f.getCanonicalPath();
              // A path containing a _WL_user or _WL_internal folder segment, such as
              // .../_WL_user/app/..., is logged and not watched.
              if (!canonicalPath.contains(File.separator + "_WL_user" + File.separator)
                  && !canonicalPath.contains(File.separator + "_WL_internal" + File.separator)) {
                addDirWatcher(f, DirWatcher.make(f, ClassFilePathFilter.INSTANCE));
              } else {
                log.info("Skip watch for {} should be internal directory", f);
              }
            }
          }
        }
      } catch (Exception e) {
        // A failure stops the scan of any remaining entries. Watchers added before the failure
        // stay registered.
        log.error("Setting up rebel reloading from " + original + " failed with : " + e.getMessage(), e);
      } finally {
        sw.stop();
      }
    }
  }

  private void addDirWatcher(File f, DirWatcher dw) {
    List<DirWatcher> watchers = dirwatchers.get(f);
    if (watchers == null) {
      watchers = new ArrayList<DirWatcher>();
      dirwatchers.put(f, watchers);
    }
    watchers.add(dw);
  }

  public boolean canReinitialize() {
    return dirwatchers.size() > 0;
  }

  /**
   * Holds a positive result from softReinitialize until the next reinitialize reports it.
   */
  private volatile boolean softReinitCache = false;

  public boolean softReinitialize() {
    // reinitialize resets the flag first. So this returns reinitialize's own result, and when that
    // result is true, it also makes the next reinitialize return true even with no new changes.
    if (reinitialize()) {
      softReinitCache = true;
    }
    return softReinitCache;
  }

  public boolean reinitialize() {
    StopWatch sw = log.createStopWatch("ClassfinderClassInfosHelper#reinitialize");
    try {
      // Paired with endUsing in the finally block, so cache clears requested during the scan wait
      // until it ends.
      ClassBytecodeCache.getInstance().startUsing();
      // Starts from any pending soft result, so a change seen by an earlier softReinitialize is
      // reported here once.
      boolean changes = softReinitCache;
      softReinitCache = false;
      for (File dir : dirwatchers.keySet()) {
        for (DirWatcher dw : dirwatchers.get(dir)) {
          // Each path is later resolved against dir in the proxy's enumeration.
          Set<String> classes = dw.getAddedOrChangedPaths();
          if (classes.size() > 0) {
            log.info("populateClassInfos from {} for {}", dir, classes);
            Object classFinder = createDirectoryClassFinder(dir);
            classFinder = wrapClassFinder(classFinder, dir, classes);
            changes = true;
            if (passAnnotations) {
              populateClassInfos(classFinder, jrComponentAnnotations);
            } else {
              populateClassInfos(classFinder);
            }
          }
        }
      }
      return changes;
    } catch (IOException e) {
      log.errorEcho(e);
      return false;
    } finally {
      ClassBytecodeCache.getInstance().endUsing();
      sw.stop();
    }
  }

  // Proxies the class finder so that its entries are limited to the given changed classes
  public Object wrapClassFinder(final Object target, final File dir, final Set<String> classes) throws IOException {
    // Computed once per wrap and passed as the parent directory of every file source the
    // enumeration creates.
    final String canonicalPath = dir.getCanonicalPath();
    InvocationHandler handler = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only entries is intercepted. Every other call is forwarded to the target by reflection.
        // Each entries call starts a new iterator over the changed paths.
        if ("entries".equals(method.getName())) {

          class MyEnumeration implements Enumeration {

            private Iterator<String> it = classes.iterator();

            public boolean hasMoreElements() {
              return it.hasNext();
            }

            public Object nextElement() {
              String file = it.next();
              // Resolves each changed path against dir and builds a server file source for it,
              // with the canonical directory as its parent.
              return createFileSource(canonicalPath, new File(dir, file));
            }

          }

          return new MyEnumeration();

        } else {
          return method.invoke(target, args);
        }
      }
    };
    // Proxy only accepts interfaces, so classFinderClass must be one. The proxy is defined in that
    // class's loader and also implements the WrappedClassFinder marker.
    return Proxy.newProxyInstance(classFinderClass.getClassLoader(), new Class[] { classFinderClass, WeblogicUtil.WrappedClassFinder.class }, handler);
  }

  /**
   * Returns the finder passed to the constructor, never a wrapped one.
   */
  public Object jrGetClassFinder() {
    return jrOriginalClassFinder;
  }

  private Object createDirectoryClassFinder(File dir) {
    try {
      // Needs a public constructor taking a File. On failure the error is logged and null is
      // returned.
      Constructor<?> c = directoryClassFinderClass.getConstructor(File.class);
      return c.newInstance(dir);
    } catch (Exception ex) {
      log.error(ex);
      return null;
    }
  }

  private Object createFileSource(String parentDir, File dir) {
    try {
      // Needs a public (String, File) constructor. On failure the error is logged and null is
      // returned.
      Constructor<?> c = fileSourceClass.getConstructor(String.class, File.class);
      return c.newInstance(parentDir, dir);
    } catch (Exception ex) {
      log.error(ex);
      return null;
    }
  }

  private String getClassPath(Object classFinder) {
    return original.jrGetClassPath(classFinder);
  }

  private void populateClassInfos(Object classFinder, Class<?>[] componentAnnotations) {
    original.jrPopulateClassInfos(classFinder, componentAnnotations);
  }

  private void populateClassInfos(Object classFinder) {
    original.jrPopulateClassInfos(classFinder);
  }

}
