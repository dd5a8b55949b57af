package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import java.util.Set;

import javax.naming.Context;

import org.zeroturnaround.jrebel.weblogic.ejb.compiler.JrEJBCompiler;

/**
 * Added to session bean infos. The business interface getters are the bean info's own.
 */
public interface JrSessionBeanInfoImpl {

  /**
   * Returns true when the descriptor named new local business interfaces.
   */
  boolean jrReinitialize(Context context, JrEJBCompiler compiler);

  /**
   * Local business interfaces the bean currently exposes.
   */
  Set<?> getBusinessLocals();

  /**
   * Remote business interfaces the bean currently exposes.
   */
  Set<?> getBusinessRemotes();

  /**
   * Told of a class reload after the bean info's own listener and the module's deployer.
   */
  void onClassEvent2(int eventType, Class<?> klass);

}
