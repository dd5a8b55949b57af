package weblogic.j2ee.descriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Part of the server stand-in: the assembly-descriptor element; its text lists its transactions and interceptor bindings. */
public class AssemblyDescriptorBeanImpl implements AssemblyDescriptorBean {

  private final List<ContainerTransactionBean> transactions = new ArrayList<ContainerTransactionBean>();
  private final List<InterceptorBindingBean> bindings = new ArrayList<InterceptorBindingBean>();
  private MethodBean[] excludeList;
  private MethodBean[] methodPermissions;

  public ContainerTransactionBean[] getContainerTransactions() {
    return transactions.toArray(new ContainerTransactionBean[0]);
  }

  public ContainerTransactionBean createContainerTransaction() {
    ContainerTransactionBean ctb = new ContainerTransactionBeanImpl();
    transactions.add(ctb);
    return ctb;
  }

  public void destroyContainerTransaction(ContainerTransactionBean ctb) {
    transactions.remove(ctb);
  }

  public InterceptorBindingBean[] getInterceptorBindings() {
    return bindings.toArray(new InterceptorBindingBean[0]);
  }

  public InterceptorBindingBean createInterceptorBinding() {
    InterceptorBindingBean binding = new InterceptorBindingBean();
    bindings.add(binding);
    return binding;
  }

  public MethodBean[] getExcludeList() {
    return excludeList;
  }

  public void setExcludeList(MethodBean[] excludeList) {
    this.excludeList = excludeList;
  }

  public MethodBean[] getMethodPermissions() {
    return methodPermissions;
  }

  public void setMethodPermissions(MethodBean[] methodPermissions) {
    this.methodPermissions = methodPermissions;
  }

  public String toString() {
    return "transactions " + transactions + " excluded " + Arrays.toString(excludeList) + " interceptors " + bindings;
  }
}
