package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Made by a patched session bean info after prepare and kept in its field. It passes class reloads
 * on to the bean info's onClassEvent2 at the default priority, so after the bean info's own
 * listener and the module's deployer.
 */
public class JrSessionBeanInfoImpHelper {

  /**
   * Kept here while the reloader gets only the weak wrapper, so it lives as long as the bean info.
   */
  private final ClassEventListener listener;

  /**
   * sessionBeanInfo must implement JrSessionBeanInfoImpl, or the cast throws ClassCastException.
   */
  public JrSessionBeanInfoImpHelper(Object sessionBeanInfo) {
    final JrSessionBeanInfoImpl info = (JrSessionBeanInfoImpl) sessionBeanInfo;
    listener = new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        info.onClassEvent2(eventType, klass);
      }

      public int priority() {
        return PRIORITY_DEFAULT;
      }
    };
    // The reloader holds only a weak wrapper; without the field above, the listener could be
    // collected and events would stop.
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(listener));
  }

}
