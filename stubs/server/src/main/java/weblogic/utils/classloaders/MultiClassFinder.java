package weblogic.utils.classloaders;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the server stand-in: a class finder over other class finders, asked in the order they
 * were added.
 */
public class MultiClassFinder implements ClassFinder {

  private final List<ClassFinder> finders = new CopyOnWriteArrayList<ClassFinder>();

  public void addFinder(ClassFinder finder) {
    finders.add(finder);
  }

  public Source getSource(String name) {
    for (ClassFinder finder : finders) {
      Source source = finder.getSource(name);
      if (source != null) {
        return source;
      }
    }
    return null;
  }

  public Source getClassSource(String className) {
    return getSource(className.replace('.', '/') + ".class");
  }

  public Enumeration<Source> entries() {
    Vector<Source> all = new Vector<Source>();
    for (ClassFinder finder : finders) {
      for (Enumeration<Source> e = finder.entries(); e.hasMoreElements();) {
        all.add(e.nextElement());
      }
    }
    return all.elements();
  }

  public String getClassPath() {
    StringBuilder sb = new StringBuilder();
    for (ClassFinder finder : finders) {
      sb.append(sb.length() == 0 ? "" : File.pathSeparator).append(finder.getClassPath());
    }
    return sb.toString();
  }
}
