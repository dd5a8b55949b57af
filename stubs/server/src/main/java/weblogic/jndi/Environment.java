package weblogic.jndi;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.jndi.internal.BasicNamingNode;
import weblogic.jndi.internal.WLEventContextImpl;

/**
 * Part of the server stand-in: the settings of a naming client; its initial context is a context
 * over the root node of the server's one naming tree.
 */
public class Environment {

  private static final BasicNamingNode ROOT = new BasicNamingNode();

  private boolean createIntermediateContexts;

  /**
   * The flag is stored and never read; this stub always makes missing intermediate nodes, unlike
   * WebLogic, which does so only when the flag is set.
   */
  public void setCreateIntermediateContexts(boolean createIntermediateContexts) {
    this.createIntermediateContexts = createIntermediateContexts;
  }

  public Context getInitialContext() throws NamingException {
    return new WLEventContextImpl(ROOT);
  }

  /** A context over a new naming tree of its own. */
  public static Context newContext() {
    try {
      return new WLEventContextImpl(new BasicNamingNode());
    } catch (NamingException e) {
      throw new IllegalStateException(e);
    }
  }
}
