package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import java.util.Collection;

/**
 * Implemented by the instrumented EJB compiler to recompile beans on class changes.
 */
public interface JrEJBCompiler {

  /**
   * Returns the number of beans registered for the class, 0 if none.
   */
  int jrIsBeansParentClass(Class<?> klass);
  void jrRecompile(Collection<?> beans);
  void jrClassChanged(Class<?> klass);

}
