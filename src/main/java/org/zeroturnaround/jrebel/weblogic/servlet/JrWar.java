/*
 * Methods WarCBP adds to the war class: dirty check and jar class recording.
 */
package org.zeroturnaround.jrebel.weblogic.servlet;

public interface JrWar {

    public boolean jrReinitializeWar();

    public void jrRecordJarClasses(Object servletContext);
}
