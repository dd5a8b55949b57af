package com.oracle.pitchfork.interfaces.inject;

import java.util.Map;

/** Part of the server stand-in: what the container injects into the instances of a component. */
public interface Jsr250MetadataI {
  String getComponentName();

  Class<?> getComponentClass();

  /** The injections, by the field each sets. */
  Map getInjections();

  void inject(Object instance) throws Exception;

  void invokeLifecycleCallbacks(Object instance) throws Exception;
}
