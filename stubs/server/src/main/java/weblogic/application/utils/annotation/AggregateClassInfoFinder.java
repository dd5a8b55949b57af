package weblogic.application.utils.annotation;

import java.util.List;

/**
 * Part of the server stand-in: the scans of several parts of a module taken together.
 */
public class AggregateClassInfoFinder implements ClassInfoFinder {

  private final List<ClassInfoFinder> classInfoFinders;

  public AggregateClassInfoFinder(List<ClassInfoFinder> classInfoFinders) {
    this.classInfoFinders = classInfoFinders;
  }
}
