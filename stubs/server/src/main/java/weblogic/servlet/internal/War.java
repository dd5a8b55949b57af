package weblogic.servlet.internal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;

import weblogic.application.utils.annotation.AggregateClassInfoFinder;
import weblogic.application.utils.annotation.ClassInfoFinder;
import weblogic.application.utils.annotation.ClassInfoFinderFactory;
import weblogic.utils.classloaders.ClassFinder;
import weblogic.utils.classloaders.DirectoryClassFinder;
import weblogic.utils.classloaders.JarClassFinder;
import weblogic.utils.classloaders.MultiClassFinder;
import weblogic.utils.jars.VirtualJarFactory;

/**
 * Part of the server stand-in: the classes of an exploded WAR, WEB-INF/classes then the jars of
 * WEB-INF/lib. It gives the class finder of the module's loader and scans each of these roots for
 * the servlet component annotations; the scan is dropped once the module is running.
 */
public class War {

  private static final Class<?>[] COMPONENT_ANNOTATIONS = {WebServlet.class, WebFilter.class, WebListener.class};

  private final MultiClassFinder classFinder = new MultiClassFinder();
  private ClassInfoFinder classInfos;

  War(File dir) throws IOException {
    List<File> roots = new ArrayList<File>();
    File classes = new File(dir, "WEB-INF/classes");
    if (classes.isDirectory()) {
      roots.add(classes);
    }
    File[] jars = new File(dir, "WEB-INF/lib").listFiles((d, name) -> name.endsWith(".jar"));
    if (jars != null) {
      Arrays.sort(jars);
      roots.addAll(Arrays.asList(jars));
    }
    List<ClassInfoFinder> finders = new ArrayList<ClassInfoFinder>();
    for (File root : roots) {
      ClassFinder finder = root.isDirectory() ? new DirectoryClassFinder(root) : new JarClassFinder(root);
      classFinder.addFinder(finder);
      finders.add(ClassInfoFinderFactory.getInstance().newInstance(
          new ClassInfoFinderFactory.Params(VirtualJarFactory.createVirtualJar(root), finder, COMPONENT_ANNOTATIONS)));
    }
    classInfos = new AggregateClassInfoFinder(finders);
  }

  ClassFinder getClassFinder() {
    return classFinder;
  }

  void cleanupClassInfos() {
    classInfos = null;
  }
}
