package weblogic.jndi.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import weblogic.jndi.Environment;

/**
 * Part of the server stand-in: the naming node of an application (its java:app names). A name it
 * does not bind is looked up in the server's naming tree, and what is found there is kept in its
 * cache for the next lookups.
 */
public class ApplicationNamingNode extends BasicNamingNode {

  private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

  public Object lookup(String name) throws NamingException {
    Object o = cache.get(name);
    if (o == null) {
      try {
        return super.lookup(name);
      } catch (NameNotFoundException e) {
        o = new Environment().getInitialContext().lookup(name);
        cache.put(name, o);
      }
    }
    return o;
  }
}
