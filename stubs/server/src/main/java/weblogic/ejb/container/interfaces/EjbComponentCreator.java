package weblogic.ejb.container.interfaces;

/** Part of the server stand-in: makes the bean instances of a module. */
public interface EjbComponentCreator {
  void initialize(DeploymentInfo di, ClassLoader cl) throws Exception;

  Object getBean(String ejbName, Class beanClass) throws Exception;
}
