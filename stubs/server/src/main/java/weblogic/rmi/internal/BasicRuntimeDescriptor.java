package weblogic.rmi.internal;

import java.util.Map;

/**
 * Part of the server stand-in: the RMI runtime descriptor of a remote class, built from its
 * descriptor map. The RMI client jar holds it too; the plug-in looks for it to activate.
 */
public class BasicRuntimeDescriptor {

  private final Map<?, ?> descriptor;

  public BasicRuntimeDescriptor(Map<?, ?> descriptor) {
    super();
    this.descriptor = descriptor;
  }

}
