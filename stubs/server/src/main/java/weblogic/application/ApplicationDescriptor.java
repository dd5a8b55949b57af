package weblogic.application;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weblogic.application.descriptor.AbstractDescriptorLoader2;
import weblogic.j2ee.descriptor.ApplicationBean;
import weblogic.j2ee.descriptor.ModuleBeanImpl;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Part of the server stand-in: the descriptor of an application folder as META-INF/application.xml
 * gives it (its modules: an ejb module's path, a web module's web-uri), or null without one.
 */
public class ApplicationDescriptor {

  private final AbstractDescriptorLoader2 applicationDescriptor;

  public ApplicationDescriptor(VirtualJarFile vjf) {
    applicationDescriptor = new AbstractDescriptorLoader2(vjf) {
      public String getDocumentURI() {
        return "META-INF/application.xml";
      }
    };
  }

  public ApplicationBean getApplicationDescriptor() throws Exception {
    Document doc = applicationDescriptor.getDocument();
    if (doc == null) {
      return null;
    }
    ApplicationBean application = new ApplicationBean();
    NodeList modules = doc.getElementsByTagName("module");
    for (int i = 0; i < modules.getLength(); i++) {
      Element m = (Element) modules.item(i);
      ModuleBeanImpl module = application.createModule();
      // Only ejb and web-uri are read here; a web module's context-root and any java or connector
      // module are dropped, which WebLogic's descriptor keeps.
      NodeList ejb = m.getElementsByTagName("ejb");
      NodeList webUri = m.getElementsByTagName("web-uri");
      if (ejb.getLength() > 0) {
        module.setEjb(ejb.item(0).getTextContent().trim());
      }
      if (webUri.getLength() > 0) {
        module.createWeb().setWebUri(webUri.item(0).getTextContent().trim());
      }
    }
    return application;
  }
}
