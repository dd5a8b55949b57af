package weblogic.jndi.internal;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Part of the server stand-in: a naming context over a node of a naming tree (lookup, bind, rebind
 * and unbind of names, compound ones too); a name bound to a child node resolves to a context over
 * it. Other operations are not supported.
 */
public class WLEventContextImpl extends InitialContext {

  protected final BasicNamingNode node;

  public WLEventContextImpl(BasicNamingNode node) throws NamingException {
    super(true);
    this.node = node;
  }

  public Object lookup(String name) throws NamingException {
    Object o = node.lookup(name);
    return o instanceof BasicNamingNode ? new WLEventContextImpl((BasicNamingNode) o) : o;
  }

  public void bind(String name, Object o) throws NamingException {
    node.bind(name, o);
  }

  public void rebind(String name, Object o) throws NamingException {
    node.rebind(name, o);
  }

  public void unbind(String name) throws NamingException {
    node.unbind(name);
  }
}
