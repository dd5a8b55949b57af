package weblogic.application.utils.annotation;

import java.net.URL;
import java.util.List;

/**
 * Part of the server stand-in: what an annotation scan knows of one class (names dotted). For an
 * annotation type it also lists the classes that carry it.
 */
public interface ClassInfo {

  String getClassName();

  String getSuperClassName();

  List<String> getInterfaceNames();

  /** Where its class file was read, or null for a type that was only named. */
  URL getUrl();

  List<String> getClassLevelAnnotationNames();

  List<String> getAnnotatedClasses();
}
