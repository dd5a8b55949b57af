package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.Requests;

/** Stand-in SDK: gives the agent's RequestIntegration. */
public class RequestIntegrationFactory {
  public static RequestIntegration getInstance() {
    return Requests.INSTANCE;
  }
}
