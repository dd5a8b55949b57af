package weblogic.application.utils.annotation;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the server stand-in: the ClassInfo that ClassfinderClassInfos fills in.
 */
public class ClassInfoImpl implements ClassInfo {

  private final String className;
  String superClassName;
  final List<String> interfaceNames = new ArrayList<String>();
  URL url;
  final List<String> classLevelAnnotationNames = new ArrayList<String>();
  private final List<String> annotatedClasses = new ArrayList<String>();
  private final List<String> implementations = new ArrayList<String>();

  ClassInfoImpl(String className) {
    this.className = className;
  }

  public String getClassName() {
    return className;
  }

  public String getSuperClassName() {
    return superClassName;
  }

  public List<String> getInterfaceNames() {
    return interfaceNames;
  }

  public URL getUrl() {
    return url;
  }

  public List<String> getClassLevelAnnotationNames() {
    return classLevelAnnotationNames;
  }

  public List<String> getAnnotatedClasses() {
    return annotatedClasses;
  }

  void addAnnotatedClass(String name) {
    annotatedClasses.add(name);
  }

  void addImplementation(String name) {
    implementations.add(name);
  }
}
