package weblogic.wsee.deploy;

import weblogic.j2ee.descriptor.PortComponentBean;

/** Part of the server stand-in: a deployed port of a web service, in its module: its port component, read on each request. */
public class DeployInfo {

  private final WSEEModule module;
  private PortComponentBean portComp;

  public DeployInfo(WSEEModule module, PortComponentBean portComp) {
    this.module = module;
    this.portComp = portComp;
  }

  public WSEEModule getModule() {
    return module;
  }

  public PortComponentBean getPortComp() {
    return portComp;
  }

  public void setPortComp(PortComponentBean portComp) {
    this.portComp = portComp;
  }
}
