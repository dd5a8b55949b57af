package weblogic.wsee.deploy;

import java.util.HashSet;
import java.util.Set;

import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.jws.WebService;

import weblogic.application.ApplicationContextInternal;
import weblogic.application.Module;
import weblogic.application.ModuleExtension;
import weblogic.application.ModuleExtensionContext;
import weblogic.descriptor.Descriptor;
import weblogic.j2ee.descriptor.ServletBean;
import weblogic.j2ee.descriptor.ServletMappingBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.servlet.internal.WebAppModule;

/**
 * Part of the server stand-in: processes the web service annotations of a module as it is created
 * for it. In a web module's descriptor, each @WebService class of the module's scan that is no EJB
 * and that no servlet has becomes a servlet (named after its class) mapped to /<service name>. The
 * module then needs no extension for it: create answers null.
 */
public class WSEEAnnotationProcessingModuleExtensionFactory {

  public ModuleExtension create(ModuleExtensionContext extCtx, ApplicationContextInternal appCtx, Module module, Descriptor standardDD)
      throws ClassNotFoundException {
    if (!(module instanceof WebAppModule)) {
      return null;
    }
    WebAppBean bean = (WebAppBean) standardDD.getRootBean();
    Set<String> servletClasses = new HashSet<String>();
    for (ServletBean servlet : bean.getServlets()) {
      servletClasses.add(servlet.getServletClass());
    }
    for (String name : extCtx.getClassInfoFinder().getClassNamesWithAnnotations(WebService.class.getName())) {
      Class<?> c = extCtx.getClassLoader().loadClass(name);
      if (!servletClasses.contains(name) && !c.isAnnotationPresent(Stateless.class) && !c.isAnnotationPresent(Stateful.class)
          && !c.isAnnotationPresent(Singleton.class)) {
        bean.addServlet(new ServletBean(name, name, -1));
        bean.addServletMapping(new ServletMappingBean(name, new String[] {"/" + WSEEAnnotationProcessor.serviceName(c)}));
      }
    }
    return null;
  }
}
