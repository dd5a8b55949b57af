package com.bea.core.repackaged.springframework.beans.factory.config;

/** Part of the server stand-in: a step each new bean of an application context goes through. */
public interface BeanPostProcessor {
  Object postProcessAfterInitialization(Object bean, String beanName) throws Exception;
}
