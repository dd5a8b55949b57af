package weblogic.j2ee.injection;

import com.oracle.pitchfork.interfaces.ComponentContributor;
import com.oracle.pitchfork.interfaces.inject.EnricherI;
import com.oracle.pitchfork.interfaces.inject.Jsr250MetadataI;

import weblogic.j2ee.descriptor.J2eeEnvironmentBean;

/** Part of the server stand-in: contributes a component: its metadata, with the injections its descriptor names, goes to the enricher. */
public abstract class J2eeComponentContributor extends BaseComponentContributor implements ComponentContributor {

  protected abstract Jsr250MetadataI newJsr250Metadata(String componentName, Class componentClass);

  public void contribute(EnricherI enricher, String componentName, String className, J2eeEnvironmentBean bean) throws Exception {
    Jsr250MetadataI metadata = buildJsr250MetaData(enricher, componentName, className);
    buildInjectionMetadata(metadata, bean);
    enricher.attach(metadata);
  }

  /** The metadata of the component, before its injections are read. */
  protected Jsr250MetadataI buildJsr250MetaData(EnricherI enricher, String componentName, String className) throws ClassNotFoundException {
    return newJsr250Metadata(componentName, loadClass(className));
  }
}
