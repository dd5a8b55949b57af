package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Applies the same instrumentation as SecurityHelperCBP.
 */
public class SecurityHelperWLSCBP extends SecurityHelperCBP {}
