/*
 * Keeps class bytecode per path behind one process-wide instance. The kind of cache is chosen
 * once, when the class loads: a do-nothing cache when the cache is disabled, a counting and
 * logging cache when the logger is enabled, and a plain cache otherwise. Entries are held through
 * soft references, so the garbage collector may reclaim them, and a reclaimed entry reads as a
 * miss. startUsing and endUsing bracket a period of use for the calling thread's name. clear
 * empties the map only when no thread is inside such a bracket; otherwise the last endUsing
 * empties it.
 */
package org.zeroturnaround.jrebel.weblogic;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public abstract class ClassBytecodeCache {

  private static final String CACHE_PROP_NAME = "rebel.weblogic_bytecodecache";

  private static final Logger log = LoggerFactory.getLogger("WebLogic-Cache");
  private static final boolean cacheEnabled;

  static {
    // The cache is enabled when the property is unset. A property that is set is read as a
    // boolean, so a value of false turns the cache off.
    cacheEnabled = ConfigurationFactory.getInstance().getProperty(CACHE_PROP_NAME) == null || ConfigurationFactory.getInstance().getBoolean(CACHE_PROP_NAME);
  }

  public static boolean isEnabled() {
    return cacheEnabled;
  }

  private static ClassBytecodeCache createInstance() {
    if (!cacheEnabled) {
      return new NoCache();
    } else if (log.isEnabled()) {
      return new LoggingCache();
    } else {
      return new Cache();
    }
  }

  /**
   * Must stay below log and the static block, because static initializers run in textual order. If
   * it moved above them, createInstance would read cacheEnabled as false and log as null.
   */
  private static final ClassBytecodeCache instance = createInstance();

  public static ClassBytecodeCache getInstance() {
    return instance;
  }

  public abstract byte[] get(String path);

  public abstract void set(String path, byte[] bytes);

  public abstract void clear();

  public abstract void startUsing();

  public abstract void endUsing();

  private static class NoCache extends ClassBytecodeCache {

    public byte[] get(String path) {
      return null;
    }

    public void set(String path, byte[] bytes) {
    }

    public void clear() {
    }

    public void startUsing() {
    }

    public void endUsing() {
    }

  }

  private static class Cache extends ClassBytecodeCache {

    private final Map<String, SoftReference<byte[]>> map = Collections.synchronizedMap(new HashMap<String, SoftReference<byte[]>>());
    /**
     * Maps a thread name to how many startUsing calls from that thread are still open. This field
     * and clearOnLeave are only touched while holding the users lock.
     */
    private final Map<String, Integer> users = new HashMap<String, Integer>();
    private boolean clearOnLeave = false;

    public byte[] get(String path) {
      // Locking on the synchronized map's own monitor makes the lookup and the removal of a stale
      // entry one step for other map operations.
      synchronized (map) {
        SoftReference<byte[]> ref = map.get(path);
        if (ref == null) {
          return null;
        }
        byte[] bytes = ref.get();
        // The referent was reclaimed, so the entry is dropped. It then no longer counts in size().
        if (bytes == null) {
          map.remove(path);
        }
        return bytes;
      }
    }

    public void set(String path, byte[] bytes) {
      map.put(path, new SoftReference<byte[]>(bytes));
    }

    public void clear() {
      synchronized (users) {
        if (users.isEmpty()) {
          map.clear();
        } else {
          clearOnLeave = true;
        }
      }
    }

    public void startUsing() {
      synchronized (users) {
        increment(Thread.currentThread().getName());
      }
    }

    /**
     * Nested calls on the same thread count up. Two startUsing calls give a count of 2, and the
     * name stays a user until two endUsing calls are made.
     */
    private void increment(String key) {
      Integer count = users.get(key);
      if (count == null) {
        users.put(key, 1);
      } else {
        users.put(key, count + 1);
      }
    }

    private void decrement(String key) {
      Integer count = users.get(key);
      // An endUsing with no matching startUsing is logged with a stack trace and changes nothing.
      if (count == null) {
        log.error("Something went wrong", new Exception());
      } else {
        int value = count - 1;
        if (value > 0) {
          users.put(key, value);
        } else {
          users.remove(key);
        }
      }
    }

    public void endUsing() {
      synchronized (users) {
        decrement(Thread.currentThread().getName());
        // Runs a deferred clear once the last open user has left.
        if (clearOnLeave) {
          if (users.isEmpty()) {
            clearOnLeave = false;
            map.clear();
          }
        }
      }
    }

    /**
     * May include entries whose referents were reclaimed but that have not been read since.
     */
    public int size() {
      return map.size();
    }

  }

  private static class LoggingCache extends Cache {

    /**
     * Hits and bytes stored since the last clear. bytesTotal counts every set, including a set
     * that replaces an entry at the same path.
     */
    private volatile int count = 0;
    private volatile long bytesTotal = 0;

    public void set(String path, byte[] bytes) {
      super.set(path, bytes);
      bytesTotal += bytes.length;
    }

    public byte[] get(String path) {
      byte[] bytes = super.get(path);
      if (bytes != null) {
        ++count;
      }
      return bytes;
    }

    public void clear() {
      // Logs the statistics before the clear. The counters reset even when the underlying clear is
      // deferred because users remain.
      log.info("Clearing cache '" + MiscUtil.identityToString(this) + "' cache hit count: " + count + ", cache size: " + size() + " cached bytes: " + bytesTotal);
      super.clear();
      count = 0;
      bytesTotal = 0;
    }

  }

}
