package weblogic.j2ee.descriptor;

/** Part of the server stand-in: a web service of a module, by its name, with its ports. */
public class WebserviceDescriptionBean {

  private final String webserviceDescriptionName;
  private final PortComponentBean[] portComponents;

  public WebserviceDescriptionBean(String webserviceDescriptionName, PortComponentBean... portComponents) {
    this.webserviceDescriptionName = webserviceDescriptionName;
    this.portComponents = portComponents;
  }

  public String getWebserviceDescriptionName() {
    return webserviceDescriptionName;
  }

  public PortComponentBean[] getPortComponents() {
    return portComponents;
  }
}
