package weblogic.j2ee.descriptor;

import java.util.Map;

/** Part of the server stand-in: a port of a web service: the bean that implements it and its operations (operation name to method name). */
public class PortComponentBean {

  private final String portComponentName;
  private final ServiceImplBeanBean serviceImplBean;
  private final Map<String, String> operations;

  public PortComponentBean(String portComponentName, ServiceImplBeanBean serviceImplBean, Map<String, String> operations) {
    this.portComponentName = portComponentName;
    this.serviceImplBean = serviceImplBean;
    this.operations = operations;
  }

  public String getPortComponentName() {
    return portComponentName;
  }

  public ServiceImplBeanBean getServiceImplBean() {
    return serviceImplBean;
  }

  public Map<String, String> getOperations() {
    return operations;
  }
}
