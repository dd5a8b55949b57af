package weblogic.j2ee.descriptor;

/** Part of the server stand-in: a timer of a bean, from its @Schedule method. */
public class TimerBean {

  private String timeoutMethod;

  public String getTimeoutMethod() {
    return timeoutMethod;
  }

  public void setTimeoutMethod(String timeoutMethod) {
    this.timeoutMethod = timeoutMethod;
  }

  public String toString() {
    return timeoutMethod;
  }
}
