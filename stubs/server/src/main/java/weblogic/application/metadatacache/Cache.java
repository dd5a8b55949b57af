package weblogic.application.metadatacache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the server stand-in: the cache of scan results, by key.
 */
public class Cache {

  private final Map<Object, Object> entries = new ConcurrentHashMap<Object, Object>();

  public Object get(Object key) {
    return entries.get(key);
  }

  public void put(Object key, Object value) {
    entries.put(key, value);
  }

  public void remove(Object key) {
    entries.remove(key);
  }
}
