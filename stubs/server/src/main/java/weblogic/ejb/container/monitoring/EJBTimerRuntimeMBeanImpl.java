package weblogic.ejb.container.monitoring;

/** Part of the server stand-in: the runtime MBean of a bean's timers (its name and how many timeouts ran). */
public class EJBTimerRuntimeMBeanImpl {

  private final String name;
  private int timeoutCount;

  public EJBTimerRuntimeMBeanImpl(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public synchronized int getTimeoutCount() {
    return timeoutCount;
  }

  public synchronized void incrementTimeoutCount() {
    timeoutCount++;
  }
}
