package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.Processors;

/** Stand-in SDK: gives the agent's Integration. */
public class IntegrationFactory {
  public static Integration getInstance() {
    return Processors.INSTANCE;
  }
}
