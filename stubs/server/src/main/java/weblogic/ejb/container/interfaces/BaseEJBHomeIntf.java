package weblogic.ejb.container.interfaces;

/** Part of the server stand-in: the home of a bean. */
public interface BaseEJBHomeIntf {
  BeanManager getBeanManager();
}
