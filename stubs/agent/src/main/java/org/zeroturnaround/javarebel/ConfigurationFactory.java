package org.zeroturnaround.javarebel;

/** Stand-in SDK: settings come from system properties (-Dname=value). */
public class ConfigurationFactory {

  private static final Configuration INSTANCE = new Configuration() {
    public boolean getBoolean(String key) {
      return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
      String value = System.getProperty(key);
      return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public String getProperty(String key) {
      return System.getProperty(key);
    }

    public int getCheckInterval() {
      return Integer.getInteger("rebel.check_interval", 0);
    }
  };

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
