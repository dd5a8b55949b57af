package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.RebelXml;

/** Stand-in SDK: gives the agent's reader of rebel.xml files. */
public class RebelXmlIntegrationFactory {
  public static RebelXmlIntegration getInstance() {
    return RebelXml.INSTANCE;
  }
}
