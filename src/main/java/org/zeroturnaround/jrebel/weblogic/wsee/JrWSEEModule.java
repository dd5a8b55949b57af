/*
 * Contract for modules that can rebuild their web-service setup on demand.
 */
package org.zeroturnaround.jrebel.weblogic.wsee;

public interface JrWSEEModule {

  boolean jrReinitializeWSEE();

}
