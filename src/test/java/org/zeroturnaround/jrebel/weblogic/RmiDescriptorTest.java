/*
 * Loads a copy of Descriptor rewritten by BasicRuntimeDescriptorCBP, builds it with {a=1} and "x",
 * and calls jrReinitialize with {b=2}. The answer "x {b=2}" shows that the map was replaced and
 * the name kept. The same processor, run on this test class, which has only a default constructor,
 * must throw IllegalStateException.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.weblogic.rmi.BasicRuntimeDescriptorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.JrBasicRuntimeDescriptor;

/** A runtime descriptor is built again from a new descriptor map with the other arguments it was first built with. */
public class RmiDescriptorTest {

  public static class Descriptor {
    private final Map<?, ?> map;
    private final String name;

    public Descriptor(Map<?, ?> map, String name) {
      super();
      this.map = map;
      this.name = name;
    }

    /**
     * Prints name before map so one string checks both fields.
     */
    public String toString() {
      return name + " " + map;
    }
  }

  /**
   * Reads a class file from the classpath by its binary name, to feed its bytes straight to a
   * processor.
   */
  private static byte[] bytes(Class<?> c) throws Exception {
    try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
      return in.readAllBytes();
    }
  }

  @Test
  public void reinitializeRunsTheMapConstructorAgain() throws Exception {
    Class<?> c = WebReloadRulesTest.patched(Descriptor.class.getName(), new BasicRuntimeDescriptorCBP());
    Object d = c.getConstructor(Map.class, String.class).newInstance(Collections.singletonMap("a", 1), "x");
    ((JrBasicRuntimeDescriptor) d).jrReinitialize(Collections.singletonMap("b", 2));
    assertEquals("x {b=2}", d.toString());

    assertThrows(IllegalStateException.class, () -> new BasicRuntimeDescriptorCBP().process(getClass().getClassLoader(),
        RmiDescriptorTest.class.getName(), bytes(RmiDescriptorTest.class)));
  }
}
