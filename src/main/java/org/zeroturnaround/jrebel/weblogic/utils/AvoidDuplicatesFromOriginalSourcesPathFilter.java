/*
 * A path filter that rejects a relative path when some RebelSource both has a file at that path
 * under its directory and accepts the path; otherwise the path is accepted. Each call is timed
 * with a StopWatch that is stopped in finally.
 */
package org.zeroturnaround.jrebel.weblogic.utils;

import java.io.File;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.watcher.PathFilter;

/**
 * Accepts only resources which do not already exist in (and are not accepted by)
 * the corresponding RebelSources.
 */
public class AvoidDuplicatesFromOriginalSourcesPathFilter implements PathFilter {

  private final RebelSource[] sources;

  public AvoidDuplicatesFromOriginalSourcesPathFilter(RebelSource[] sources) {
    this.sources = sources;
  }

  @Override
  public boolean accept(String path) {
    StopWatch sw = LoggerFactory.getInstance().createStopWatch("AvoidDuplicatesFromOriginalSourcesPathFilter#accept");
    try {
      for (RebelSource source : sources) {
        File file = new File(source.getDir(), path);
        // Both conditions must hold, so an existing file that the source itself filters out does
        // not block the path.
        if (file.exists() && source.acceptPath(path))
          return false;
      }
      return true;
    }
    finally {
      sw.stop();
    }
  }

}
