package com.bea.core.repackaged.springframework.context.support;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bea.core.repackaged.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Part of the server stand-in: a context of named beans. A bean is a new instance of the class
 * registered under its name (or an instance handed in), passed through the bean post-processors.
 */
public class GenericApplicationContext {

  private final ClassLoader classLoader;
  private final Map<String, Class<?>> beanClasses = new ConcurrentHashMap<String, Class<?>>();
  private final List<BeanPostProcessor> beanPostProcessors = new CopyOnWriteArrayList<BeanPostProcessor>();

  public GenericApplicationContext(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public void registerBean(String beanName, Class<?> beanClass) {
    beanClasses.put(beanName, beanClass);
  }

  public void addBeanPostProcessor(BeanPostProcessor processor) {
    beanPostProcessors.add(processor);
  }

  public Object getBean(String beanName) throws Exception {
    // Builds a new bean on every call, while Spring returns one singleton per name by default.
    return initializeBean(beanClasses.get(beanName).getDeclaredConstructor().newInstance(), beanName);
  }

  public Object initializeBean(Object bean, String beanName) throws Exception {
    for (BeanPostProcessor processor : beanPostProcessors) {
      bean = processor.postProcessAfterInitialization(bean, beanName);
    }
    return bean;
  }
}
