package weblogic.rmi.internal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Part of the server stand-in: the RMI runtime descriptor of a remote class, built from its
 * descriptor map (the class and its remote interfaces): the remote methods, the skeleton and the
 * class of the call-by-value wrapper. The RMI client jar holds it too; the plug-in looks for it to
 * activate.
 */
public class BasicRuntimeDescriptor {

  private final Map<?, ?> descriptor;
  private final Class<?> remoteClass;
  private final Class<?>[] interfaces;
  private final Method[] methods;
  private final Skeleton skeleton;
  private final Class<?> cbvWrapperClass;

  public BasicRuntimeDescriptor(Map<?, ?> descriptor) throws Exception {
    super();
    this.descriptor = descriptor;
    remoteClass = (Class<?>) descriptor.get("remote-class");
    interfaces = (Class<?>[]) descriptor.get("interfaces");
    List<Method> list = new ArrayList<Method>();
    for (Class<?> i : interfaces) {
      list.addAll(Arrays.asList(i.getMethods()));
    }
    methods = list.toArray(new Method[0]);
    skeleton = (Skeleton) new SkelGenerator(this).generateClass(remoteClass.getClassLoader()).getDeclaredConstructor().newInstance();
    cbvWrapperClass = new CBVWrapperGenerator(this).generateClass(remoteClass.getClassLoader());
  }

  public Class<?> getRemoteClass() {
    return remoteClass;
  }

  public Class<?>[] getRemoteInterfaces() {
    return interfaces;
  }

  /** The methods of the remote interfaces; a skeleton numbers them in this order. */
  public Method[] getRemoteMethods() {
    return methods;
  }

  public Skeleton getSkeleton() {
    return skeleton;
  }

  public Class<?> getCBVWrapperClass() {
    return cbvWrapperClass;
  }
}
