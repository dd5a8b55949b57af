package weblogic.j2ee.descriptor;

import javax.ejb.ScheduleExpression;

/** Part of the server stand-in: a timer of a bean, from its @Schedule method: the method, its schedule and info. */
public class TimerBean {

  private String timeoutMethod;
  private ScheduleExpression schedule;
  private String info;

  public String getTimeoutMethod() {
    return timeoutMethod;
  }

  public void setTimeoutMethod(String timeoutMethod) {
    this.timeoutMethod = timeoutMethod;
  }

  public ScheduleExpression getSchedule() {
    return schedule;
  }

  public void setSchedule(ScheduleExpression schedule) {
    this.schedule = schedule;
  }

  public String getInfo() {
    return info;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public String toString() {
    return timeoutMethod + " " + schedule + " " + info;
  }
}
