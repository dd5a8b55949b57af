package org.zeroturnaround.jrebel.weblogic.jee.inject;

/**
 * Added to the POJO environment bean so the annotations of reloaded POJO classes are processed
 * again and the environment builders rebind what they add.
 */
public interface JrPojoEnvironmentBeanImpl {
  /**
   * Also registers the bean for reload events.
   */
  public void jrSetModuleRegistry(Object registry);

  /**
   * The flow that processed this bean, used again on reload.
   */
  public void jrSetPojoAnnotationProcessor(Object processor);

  /**
   * Only a JrClassfinderClassInfos finder is taken.
   */
  public void jrSetClassInfoFinder(Object finder);

  public void jrSetClassLoader(ClassLoader classLoader);

  /**
   * Called once per processed class; every added class is processed again on reload.
   */
  public void jrAddClass(Class<?> clazz);

  public void addEnvironmentBuilder(Object environmentBuilder);

  public void jrReinitializePojoEnv();
}
