/*
 * Prints each message to System.out as "[name] " plus a level tag, with no tag for info and plain
 * log lines, and holds the stream's lock so a stack trace stays next to its line. The level is
 * read once from the rebel.log property when the class loads. format fills each "{}" in turn and
 * spells out an Object[] argument; extra arguments are dropped and unfilled placeholders stay as
 * written.
 */
package org.zeroturnaround.javarebel.agent;

import java.io.PrintStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Part of the agent stand-in: a logger that prints "[name] message" to standard output. Info, warn
 * and error lines always print; debug and trace only with -Drebel.log=trace (or debug).
 */
public class ConsoleLogger implements Logger {

  private static final String LEVEL = System.getProperty("rebel.log", "info");
  private static final boolean TRACE = "trace".equals(LEVEL);
  private static final boolean DEBUG = TRACE || "debug".equals(LEVEL);

  public static final ConsoleLogger AGENT = new ConsoleLogger("agent");

  private final String name;

  public ConsoleLogger(String name) {
    this.name = name;
  }

  static String format(String message, Object[] args) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (Object arg : args) {
      int at = message.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(message, from, at).append(arg instanceof Object[] ? java.util.Arrays.toString((Object[]) arg) : String.valueOf(arg));
      from = at + 2;
    }
    return sb.append(message.substring(from)).toString();
  }

  private void print(String level, String message, Throwable t) {
    PrintStream out = System.out;
    synchronized (out) {
      out.println("[" + name + "] " + level + message);
      if (t != null) {
        t.printStackTrace(out);
      }
    }
  }

  public void log(String message) {
    print("", message, null);
  }

  public void trace(String message) {
    if (TRACE) print("TRACE ", message, null);
  }

  public void trace(String message, Object arg) {
    if (TRACE) print("TRACE ", format(message, new Object[] {arg}), null);
  }

  public void trace(String message, Object arg1, Object arg2) {
    if (TRACE) print("TRACE ", format(message, new Object[] {arg1, arg2}), null);
  }

  public void trace(String message, Throwable t) {
    if (TRACE) print("TRACE ", message, t);
  }

  public void debug(String message) {
    if (DEBUG) print("DEBUG ", message, null);
  }

  public void debug(String message, Object arg) {
    if (DEBUG) print("DEBUG ", format(message, new Object[] {arg}), null);
  }

  public void debug(String message, Object arg1, Object arg2) {
    if (DEBUG) print("DEBUG ", format(message, new Object[] {arg1, arg2}), null);
  }

  public void info(String message) {
    print("", message, null);
  }

  public void info(String message, Object arg) {
    print("", format(message, new Object[] {arg}), null);
  }

  public void info(String message, Object arg1, Object arg2) {
    print("", format(message, new Object[] {arg1, arg2}), null);
  }

  public void info(String message, Object... args) {
    print("", format(message, args), null);
  }

  public void warn(String message) {
    print("WARN ", message, null);
  }

  public void warn(String message, Object arg) {
    print("WARN ", format(message, new Object[] {arg}), null);
  }

  public void warn(String message, Throwable t) {
    print("WARN ", message, t);
  }

  public void error(String message) {
    print("ERROR ", message, null);
  }

  public void error(Throwable t) {
    print("ERROR ", String.valueOf(t), t);
  }

  public void error(String message, Throwable t) {
    print("ERROR ", message, t);
  }

  public void errorEcho(Throwable t) {
    error(t);
  }

  public void errorEcho(String message, Throwable t) {
    error(message, t);
  }

  public void echoPrefix(String message) {
    print("", message, null);
  }

  public boolean isEnabled() {
    return true;
  }

  public boolean isInfoEnabled() {
    return true;
  }

  public boolean isTraceEnabled() {
    return TRACE;
  }

  public StopWatch createStopWatch(final String watchName) {
    final long start = System.nanoTime();
    return new StopWatch() {
      public void stop() {
        trace(watchName + " took " + (System.nanoTime() - start) / 1000000 + " ms");
      }
    };
  }

  public Logger productPrefix(String prefix) {
    return new ConsoleLogger(prefix);
  }
}
