package com.oracle.pitchfork.interfaces;

import com.oracle.pitchfork.interfaces.inject.EnricherI;
import com.oracle.pitchfork.interfaces.inject.Jsr250MetadataI;

/** Part of the server stand-in: gives the enricher of a module the metadata of the module's components. */
public interface ComponentContributor {
  void contribute(EnricherI enricher) throws Exception;

  Jsr250MetadataI getMetadata(String componentName);
}
