package weblogic.ejb.container.interfaces;

/** Part of the server stand-in: an entity bean (none is deployed here; the compiler asks for it). */
public interface EntityBeanInfo extends BeanInfo {
  boolean getIsBeanManagedPersistence();
}
