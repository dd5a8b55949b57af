package weblogic.j2ee.descriptor;

import java.util.ArrayList;
import java.util.List;

/** Part of the server stand-in: a container-transaction element. */
public class ContainerTransactionBeanImpl implements ContainerTransactionBean {

  private final List<MethodBean> methods = new ArrayList<MethodBean>();
  private String transAttribute;

  public ContainerTransactionBeanImpl() {
    super();
  }

  public MethodBean[] getMethods() {
    return methods.toArray(new MethodBean[0]);
  }

  public void addMethod(MethodBean method) {
    methods.add(method);
  }

  public String getTransAttribute() {
    return transAttribute;
  }

  public void setTransAttribute(String transAttribute) {
    this.transAttribute = transAttribute;
  }

  public String toString() {
    return methods + " " + transAttribute;
  }
}
