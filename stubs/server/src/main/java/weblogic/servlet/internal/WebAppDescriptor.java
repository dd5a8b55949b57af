package weblogic.servlet.internal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weblogic.j2ee.descriptor.EjbLocalRefBean;
import weblogic.j2ee.descriptor.EjbLocalRefBeanImpl;
import weblogic.j2ee.descriptor.EnvEntryBean;
import weblogic.j2ee.descriptor.FilterBean;
import weblogic.j2ee.descriptor.FilterMappingBean;
import weblogic.j2ee.descriptor.InjectionTargetBean;
import weblogic.j2ee.descriptor.ServletBean;
import weblogic.j2ee.descriptor.ServletMappingBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.WebAppBeanImpl;

/**
 * Part of the server stand-in: reads a web.xml or web-fragment.xml: its metadata-complete, servlets,
 * servlet and filter mappings, filters, env entries and EJB local references (with an injection
 * target each, or none).
 */
public class WebAppDescriptor {

  public static WebAppBean read(InputStream in) throws Exception {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    WebAppBean bean = new WebAppBeanImpl();
    bean.setMetadataComplete("true".equals(root.getAttribute("metadata-complete")));
    // Only servlet-name, servlet-class and load-on-startup are kept for each servlet, although
    // web.xml also allows init-param, run-as, security-role-ref and more; a missing
    // load-on-startup becomes -1 here.
    for (Element e : elements(root, "servlet")) {
      String load = text(e, "load-on-startup");
      bean.addServlet(new ServletBean(text(e, "servlet-name"), text(e, "servlet-class"), load == null ? -1 : Integer.parseInt(load)));
    }
    for (Element e : elements(root, "servlet-mapping")) {
      bean.addServletMapping(new ServletMappingBean(text(e, "servlet-name"), texts(e, "url-pattern")));
    }
    for (Element e : elements(root, "filter")) {
      bean.addFilter(new FilterBean(text(e, "filter-name"), text(e, "filter-class")));
    }
    for (Element e : elements(root, "filter-mapping")) {
      bean.addFilterMapping(new FilterMappingBean(text(e, "filter-name"), texts(e, "url-pattern"), texts(e, "servlet-name")));
    }
    for (Element e : elements(root, "env-entry")) {
      bean.addEnvEntry(new EnvEntryBean(text(e, "env-entry-name"), text(e, "env-entry-type"), text(e, "env-entry-value")));
    }
    List<EjbLocalRefBean> refs = new ArrayList<EjbLocalRefBean>();
    for (Element e : elements(root, "ejb-local-ref")) {
      String targetClass = text(e, "injection-target-class");
      refs.add(new EjbLocalRefBeanImpl(text(e, "ejb-ref-name"), text(e, "ejb-link"), text(e, "local"),
          targetClass == null ? null : new InjectionTargetBean(targetClass, text(e, "injection-target-name"))));
    }
    bean.setEjbLocalRefs(refs.toArray(new EjbLocalRefBean[0]));
    return bean;
  }

  private static List<Element> elements(Element parent, String tag) {
    List<Element> result = new ArrayList<Element>();
    NodeList list = parent.getElementsByTagName(tag);
    for (int i = 0; i < list.getLength(); i++) {
      result.add((Element) list.item(i));
    }
    return result;
  }

  private static String[] texts(Element parent, String tag) {
    List<String> result = new ArrayList<String>();
    for (Element e : elements(parent, tag)) {
      result.add(e.getTextContent().trim());
    }
    return result.toArray(new String[0]);
  }

  private static String text(Element parent, String tag) {
    String[] all = texts(parent, tag);
    return all.length == 0 ? null : all[0];
  }
}
