package org.zeroturnaround.javarebel.integration.util;

import java.util.Iterator;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/**
 * Stand-in SDK: tells a hook (a request listener, a class event listener) to skip a run that
 * would re-run it needlessly: a call made while the same method of the calling class is already
 * running further down this thread's stack, or, when rebel.check_interval is above 0, a call
 * within that many milliseconds of the last run that was not skipped.
 */
public class ReRunThrottler {

  private static final StackWalker WALKER = StackWalker.getInstance();

  private long lastRun;

  public boolean shouldThrottle() {
    if (isReentrant()) {
      return true;
    }
    int interval = ConfigurationFactory.getInstance().getCheckInterval();
    if (interval <= 0) {
      return false;
    }
    long now = System.currentTimeMillis();
    synchronized (this) {
      if (lastRun != 0 && now - lastRun < interval) {
        return true;
      }
      lastRun = now;
      return false;
    }
  }

  /** True when the caller of shouldThrottle is also on the stack below itself. */
  private static boolean isReentrant() {
    return WALKER.walk(frames -> {
      Iterator<StackWalker.StackFrame> it = frames.skip(2).iterator();
      if (!it.hasNext()) {
        return false;
      }
      StackWalker.StackFrame caller = it.next();
      while (it.hasNext()) {
        StackWalker.StackFrame f = it.next();
        if (f.getClassName().equals(caller.getClassName()) && f.getMethodName().equals(caller.getMethodName())) {
          return true;
        }
      }
      return false;
    });
  }
}
