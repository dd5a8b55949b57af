package weblogic.application.naming;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import weblogic.application.internal.ApplicationContextImpl;
import weblogic.j2ee.descriptor.EjbLocalRefBean;
import weblogic.j2ee.descriptor.EjbRefBean;
import weblogic.j2ee.descriptor.EnvEntryBean;
import weblogic.j2ee.descriptor.J2eeClientEnvironmentBean;
import weblogic.j2ee.descriptor.J2eeEnvironmentBean;
import weblogic.j2ee.descriptor.wl.WeblogicEnvironmentBean;

/**
 * Part of the server stand-in: builds a component environment (java:comp/env). The env entries of
 * the descriptors contributed to it are bound, those with a value, through its binder into its
 * naming context (a name can be bound once), its EJB references as links to the beans' names, and
 * its EJB local references to the local business objects of the application's beans that they
 * resolve to (a reference name is resolved once). The web module is not given its application's
 * naming here: its java:app names stay in its own context.
 */
public class EnvironmentBuilder {

  private final Context envCtx = weblogic.jndi.Environment.newContext();
  private final GeneralPortableJNDIBinder binder = new GeneralPortableJNDIBinder(new weblogic.jndi.Environment().getInitialContext(), envCtx, envCtx);
  private final List<EnvEntryRecord> envEntries = new ArrayList<EnvEntryRecord>();
  private final List<String> boundEnvEntries = new ArrayList<String>();
  private final List<J2eeEnvironmentBean> ejbRefs = new ArrayList<J2eeEnvironmentBean>();
  private final Set<String> validatedEjbRefs = new HashSet<String>();
  private final ApplicationContextImpl appCtx;

  public EnvironmentBuilder() throws NamingException {
    this(null);
  }

  /** A builder whose EJB local references resolve to the beans of the application (none without one). */
  public EnvironmentBuilder(ApplicationContextImpl appCtx) throws NamingException {
    this.appCtx = appCtx;
  }

  public Context getContext() {
    return envCtx;
  }

  /** The weblogic.xml part and the run-as subject go with the descriptor; the stand-in has neither. */
  public void contributeEnvEntries(J2eeEnvironmentBean envBean, Object wlEnvBean, Object runAsSubject) {
    envEntries.add(new EnvEntryRecord(envBean, wlEnvBean, runAsSubject));
  }

  public void bindEnvEntries() throws Exception {
    for (EnvEntryRecord record : envEntries) {
      for (EnvEntryBean entry : record.envBean.getEnvEntries()) {
        String type = entry.getEnvEntryType();
        if (entry.getEnvEntryValue() != null) {
          binder.bind(entry.getEnvEntryName(), type == null || type.equals(String.class.getName()) ? entry.getEnvEntryValue()
              : Class.forName(type).getMethod("valueOf", String.class).invoke(null, entry.getEnvEntryValue()));
          boundEnvEntries.add(entry.getEnvEntryName());
        }
      }
    }
  }

  public void unbindEnvEntries() throws NamingException {
    for (String name : boundEnvEntries) {
      binder.unbind(name);
    }
    boundEnvEntries.clear();
  }

  public void registerEJBReferences(J2eeEnvironmentBean envBean) {
    ejbRefs.add(envBean);
  }

  /** Binds the EJB references of one descriptor (its weblogic.xml part: none here). */
  private void bindEJBReferences(J2eeClientEnvironmentBean stdBean, WeblogicEnvironmentBean wlBean) throws Exception {
    for (EjbRefBean ref : stdBean.getEjbRefs()) {
      binder.rebind(ref.getEjbRefName(), new LinkRef(ref.getEjbLink()));
    }
    if (stdBean instanceof J2eeEnvironmentBean) {
      for (EjbLocalRefBean ref : ((J2eeEnvironmentBean) stdBean).getEjbLocalRefs()) {
        binder.rebind(ref.getEjbRefName(), validateEJBReference(ref));
      }
    }
  }

  /** The business object that an EJB local reference resolves to; a second reference of one name is refused. */
  private Object validateEJBReference(EjbLocalRefBean ref) throws Exception {
    if (!validatedEjbRefs.add(ref.getEjbRefName())) {
      throw new NameAlreadyBoundException("EJB reference " + ref.getEjbRefName() + " is declared twice");
    }
    Object businessObject = appCtx == null ? null : appCtx.resolveEJBLink(ref.getEjbLink(), ref.getLocal());
    if (businessObject == null) {
      throw new NameNotFoundException("No bean for the EJB reference " + ref.getEjbRefName());
    }
    return businessObject;
  }

  public void bindEJBReferences() throws Exception {
    for (J2eeEnvironmentBean bean : ejbRefs) {
      bindEJBReferences(bean, null);
    }
  }

  /** The env entries of one descriptor, as contributed. */
  static class EnvEntryRecord {
    private final J2eeEnvironmentBean envBean;
    private final Object wlEnvBean;
    private final Object runAsSubject;

    EnvEntryRecord(J2eeEnvironmentBean envBean, Object wlEnvBean, Object runAsSubject) {
      this.envBean = envBean;
      this.wlEnvBean = wlEnvBean;
      this.runAsSubject = runAsSubject;
    }
  }
}
