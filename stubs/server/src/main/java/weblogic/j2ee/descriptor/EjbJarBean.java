package weblogic.j2ee.descriptor;

import weblogic.descriptor.Descriptor;
import weblogic.descriptor.DescriptorBean;

/** Part of the server stand-in: the ejb-jar descriptor, read from META-INF/ejb-jar.xml and the annotations. */
public class EjbJarBean implements DescriptorBean {

  private final Descriptor descriptor = new Descriptor(this);
  private final EnterpriseBeansBean enterpriseBeans = new EnterpriseBeansBean();
  private final AssemblyDescriptorBeanImpl assemblyDescriptor = new AssemblyDescriptorBeanImpl();
  private boolean metadataComplete;

  public Descriptor getDescriptor() {
    return descriptor;
  }

  public EnterpriseBeansBean getEnterpriseBeans() {
    return enterpriseBeans;
  }

  public AssemblyDescriptorBean getAssemblyDescriptor() {
    return assemblyDescriptor;
  }

  public boolean isMetadataComplete() {
    return metadataComplete;
  }

  public void setMetadataComplete(boolean metadataComplete) {
    this.metadataComplete = metadataComplete;
  }

  public String toString() {
    return enterpriseBeans + "\n" + assemblyDescriptor;
  }
}
