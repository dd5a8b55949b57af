package weblogic.diagnostics.debug;

/** Part of the server stand-in: a debug switch of the server (on with -Dweblogic.debug.NAME=true) that prints its messages. */
public class DebugLogger {

  private final String name;

  private DebugLogger(String name) {
    this.name = name;
  }

  public static DebugLogger getDebugLogger(String name) {
    return new DebugLogger(name);
  }

  public boolean isDebugEnabled() {
    return Boolean.getBoolean("weblogic.debug." + name);
  }

  public void debug(String message) {
    System.out.println("<" + name + "> " + message);
  }
}
