package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.ConsoleLogger;

/** Stand-in SDK: loggers print to standard output (see ConsoleLogger). */
public class LoggerFactory {

  private static final Logger DEFAULT = ConsoleLogger.AGENT;

  public static Logger getLogger(String name) {
    return new ConsoleLogger(name);
  }

  public static Logger getInstance() {
    return DEFAULT;
  }
}
