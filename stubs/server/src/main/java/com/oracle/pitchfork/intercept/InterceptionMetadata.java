package com.oracle.pitchfork.intercept;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.interceptor.AroundInvoke;

import com.bea.core.repackaged.springframework.aop.framework.ProxyFactory;
import com.oracle.pitchfork.inject.Jsr250Metadata;
import com.oracle.pitchfork.interfaces.intercept.InterceptionMetadataI;

/**
 * Part of the server stand-in: the metadata of a component that is called through its interceptor
 * classes, in order: the proxy factory of an instance holds an advisor for each @AroundInvoke
 * method of an instance of each interceptor class.
 */
public class InterceptionMetadata extends Jsr250Metadata implements InterceptionMetadataI {

  private final List<Class<?>> interceptorMetadataList = new ArrayList<Class<?>>();

  public InterceptionMetadata(String componentName, Class<?> componentClass) {
    super(componentName, componentClass);
  }

  public void addInterceptorClass(Class<?> interceptorClass) {
    if (!interceptorMetadataList.contains(interceptorClass)) {
      interceptorMetadataList.add(interceptorClass);
    }
  }

  public ProxyFactory getProxyFactory(Object bean) throws Exception {
    ProxyFactory proxyFactory = new ProxyFactory(bean);
    addJeeInterceptors(proxyFactory, bean, new HashMap<Class<?>, Object>());
    return proxyFactory;
  }

  /** Adds the advisors of the interceptors, each interceptor class made once (instances by class). */
  protected void addJeeInterceptors(ProxyFactory proxyFactory, Object bean, Map instances) throws Exception {
    for (Class<?> c : interceptorMetadataList) {
      if (!instances.containsKey(c)) {
        instances.put(c, c.getDeclaredConstructor().newInstance());
      }
      for (Method m : c.getDeclaredMethods()) {
        if (m.isAnnotationPresent(AroundInvoke.class)) {
          proxyFactory.addAdvisor(new JeeInterceptorPointcutAdvisor(new JeeInterceptorInterceptor(instances.get(c), m)));
        }
      }
    }
  }
}
