package org.zeroturnaround.javarebel;

/**
 * Stand-in SDK: a named logger. "{}" in a message is replaced by the next argument. Javassist
 * cannot call varargs methods, so inserted code finds fixed-arity overloads here.
 */
public interface Logger {
  void log(String message);

  void trace(String message);

  void trace(String message, Object arg);

  void trace(String message, Object arg1, Object arg2);

  void trace(String message, Throwable t);

  void debug(String message);

  void debug(String message, Object arg);

  void debug(String message, Object arg1, Object arg2);

  void info(String message);

  void info(String message, Object arg);

  void info(String message, Object arg1, Object arg2);

  void info(String message, Object... args);

  void warn(String message);

  void warn(String message, Object arg);

  void warn(String message, Throwable t);

  void error(String message);

  void error(Throwable t);

  void error(String message, Throwable t);

  /** Prints the error to the console, whatever the log level. */
  void errorEcho(Throwable t);

  void errorEcho(String message, Throwable t);

  /** Prints the message to the console with the logger's prefix, whatever the log level. */
  void echoPrefix(String message);

  boolean isEnabled();

  boolean isInfoEnabled();

  boolean isTraceEnabled();

  StopWatch createStopWatch(String name);

  /** A logger of the same kind whose lines carry the given prefix. */
  Logger productPrefix(String prefix);
}
