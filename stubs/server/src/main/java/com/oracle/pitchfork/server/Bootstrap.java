package com.oracle.pitchfork.server;

import com.bea.core.repackaged.springframework.context.support.GenericApplicationContext;
import com.oracle.pitchfork.inject.Enricher;
import com.oracle.pitchfork.interfaces.ComponentContributor;

/** Part of the server stand-in: makes the application context of a module and its enricher, which the module's contributor fills. */
public class Bootstrap {

  public GenericApplicationContext deploy(ComponentContributor contributor, ClassLoader classLoader) throws Exception {
    GenericApplicationContext context = new GenericApplicationContext(classLoader);
    Enricher enricher = new Enricher(context);
    contributor.contribute(enricher);
    return context;
  }
}
