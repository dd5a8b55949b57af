package weblogic.j2ee.descriptor;

/** Part of the server stand-in: a method element (bean and method name, "*" for all). */
public class MethodBean {

  private final String ejbName;
  private final String methodName;

  public MethodBean(String ejbName, String methodName) {
    this.ejbName = ejbName;
    this.methodName = methodName;
  }

  public String getEjbName() {
    return ejbName;
  }

  public String getMethodName() {
    return methodName;
  }

  public String toString() {
    return ejbName + "." + methodName;
  }
}
