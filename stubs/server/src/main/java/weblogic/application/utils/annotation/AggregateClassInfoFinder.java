package weblogic.application.utils.annotation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the server stand-in: the scans of several parts of a module taken together.
 */
public class AggregateClassInfoFinder implements ClassInfoFinder {

  private final List<ClassInfoFinder> classInfoFinders;

  public AggregateClassInfoFinder(List<ClassInfoFinder> classInfoFinders) {
    this.classInfoFinders = classInfoFinders;
  }

  public List<String> getClassNamesWithAnnotations(String... annotations) {
    Set<String> names = new LinkedHashSet<String>();
    for (ClassInfoFinder finder : classInfoFinders) {
      names.addAll(finder.getClassNamesWithAnnotations(annotations));
    }
    return new ArrayList<String>(names);
  }
}
