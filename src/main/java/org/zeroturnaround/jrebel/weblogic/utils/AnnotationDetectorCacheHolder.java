/*
 * Lets a class finder expose its own map of cached annotation detectors.
 */
package org.zeroturnaround.jrebel.weblogic.utils;

import java.util.Map;

public interface AnnotationDetectorCacheHolder {

  public Map<String, Object> getCachedAnnotationDetectorResults();

}
