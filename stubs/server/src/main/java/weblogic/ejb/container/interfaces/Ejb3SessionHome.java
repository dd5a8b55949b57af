package weblogic.ejb.container.interfaces;

/** Part of the server stand-in: the home of an EJB 3 session bean, which hands out its business objects. */
public interface Ejb3SessionHome extends BaseEJBHomeIntf {
  void prepare() throws Exception;

  Object getBindableImpl(Class iface) throws Exception;
}
