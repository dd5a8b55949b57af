package weblogic.j2ee.descriptor;

import java.util.ArrayList;
import java.util.List;

/** Part of the server stand-in: the web services of a module (webservices.xml, with what annotations add). */
public class WebservicesBean {

  private final List<WebserviceDescriptionBean> descriptions = new ArrayList<WebserviceDescriptionBean>();

  public WebserviceDescriptionBean[] getWebserviceDescriptions() {
    return descriptions.toArray(new WebserviceDescriptionBean[0]);
  }

  public void addWebserviceDescription(WebserviceDescriptionBean description) {
    descriptions.add(description);
  }
}
