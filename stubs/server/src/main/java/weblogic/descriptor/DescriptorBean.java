package weblogic.descriptor;

/** Part of the server stand-in: the root bean of a descriptor. */
public interface DescriptorBean {
  Descriptor getDescriptor();
}
