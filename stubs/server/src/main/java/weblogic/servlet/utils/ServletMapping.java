package weblogic.servlet.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the server stand-in: what a servlet context maps its url-patterns to.
 */
public class ServletMapping {

  private final Map<String, Object> map = new LinkedHashMap<String, Object>();

  public String[] keys() {
    return map.keySet().toArray(new String[0]);
  }

  public Object get(String pattern) {
    return map.get(pattern);
  }

  public void put(String pattern, Object value) {
    map.put(pattern, value);
  }

  public Object remove(String pattern) {
    return map.remove(pattern);
  }
}
