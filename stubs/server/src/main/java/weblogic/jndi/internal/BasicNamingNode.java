package weblogic.jndi.internal;

import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import weblogic.diagnostics.debug.DebugLogger;

/**
 * Part of the server stand-in: a node of a naming tree. Its map binds each name to an object or to
 * a child node; a compound name (a/b/c) is resolved through the child nodes, and binding one makes
 * the child nodes it lacks.
 */
public class BasicNamingNode {

  private static final DebugLogger debugJNDI = DebugLogger.getDebugLogger("DebugJNDI");

  protected final ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();

  public Object lookup(String name) throws NamingException {
    int slash = name.indexOf('/');
    Object o = map.get(slash < 0 ? name : name.substring(0, slash));
    if (o == null) {
      throw new NameNotFoundException(name);
    }
    if (slash < 0) {
      return o;
    }
    if (!(o instanceof BasicNamingNode)) {
      throw new NotContextException(name.substring(0, slash));
    }
    return ((BasicNamingNode) o).lookup(name.substring(slash + 1));
  }

  public void bind(String name, Object o) throws NamingException {
    if (debugJNDI.isDebugEnabled()) {
      debugJNDI.debug("bind " + name);
    }
    if (parentOf(name).map.putIfAbsent(lastPart(name), o) != null) {
      throw new NameAlreadyBoundException(name);
    }
  }

  public void rebind(String name, Object o) throws NamingException {
    if (debugJNDI.isDebugEnabled()) {
      debugJNDI.debug("rebind " + name);
    }
    parentOf(name).map.put(lastPart(name), o);
  }

  public void unbind(String name) throws NamingException {
    if (debugJNDI.isDebugEnabled()) {
      debugJNDI.debug("unbind " + name);
    }
    parentOf(name).map.remove(lastPart(name));
  }

  /** The node that binds the last part of the name; the child nodes before it are made if missing. */
  private BasicNamingNode parentOf(String name) throws NamingException {
    int slash = name.indexOf('/');
    if (slash < 0) {
      return this;
    }
    map.putIfAbsent(name.substring(0, slash), new BasicNamingNode());
    Object o = map.get(name.substring(0, slash));
    if (!(o instanceof BasicNamingNode)) {
      throw new NotContextException(name.substring(0, slash));
    }
    return ((BasicNamingNode) o).parentOf(name.substring(slash + 1));
  }

  private static String lastPart(String name) {
    return name.substring(name.lastIndexOf('/') + 1);
  }
}
