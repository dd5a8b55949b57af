package weblogic.ejb.container.injection;

import java.util.HashMap;
import java.util.Map;

import com.oracle.pitchfork.interfaces.inject.EnricherI;
import com.oracle.pitchfork.interfaces.inject.Jsr250MetadataI;
import com.oracle.pitchfork.interfaces.intercept.InterceptionMetadataI;
import com.oracle.pitchfork.intercept.InterceptionMetadata;

import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.j2ee.descriptor.InterceptorBindingBean;
import weblogic.j2ee.descriptor.J2eeEnvironmentBean;
import weblogic.j2ee.descriptor.SessionBeanBean;

/**
 * Part of the server stand-in: contributes the session beans of an EJB module: each bean's
 * interception metadata (by EJB name) with the injections of its descriptor and the interceptor
 * classes that the module's interceptor bindings give the bean (by EJB name).
 */
public class EjbComponentContributor extends weblogic.j2ee.injection.J2eeComponentContributor {

  protected final DeploymentInfo di;
  private final ClassLoader cl;
  private final Map metadataMap = new HashMap();

  public EjbComponentContributor(DeploymentInfo di, ClassLoader cl) {
    this.di = di;
    this.cl = cl;
  }

  protected ClassLoader getClassLoader() {
    return cl;
  }

  public void contribute(EnricherI enricher) throws Exception {
    for (SessionBeanBean bean : di.getEjbDescriptorBean().getEjbJarBean().getEnterpriseBeans().getSessions()) {
      contribute(enricher, bean.getEjbName(), bean.getEjbClass(), bean);
      buildInterceptionMetadata((InterceptionMetadataI) metadataMap.get(bean.getEjbName()), bean);
    }
  }

  protected Jsr250MetadataI newJsr250Metadata(String ejbName, Class beanClass) {
    InterceptionMetadata metadata = new InterceptionMetadata(ejbName, beanClass);
    metadataMap.put(ejbName, metadata);
    return metadata;
  }

  protected void buildInterceptionMetadata(InterceptionMetadataI metadata, J2eeEnvironmentBean bean) throws Exception {
    for (InterceptorBindingBean binding : di.getEjbDescriptorBean().getEjbJarBean().getAssemblyDescriptor().getInterceptorBindings()) {
      // Only a binding that names this exact bean matches. A default binding with ejb-name "*"
      // adds no interceptors here, whereas under the EJB specification it applies to every bean in
      // the module.
      if (metadata.getComponentName().equals(binding.getEjbName())) {
        for (String name : binding.getInterceptorClasses()) {
          metadata.addInterceptorClass(loadClass(name));
        }
      }
    }
  }

  public Jsr250MetadataI getMetadata(String componentName) {
    return (Jsr250MetadataI) metadataMap.get(componentName);
  }
}
