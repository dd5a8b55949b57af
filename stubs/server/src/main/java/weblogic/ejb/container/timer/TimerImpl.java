package weblogic.ejb.container.timer;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.ejb.ScheduleExpression;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;

import weblogic.ejb.container.internal.MethodDescriptor;
import weblogic.j2ee.descriptor.TimerBean;

/**
 * Part of the server stand-in: an automatic, non-persistent timer of a bean. It expires at once and
 * then once a second (the stand-in reads no calendar from its schedule), until it is cancelled.
 */
public class TimerImpl implements Timer {

  private final EJBTimerManager timerManager;
  private final Long id;
  private final TimerBean timerBean;
  private final MethodDescriptor md;
  private ScheduledFuture<?> future;

  TimerImpl(EJBTimerManager timerManager, Long id, MethodDescriptor md, TimerBean timerBean) {
    this.timerManager = timerManager;
    this.id = id;
    this.md = md;
    this.timerBean = timerBean;
  }

  void start(ScheduledExecutorService scheduler) {
    future = scheduler.scheduleAtFixedRate(() -> {
      try {
        timerManager.timeout(this, md);
      } catch (Throwable t) {
        t.printStackTrace(System.out);
      }
    }, 0, 1, TimeUnit.SECONDS);
  }

  /**
   * Calls on a cancelled timer still return values in this stub, whereas javax.ejb.Timer throws
   * NoSuchObjectLocalException.
   */
  public void cancel() {
    future.cancel(false);
    timerManager.remove(id);
  }

  public long getTimeRemaining() {
    return future.getDelay(TimeUnit.MILLISECONDS);
  }

  public Date getNextTimeout() {
    return new Date(System.currentTimeMillis() + getTimeRemaining());
  }

  public ScheduleExpression getSchedule() {
    return timerBean.getSchedule();
  }

  public boolean isPersistent() {
    return false;
  }

  public boolean isCalendarTimer() {
    return true;
  }

  public Serializable getInfo() {
    return timerBean.getInfo();
  }

  public TimerHandle getHandle() {
    throw new IllegalStateException("a non-persistent timer has no handle");
  }
}
