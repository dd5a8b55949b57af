package com.oracle.pitchfork.intercept;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.interceptor.InvocationContext;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Part of the server stand-in: calls an @AroundInvoke method of an interceptor instance with the
 * invocation context of the call (whose proceed goes on to the next advisor or the target).
 */
public class JeeInterceptorInterceptor implements MethodInterceptor {

  private final Object jeeInterceptorInstance;
  private final Method method;

  public JeeInterceptorInterceptor(Object jeeInterceptorInstance, Method method) {
    this.jeeInterceptorInstance = jeeInterceptorInstance;
    this.method = method;
  }

  public Object getJeeInterceptorInstance() {
    return jeeInterceptorInstance;
  }

  public Object invoke(final MethodInvocation invocation) throws Throwable {
    final Map<String, Object> contextData = new HashMap<String, Object>();
    InvocationContext ctx = (InvocationContext) Proxy.newProxyInstance(InvocationContext.class.getClassLoader(),
        new Class<?>[] {InvocationContext.class}, (proxy, m, args) -> {
          switch (m.getName()) {
            case "proceed": return invocation.proceed();
            case "getTarget": return invocation.getThis();
            case "getMethod": return invocation.getMethod();
            case "getParameters": return invocation.getArguments();
            case "getContextData": return contextData;
            // Every other InvocationContext method answers null and acts on nothing, so
            // setParameters leaves the arguments as they were, where the interceptor specification
            // has it replace those passed on.
            default: return null;
          }
        });
    method.setAccessible(true);
    try {
      return method.invoke(jeeInterceptorInstance, ctx);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
