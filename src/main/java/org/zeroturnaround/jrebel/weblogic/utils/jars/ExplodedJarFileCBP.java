package org.zeroturnaround.jrebel.weblogic.utils.jars;

/**
 * Applies the same instrumentation as JarFileDelegateCBP.
 */
public class ExplodedJarFileCBP extends JarFileDelegateCBP {}
