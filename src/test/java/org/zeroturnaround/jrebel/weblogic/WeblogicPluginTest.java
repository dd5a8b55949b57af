package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

public class WeblogicPluginTest {

  /** A loader that sees no marker class is refused; one whose classes hold the RMI runtime is taken. */
  @Test
  public void checkDependenciesLooksForTheMarkerClasses() throws Exception {
    // No URLs and only the bootstrap loader as parent, so the answer rests on the resource source
    // alone.
    ClassLoader empty = new URLClassLoader(new URL[0], null);
    // The URL is never opened; a non-null resource is enough.
    final URL any = new URL("file:/BasicRuntimeDescriptor.class");
    assertFalse(new WeblogicPlugin().checkDependencies(empty, name -> null));
    // Only the RMI marker name gives a resource; every other name gives null.
    assertTrue(new WeblogicPlugin().checkDependencies(empty,
        name -> name.equals("weblogic.rmi.internal.BasicRuntimeDescriptor") ? () -> any : null));
  }
}
