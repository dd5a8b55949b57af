package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in SDK: a synchronized map whose keys are held weakly and compared by identity; an entry
 * goes away once its key is collected. Iteration works on a snapshot.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

  private static final Object NULL_KEY = new Object();

  private final Map<Key, V> map = new HashMap<Key, V>();
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  private static final class Key extends WeakReference<Object> {
    private final int hash;

    Key(Object referent, ReferenceQueue<Object> queue) {
      super(referent, queue);
      hash = System.identityHashCode(referent);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      Object referent = get();
      return o instanceof Key && referent != null && referent == ((Key) o).get();
    }
  }

  private static Object mask(Object key) {
    return key == null ? NULL_KEY : key;
  }

  @SuppressWarnings("unchecked")
  private static <K> K unmask(Object key) {
    return key == NULL_KEY ? null : (K) key;
  }

  private void expunge() {
    for (Object ref; (ref = queue.poll()) != null; ) {
      map.remove(ref);
    }
  }

  public synchronized V get(Object key) {
    expunge();
    return map.get(new Key(mask(key), null));
  }

  public synchronized boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Key(mask(key), null));
  }

  public synchronized V put(K key, V value) {
    expunge();
    return map.put(new Key(mask(key), queue), value);
  }

  public synchronized V remove(Object key) {
    expunge();
    return map.remove(new Key(mask(key), null));
  }

  public synchronized int size() {
    expunge();
    return map.size();
  }

  public synchronized void clear() {
    map.clear();
    expunge();
  }

  public Set<Map.Entry<K, V>> entrySet() {
    return new AbstractSet<Map.Entry<K, V>>() {
      public int size() {
        return WeakIdentityHashMap.this.size();
      }

      public Iterator<Map.Entry<K, V>> iterator() {
        final Iterator<Map.Entry<K, V>> it = snapshot().iterator();
        return new Iterator<Map.Entry<K, V>>() {
          private Map.Entry<K, V> last;

          public boolean hasNext() {
            return it.hasNext();
          }

          public Map.Entry<K, V> next() {
            return last = it.next();
          }

          public void remove() {
            if (last == null) {
              throw new IllegalStateException();
            }
            WeakIdentityHashMap.this.remove(last.getKey());
            last = null;
          }
        };
      }
    };
  }

  private synchronized List<Map.Entry<K, V>> snapshot() {
    expunge();
    List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.size());
    for (Map.Entry<Key, V> e : map.entrySet()) {
      Object key = e.getKey().get();
      if (key != null) {
        entries.add(new SimpleEntry<K, V>(WeakIdentityHashMap.<K>unmask(key), e.getValue()) {
          public V setValue(V value) {
            put(getKey(), value);
            return super.setValue(value);
          }
        });
      }
    }
    return entries;
  }
}
