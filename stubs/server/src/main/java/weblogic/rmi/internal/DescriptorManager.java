package weblogic.rmi.internal;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Part of the server stand-in: makes and keeps the runtime descriptor of each remote class. */
public class DescriptorManager {

  private static final Map<Class<?>, BasicRuntimeDescriptor> descriptorMap = new WeakHashMap<Class<?>, BasicRuntimeDescriptor>();

  public static BasicRuntimeDescriptor getBasicRuntimeDescriptor(Class<?> c) throws Exception {
    return getDescriptor(c);
  }

  static synchronized BasicRuntimeDescriptor getDescriptor(Class<?> c) throws Exception {
    BasicRuntimeDescriptor descriptor = descriptorMap.get(c);
    if (descriptor == null) {
      descriptor = new BasicRuntimeDescriptor(getDescriptorAsMap(c));
      descriptorMap.put(c, descriptor);
    }
    return descriptor;
  }

  /** What the descriptor of a remote class is built from: the class and its remote interfaces. */
  static Map<String, Object> getDescriptorAsMap(Class<?> c) {
    List<Class<?>> interfaces = new ArrayList<Class<?>>();
    for (Class<?> i : c.getInterfaces()) {
      if (Remote.class.isAssignableFrom(i)) {
        interfaces.add(i);
      }
    }
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("remote-class", c);
    map.put("interfaces", interfaces.toArray(new Class<?>[0]));
    return map;
  }
}
