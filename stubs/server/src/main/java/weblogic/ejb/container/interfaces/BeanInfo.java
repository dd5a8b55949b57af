package weblogic.ejb.container.interfaces;

import java.util.Map;

import javax.naming.Context;

/** Part of the server stand-in: what the container knows of one bean. */
public interface BeanInfo {
  String getEJBName();

  Class getBeanClass();

  boolean isClientDriven();

  boolean isTimerDriven();

  BeanManager getBeanManager();

  void activate(Map cacheMap, Map queryCacheMap, Context envContext) throws Exception;
}
