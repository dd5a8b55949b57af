package weblogic.ejb.container.metadata;

import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;

import weblogic.ejb.container.deployer.CompositeDescriptor;
import weblogic.ejb.spi.EJBJarUtils;
import weblogic.ejb.spi.EjbDescriptorBean;
import weblogic.ejb.spi.EjbJarDescriptor;
import weblogic.j2ee.descriptor.EjbJarBean;
import weblogic.j2ee.descriptor.SessionBeanBean;
import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Part of the server stand-in: reads the descriptors of an EJB jar: META-INF/ejb-jar.xml, then the
 * annotated bean classes (unless ejb-jar is metadata-complete), then completes ejb-jar and
 * weblogic-ejb-jar.
 */
public class EjbDescriptorReaderImpl {

  private static final Class[] BEAN_ANNOTATIONS = {Stateless.class, Stateful.class, Singleton.class};

  public static EjbDescriptorBean createDescriptorFromJarFile(VirtualJarFile vjf, GenericClassLoader cl) throws Exception {
    EjbDescriptorBean edb = new EjbDescriptorBean(new EjbJarDescriptor(vjf).getEjbJarBean());
    processStandardAnnotations(edb, vjf, cl);
    completeEjbJar(edb);
    completeWeblogicEjbJar(edb);
    return edb;
  }

  private static void processStandardAnnotations(EjbDescriptorBean edb, VirtualJarFile vjf, GenericClassLoader cl) throws Exception {
    EjbJarBean ejbJar = edb.getEjbJarBean();
    if (!ejbJar.isMetadataComplete()) {
      edb.setEjb30(true);
      new EjbAnnotationProcessor(cl, edb).processAnnotations(EJBJarUtils.getIdentityAnnotatedClasses(vjf, cl, BEAN_ANNOTATIONS));
    }
  }

  /** A session bean without a type is stateless. */
  static void completeEjbJar(EjbDescriptorBean edb) {
    for (SessionBeanBean sb : edb.getEjbJarBean().getEnterpriseBeans().getSessions()) {
      if (sb.getSessionType() == null) {
        sb.setSessionType("Stateless");
      }
    }
  }

  static void completeWeblogicEjbJar(EjbDescriptorBean edb) {
    CompositeDescriptor.completeBeans(edb);
  }
}
