package weblogic.application.naming;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Part of the server stand-in: binds the names of a module. A portable name goes into its scope's
 * context: java:global/... into the server's, java:app/... into the application's, any other name
 * into the module's. A bean's business object is bound under its portable names
 * java:global/APP/MODULE/BEAN!INTERFACE, java:app/MODULE/BEAN!INTERFACE and java:module/BEAN!INTERFACE.
 */
public class GeneralPortableJNDIBinder {

  private final Context globalCtx;
  private final Context appCtx;
  private final Context moduleCtx;

  public GeneralPortableJNDIBinder(Context globalCtx, Context appCtx, Context moduleCtx) {
    this.globalCtx = globalCtx;
    this.appCtx = appCtx;
    this.moduleCtx = moduleCtx;
  }

  public void bind(String name, Object o) throws NamingException {
    contextFor(name).bind(name, o);
  }

  public void rebind(String name, Object o) throws NamingException {
    contextFor(name).rebind(name, o);
  }

  public void unbind(String name) throws NamingException {
    contextFor(name).unbind(name);
  }

  public void bindBusinessObject(String appName, String moduleName, String ejbName, Class<?> iface, Object o) throws NamingException {
    String name = ejbName + "!" + iface.getName();
    rebind("java:global/" + appName + "/" + moduleName + "/" + name, o);
    rebind("java:app/" + moduleName + "/" + name, o);
    rebind("java:module/" + name, o);
  }

  private Context contextFor(String name) {
    return name.startsWith("java:global/") ? globalCtx : name.startsWith("java:app/") ? appCtx : moduleCtx;
  }
}
