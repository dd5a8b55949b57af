package weblogic.ejb.container.internal;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.naming.Context;

/** Part of the server stand-in: the naming environment of the bean the current thread works for. */
public class EJBRuntimeUtils {

  private static final ThreadLocal<Deque<Context>> ENVIRONMENTS = ThreadLocal.withInitial(ArrayDeque::new);

  public static void pushEnvironment(Context ctx) {
    ENVIRONMENTS.get().push(ctx);
  }

  public static void popEnvironment() {
    ENVIRONMENTS.get().pop();
  }
}
