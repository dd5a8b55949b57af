package weblogic.ejb.container.manager;

/** Part of the server stand-in: the base of the entity bean managers, which make the instances of the bean class (no entity bean is deployed here). */
public abstract class BaseEntityManager {

  protected Class<?> beanClass;

  protected Object createNewBeanInstance() throws Exception {
    return beanClass.getDeclaredConstructor().newInstance();
  }
}
