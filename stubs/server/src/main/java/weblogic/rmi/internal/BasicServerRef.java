package weblogic.rmi.internal;

import java.lang.reflect.Method;
import java.util.Arrays;

import weblogic.rmi.spi.InboundRequest;

/**
 * Part of the server stand-in: the server side of an exported object. A call that reaches it is
 * handed to the skeleton of the object's class, which calls the object through its call-by-value
 * wrapper.
 */
public class BasicServerRef {

  private final Object object;
  private final BasicRuntimeDescriptor descriptor;

  public BasicServerRef(Object object) throws Exception {
    this.object = object;
    descriptor = DescriptorManager.getBasicRuntimeDescriptor(object.getClass());
  }

  public BasicRuntimeDescriptor getDescriptor() {
    return descriptor;
  }

  public Object dispatch(InboundRequest request) throws Exception {
    return invoke(request.getMethod(), request.getArguments());
  }

  protected Object invoke(Method method, Object[] args) throws Exception {
    Object wrapper = descriptor.getCBVWrapperClass().getConstructor(Object.class).newInstance(object);
    return descriptor.getSkeleton().invoke(Arrays.asList(descriptor.getRemoteMethods()).indexOf(method), args, wrapper);
  }
}
