/*
 * A path filter that accepts exactly the paths found in a set of class entry descriptors copied at
 * construction. While logging is enabled, each rejected path is also recorded in a list that
 * getDebuggingInfo exposes.
 */
package org.zeroturnaround.jrebel.weblogic.utils.jars;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.watcher.PathFilter;

/**
 * Filter which accepts only class entry paths from provided list of changed class descriptors.
 */
public class ClassEntryFilter implements PathFilter {

  private Logger log = LoggerFactory.getLogger("WebLogic");
  private final Set<String> changedClassesDesc;
  private final List<String> rememberForDebugging;

  public ClassEntryFilter(Set<String> classDescriptors) {
    this.changedClassesDesc = new HashSet<String>(classDescriptors);
    this.rememberForDebugging = new ArrayList<String>();
  }

  /**
   * Matching is exact string equality, so incoming paths must use the same form as the
   * descriptors.
   */
  public boolean accept(String path) {
    if (log.isEnabled()) {
      boolean allowed = changedClassesDesc.contains(path);
      if (!allowed) {
        // The list keeps duplicates, grows with every rejection, and is returned directly rather
        // than copied.
        rememberForDebugging.add(path);
      }
      return allowed;
    }

    return changedClassesDesc.contains(path);
  }

  public List<String> getDebuggingInfo() {
    return rememberForDebugging;
  }

  @Override
  public String toString() {
    return "ClassEntryFilter: " + MiscUtil.toString(changedClassesDesc);
  }
}
