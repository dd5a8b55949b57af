package org.zeroturnaround.javarebel.weblogic;

/**
 * Added to the server's class-info scanner so its class infos can be pruned, rebuilt in place from
 * changed workspace classes, and recorded for a servlet context.
 */
public interface JrClassfinderClassInfos {

  /**
   * Rebuilds from changed classes; a change seen here is reported again by the next
   * jrReinitializeClassInfos.
   */
  public boolean jrSoftReinitializeClassInfos();

  /**
   * Returns true if any class infos were rebuilt.
   */
  public boolean jrReinitializeClassInfos();

  /**
   * Returns true if the class infos are watched and were pruned so they can be rebuilt later.
   */
  public boolean canReinitializeClassInfos();

  /**
   * The class finder the infos were populated from, or null.
   */
  public Object jrGetCompositeClassFinder();

  /**
   * Records the classes read from jars for the given servlet context.
   */
  public void jrRecordJarClasses(Object servletContext);

  /**
   * Fills the class infos from classFinder, which jrGetCompositeClassFinder then returns.
   */
  public void jrPopulateClassInfos(Object classFinder);

  public void jrPopulateClassInfos(Object classFinder, Class<?>[] annotations);

  public String jrGetClassPath(Object classFinder);

  /**
   * Creates the helper from the factory's parameters if there is none yet.
   */
  public void jrInitHelper(Object params);
}
