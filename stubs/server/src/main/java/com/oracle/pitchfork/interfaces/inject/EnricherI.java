package com.oracle.pitchfork.interfaces.inject;

/** Part of the server stand-in: enriches the new instances of the components whose metadata it holds. */
public interface EnricherI {
  void attach(Jsr250MetadataI metadata);
}
