package org.zeroturnaround.jrebel.weblogic.jee.inject;

/**
 * Added to the Spring application context so it hands out the enricher that deployed it.
 */
public interface JrGenericApplicationContext {
  public Object jrGetEnricher();

  /**
   * Records the enricher that deployed this context, for jrGetEnricher.
   */
  public void jrSetEnricher(Object enricher);
}
