package weblogic.application.utils.annotation;

import java.util.List;

/**
 * Part of the server stand-in: the result of a module's annotation scan.
 */
public interface ClassInfoFinder {

  /** The classes that carry one of the annotations (of those the scan indexes). */
  List<String> getClassNamesWithAnnotations(String... annotations);
}
