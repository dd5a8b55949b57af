/*
 * Declares three callbacks an implementer provides: one taking a class, one taking a prior object,
 * one taking a class plus visited-metadata set.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import java.util.Set;

public interface JrEjbComponentContributor {
  public void jrContribute(Class<?> klass);

  public void copyMetaData(Object old);

  public void jrLateWire(Class<?> klass, Set<?> visitedMetadata);
}
