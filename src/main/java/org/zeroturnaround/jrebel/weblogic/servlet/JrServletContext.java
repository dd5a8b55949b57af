package org.zeroturnaround.jrebel.weblogic.servlet;

/**
 * Lets the helper rerun one container initializer after its classes change.
 */
public interface JrServletContext {

    /**
     * Re-run container initializer for specified initializer.
     */
    public void jrRerunContainerInitializer(Object rebelServletContainerInitializer);
}
