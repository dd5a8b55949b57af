package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

/** Stand-in SDK: the workspace folders that a module's rebel.xml names. */
public interface RebelXmlIntegration {
  /** The classpath folders of the rebel.xml of a module root (or of its WEB-INF/classes), or null. */
  RebelSource[] getRebelClassPathSources(File root);

  /** The same for a jar, a folder or a rebel.xml given by URL, or null. */
  RebelSource[] getRebelClassPathSources(URL url);
}
