package weblogic.ejb.spi;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weblogic.application.descriptor.AbstractDescriptorLoader2;
import weblogic.j2ee.descriptor.EjbJarBean;
import weblogic.j2ee.descriptor.SessionBeanBean;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Part of the server stand-in: the ejb-jar descriptor of a module jar as META-INF/ejb-jar.xml gives
 * it (its session beans: ejb-name, ejb-class, session-type, business-local, business-remote), or an
 * empty one.
 */
public class EjbJarDescriptor {

  private final AbstractDescriptorLoader2 ejbJarDescriptor;

  public EjbJarDescriptor(VirtualJarFile vjf) {
    ejbJarDescriptor = new AbstractDescriptorLoader2(vjf) {
      public String getDocumentURI() {
        return "META-INF/ejb-jar.xml";
      }
    };
  }

  public EjbJarBean getEjbJarBean() throws Exception {
    EjbJarBean ejbJar = new EjbJarBean();
    Document doc = ejbJarDescriptor.getDocument();
    if (doc != null) {
      ejbJar.setMetadataComplete("true".equals(doc.getDocumentElement().getAttribute("metadata-complete")));
      NodeList sessions = doc.getElementsByTagName("session");
      for (int i = 0; i < sessions.getLength(); i++) {
        Element s = (Element) sessions.item(i);
        SessionBeanBean bean = ejbJar.getEnterpriseBeans().createSession(text(s, "ejb-name"));
        bean.setEjbClass(text(s, "ejb-class"));
        bean.setSessionType(text(s, "session-type"));
        NodeList locals = s.getElementsByTagName("business-local");
        for (int j = 0; j < locals.getLength(); j++) {
          bean.addBusinessLocal(locals.item(j).getTextContent().trim());
        }
        NodeList remotes = s.getElementsByTagName("business-remote");
        for (int j = 0; j < remotes.getLength(); j++) {
          bean.addBusinessRemote(remotes.item(j).getTextContent().trim());
        }
      }
    }
    return ejbJar;
  }

  private static String text(Element e, String tag) {
    NodeList list = e.getElementsByTagName(tag);
    return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
  }
}
