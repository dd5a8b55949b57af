package org.zeroturnaround.javarebel.weblogic;

import org.zeroturnaround.javarebel.util.ThreadLocalStack;

/**
 * Holds the tracker of the scan task running on the current thread.
 */
public class JrScannedPathsTrackerUtil {

  /**
   * One stack per thread, so parallel scan tasks each see their own tracker.
   */
  private static final ThreadLocalStack<JrScannedPathsTracker> trackers = new ThreadLocalStack<JrScannedPathsTracker>();

  public static void enterTracker(JrScannedPathsTracker tracker) {
    trackers.push(tracker);
  }

  /**
   * Must pair with an enterTracker on the same thread.
   */
  public static void exitTracker() {
    trackers.pop();
  }
}
