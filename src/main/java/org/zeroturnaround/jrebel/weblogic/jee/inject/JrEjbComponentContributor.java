package org.zeroturnaround.jrebel.weblogic.jee.inject;

/**
 * Implemented by the EJB contributor classes that the processors in this package instrument.
 */
public interface JrEjbComponentContributor {
  public void jrContribute(Class<?> klass);

  public void copyMetaData(Object old);
}
