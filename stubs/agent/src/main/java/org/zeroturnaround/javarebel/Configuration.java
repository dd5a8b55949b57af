package org.zeroturnaround.javarebel;

/** Stand-in SDK: the agent's settings, read from system properties. */
public interface Configuration {
  boolean getBoolean(String key);

  boolean getBoolean(String key, boolean defaultValue);

  String getProperty(String key);

  /** Milliseconds between two checks of the workspace; rebel.check_interval, 0 by default. */
  int getCheckInterval();
}
