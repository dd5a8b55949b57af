package weblogic.ejb.container.interfaces;

/** Part of the server stand-in: a bean that clients call (session and entity beans). */
public interface ClientDrivenBeanInfo extends BeanInfo {
  Class getRemoteInterfaceClass();

  Class getHomeInterfaceClass();

  Class getLocalInterfaceClass();

  Class getLocalHomeInterfaceClass();
}
