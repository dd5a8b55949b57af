package weblogic.j2ee.descriptor;

/** Part of the server stand-in: a container-transaction element (a transaction attribute for methods). */
public interface ContainerTransactionBean {
  MethodBean[] getMethods();

  void addMethod(MethodBean method);

  String getTransAttribute();

  void setTransAttribute(String transAttribute);
}
