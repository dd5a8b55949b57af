package weblogic.ejb.container.deployer;

/** Part of the server stand-in: the names of the classes generated for a bean. */
public class NamingConvention {

  private final String beanClassName;
  private final String ejbName;

  public NamingConvention(String beanClassName, String ejbName) {
    this.beanClassName = beanClassName;
    this.ejbName = ejbName;
  }

  public String getLocalBusinessImplClassName(Class iface) {
    return beanClassName + "_" + ejbName + "_" + iface.getSimpleName() + "Impl";
  }

  public String getRemoteBusinessImplClassName(Class iface) {
    return beanClassName + "_" + ejbName + "_" + iface.getSimpleName() + "RemoteImpl";
  }

  public String getWsObjectClassName() {
    return beanClassName + "_" + ejbName + "_WSOImpl";
  }
}
