package weblogic.j2ee.descriptor;

/** Part of the server stand-in: the assembly-descriptor element of ejb-jar. */
public interface AssemblyDescriptorBean {
  ContainerTransactionBean[] getContainerTransactions();

  ContainerTransactionBean createContainerTransaction();

  void destroyContainerTransaction(ContainerTransactionBean ctb);

  InterceptorBindingBean[] getInterceptorBindings();

  InterceptorBindingBean createInterceptorBinding();
}
