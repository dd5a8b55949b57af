package weblogic.ejb.container.internal;

import javax.naming.Context;

import weblogic.jndi.factories.java.javaURLContextFactory;

/** Part of the server stand-in: the naming environment of the bean the current thread works for is its java: context. */
public class EJBRuntimeUtils {

  public static void pushEnvironment(Context ctx) {
    javaURLContextFactory.pushContext(ctx);
  }

  public static void popEnvironment() {
    javaURLContextFactory.popContext();
  }
}
