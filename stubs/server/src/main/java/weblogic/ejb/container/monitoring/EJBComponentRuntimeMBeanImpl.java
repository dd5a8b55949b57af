package weblogic.ejb.container.monitoring;

/** Part of the server stand-in: the runtime MBean of an EJB module (its name). */
public class EJBComponentRuntimeMBeanImpl {

  private final String name;

  public EJBComponentRuntimeMBeanImpl(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
