package weblogic.j2ee.descriptor;

/** Part of the server stand-in: an interceptor-binding element (a bean and its interceptor classes). */
public class InterceptorBindingBean {

  private String ejbName;
  private String[] interceptorClasses = new String[0];

  public String getEjbName() {
    return ejbName;
  }

  public void setEjbName(String ejbName) {
    this.ejbName = ejbName;
  }

  public String[] getInterceptorClasses() {
    return interceptorClasses;
  }

  public void setInterceptorClasses(String[] interceptorClasses) {
    this.interceptorClasses = interceptorClasses;
  }

  public String toString() {
    return ejbName + " " + java.util.Arrays.toString(interceptorClasses);
  }
}
