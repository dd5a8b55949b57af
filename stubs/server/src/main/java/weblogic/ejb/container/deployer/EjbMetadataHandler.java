package weblogic.ejb.container.deployer;

import weblogic.ejb.container.metadata.EjbDescriptorReaderImpl;
import weblogic.ejb.spi.EjbDescriptorBean;
import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.jars.VirtualJarFile;

/** Part of the server stand-in: reads and keeps the descriptors of the EJBs of a module extension. */
public class EjbMetadataHandler {

  private EjbDescriptorBean ejbDescriptorBean;

  public void readDescriptors(VirtualJarFile jf, GenericClassLoader cl) throws Exception {
    ejbDescriptorBean = EjbDescriptorReaderImpl.createDescriptorFromJarFile(jf, cl);
  }

  public EjbDescriptorBean getEjbDescriptorBean() {
    return ejbDescriptorBean;
  }
}
