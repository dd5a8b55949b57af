/*
 * Holds a monitor name constant and a jrIsScanned query.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

public interface JrContainerTransactionBean {

  String MONITOR_CAN_SCAN_ANNOTATIONS = "weblogic-can-scan";

  boolean jrIsScanned();
}
