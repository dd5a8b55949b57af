package weblogic.wsee.jaxws.injection;

import javax.naming.Context;

import com.bea.core.repackaged.springframework.context.support.GenericApplicationContext;
import com.oracle.pitchfork.inject.Jsr250Metadata;
import com.oracle.pitchfork.interfaces.inject.EnricherI;
import com.oracle.pitchfork.interfaces.inject.Jsr250MetadataI;
import com.oracle.pitchfork.server.Bootstrap;

import weblogic.j2ee.descriptor.J2eeEnvironmentBean;
import weblogic.j2ee.injection.J2eeComponentContributor;
import weblogic.jndi.factories.java.javaURLContextFactory;

/**
 * Part of the server stand-in: makes the instance of a web service class (jws) of a web module,
 * injected with what the module's descriptor names for its fields, in the module's environment.
 */
public class WSEEWebComponentContributor extends J2eeComponentContributor {

  private final Class<?> jws;
  private final J2eeEnvironmentBean environment;
  private Jsr250MetadataI metadata;

  public WSEEWebComponentContributor(Class<?> jws, J2eeEnvironmentBean environment) {
    this.jws = jws;
    this.environment = environment;
  }

  public void contribute(EnricherI enricher) throws Exception {
    contribute(enricher, jws.getName(), jws.getName(), environment);
  }

  protected Jsr250MetadataI newJsr250Metadata(String componentName, Class componentClass) {
    metadata = new Jsr250Metadata(componentName, componentClass);
    return metadata;
  }

  public Jsr250MetadataI getMetadata(String componentName) {
    return metadata;
  }

  protected ClassLoader getClassLoader() {
    return jws.getClassLoader();
  }

  /** A new instance of the class, injected in the given environment. */
  public Object newInstance(Context env) throws Exception {
    GenericApplicationContext context = new Bootstrap().deploy(this, getClassLoader());
    javaURLContextFactory.pushContext(env);
    try {
      return context.getBean(jws.getName());
    } finally {
      javaURLContextFactory.popContext();
    }
  }
}
