package org.zeroturnaround.javarebel;

/** Stand-in SDK: measures one step; stop() logs the time at trace level. */
public interface StopWatch {
  void stop();
}
