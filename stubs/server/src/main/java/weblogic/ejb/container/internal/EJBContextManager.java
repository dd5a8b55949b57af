package weblogic.ejb.container.internal;

import java.util.LinkedList;

import javax.ejb.EJBContext;

/** Part of the server stand-in: the EJB context of the bean instance the current thread works for (a stack). */
public class EJBContextManager {

  private static final ThreadLocal<LinkedList<EJBContext>> CONTEXTS = ThreadLocal.withInitial(LinkedList::new);

  public static EJBContext getEJBContext() {
    return CONTEXTS.get().peek();
  }

  public static void pushEjbContext(EJBContext context) {
    CONTEXTS.get().push(context);
  }

  public static void popEjbContext() {
    CONTEXTS.get().pop();
  }
}
