package weblogic.jndi;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;

/**
 * Part of the server stand-in: the settings of a naming client; its initial context is the
 * server's one naming tree. A context here is a flat map of names (bind, rebind, unbind, lookup).
 */
public class Environment {

  private static final Context SERVER_CONTEXT = newContext();

  private boolean createIntermediateContexts;

  public void setCreateIntermediateContexts(boolean createIntermediateContexts) {
    this.createIntermediateContexts = createIntermediateContexts;
  }

  public Context getInitialContext() {
    return SERVER_CONTEXT;
  }

  public static Context newContext() {
    final Map<String, Object> names = new ConcurrentHashMap<String, Object>();
    return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, m, args) -> {
      switch (m.getName()) {
        case "bind":
        case "rebind":
          names.put(String.valueOf(args[0]), args[1]);
          return null;
        case "unbind":
          names.remove(String.valueOf(args[0]));
          return null;
        case "lookup":
          Object o = names.get(String.valueOf(args[0]));
          if (o == null) {
            throw new NameNotFoundException(String.valueOf(args[0]));
          }
          return o;
        case "close":
          return null;
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == args[0];
        case "toString":
          return "Context" + names.keySet();
        default:
          throw new OperationNotSupportedException(m.getName());
      }
    });
  }
}
