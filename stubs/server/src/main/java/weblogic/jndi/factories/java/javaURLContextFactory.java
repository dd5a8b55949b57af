package weblogic.jndi.factories.java;

import java.util.LinkedList;

import javax.naming.Context;

/** Part of the server stand-in: the java: naming context of the component the current thread works for, pushed and popped around that work. */
public class javaURLContextFactory {

  private static final ThreadLocal<LinkedList<Context>> CONTEXTS = ThreadLocal.withInitial(LinkedList::new);

  public static void pushContext(Context context) {
    CONTEXTS.get().push(context);
  }

  public static void popContext() {
    CONTEXTS.get().pop();
  }

  public static Context getCurrentContext() {
    return CONTEXTS.get().peek();
  }
}
