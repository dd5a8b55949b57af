package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.Reloads;

/** Stand-in SDK: gives the agent's Reloader. */
public class ReloaderFactory {
  public static Reloader getInstance() {
    return Reloads.INSTANCE;
  }
}
