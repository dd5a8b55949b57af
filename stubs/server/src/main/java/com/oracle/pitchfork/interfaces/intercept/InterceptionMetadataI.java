package com.oracle.pitchfork.interfaces.intercept;

import com.bea.core.repackaged.springframework.aop.framework.ProxyFactory;
import com.oracle.pitchfork.interfaces.inject.Jsr250MetadataI;

/** Part of the server stand-in: the metadata of a component whose instances are called through their interceptors. */
public interface InterceptionMetadataI extends Jsr250MetadataI {
  void addInterceptorClass(Class<?> interceptorClass);

  ProxyFactory getProxyFactory(Object bean) throws Exception;
}
