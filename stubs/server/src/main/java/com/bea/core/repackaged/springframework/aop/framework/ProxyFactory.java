package com.bea.core.repackaged.springframework.aop.framework;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

import com.bea.core.repackaged.springframework.aop.Advisor;

/**
 * Part of the server stand-in: makes a JDK proxy over the interfaces of its target. Each call runs
 * through the advisors the factory holds at that time, then reaches the target.
 */
public class ProxyFactory extends AdvisedSupport {

  public ProxyFactory(Object target) {
    setTarget(target);
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Class<?> intf : c.getInterfaces()) {
        addInterface(intf);
      }
    }
  }

  public Object getProxy(ClassLoader classLoader) {
    // Unlike Spring's JDK proxies, this stub adds no SpringProxy or Advised interface.
    return Proxy.newProxyInstance(classLoader, getProxiedInterfaces(),
        (proxy, method, args) -> new ReflectiveMethodInvocation(getTargetSource().getTarget(), method, args, getAdvisors()).proceed());
  }

  /** A call on its way through the advisors to the target. */
  static class ReflectiveMethodInvocation implements MethodInvocation {
    private final Object target;
    private final Method method;
    private final Object[] arguments;
    private final Advisor[] advisors;
    private int next;

    ReflectiveMethodInvocation(Object target, Method method, Object[] arguments, Advisor[] advisors) {
      this.target = target;
      this.method = method;
      this.arguments = arguments == null ? new Object[0] : arguments;
      this.advisors = advisors;
    }

    public Object proceed() throws Throwable {
      if (next < advisors.length) {
        return ((MethodInterceptor) advisors[next++].getAdvice()).invoke(this);
      }
      try {
        return method.invoke(target, arguments);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }

    public Method getMethod() {
      return method;
    }

    public Object[] getArguments() {
      return arguments;
    }

    public Object getThis() {
      return target;
    }

    public AccessibleObject getStaticPart() {
      return method;
    }
  }
}
