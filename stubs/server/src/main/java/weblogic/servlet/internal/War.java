package weblogic.servlet.internal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.jws.WebService;
import javax.servlet.annotation.HandlesTypes;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;

import weblogic.application.utils.annotation.AggregateClassInfoFinder;
import weblogic.application.utils.annotation.ClassInfoFinder;
import weblogic.application.utils.annotation.ClassInfoFinderFactory;
import weblogic.utils.classloaders.ClassFinder;
import weblogic.utils.classloaders.DirectoryClassFinder;
import weblogic.utils.classloaders.FileSource;
import weblogic.utils.classloaders.JarClassFinder;
import weblogic.utils.classloaders.MultiClassFinder;
import weblogic.utils.classloaders.Source;
import weblogic.utils.jars.VirtualJarFactory;

/**
 * Part of the server stand-in: the classes of an exploded WAR, WEB-INF/classes then the jars of
 * WEB-INF/lib, and its files. It gives the class finder of the module's loader and scans each of these
 * roots for the annotations of servlet components, web services and session beans, and those that
 * the server's container initializers handle; the scan is dropped once the module is running.
 */
public class War {

  private static final Class<?>[] COMPONENT_ANNOTATIONS = {WebServlet.class, WebFilter.class, WebListener.class, WebService.class,
      Stateless.class, Stateful.class, Singleton.class};

  private final File dir;
  private final File[] jars;
  private final MultiClassFinder classFinder = new MultiClassFinder();
  private ClassInfoFinder classInfos;

  War(File dir) throws IOException {
    this.dir = dir;
    List<File> roots = new ArrayList<File>();
    File classes = new File(dir, "WEB-INF/classes");
    if (classes.isDirectory()) {
      roots.add(classes);
    }
    File[] libs = new File(dir, "WEB-INF/lib").listFiles((d, name) -> name.endsWith(".jar"));
    jars = libs == null ? new File[0] : libs;
    Arrays.sort(jars);
    roots.addAll(Arrays.asList(jars));
    List<ClassInfoFinder> finders = new ArrayList<ClassInfoFinder>();
    for (File root : roots) {
      ClassFinder finder = root.isDirectory() ? new DirectoryClassFinder(root) : new JarClassFinder(root);
      classFinder.addFinder(finder);
      finders.add(ClassInfoFinderFactory.getInstance().newInstance(
          new ClassInfoFinderFactory.Params(VirtualJarFactory.createVirtualJar(root), finder, scannedAnnotations())));
    }
    classInfos = new AggregateClassInfoFinder(finders);
  }

  private static Class<?>[] scannedAnnotations() {
    List<Class<?>> annotations = new ArrayList<Class<?>>(Arrays.asList(COMPONENT_ANNOTATIONS));
    for (Class<?> initializer : WebAppServletContext.CONTAINER_INITIALIZERS) {
      annotations.addAll(Arrays.asList(initializer.getAnnotation(HandlesTypes.class).value()));
    }
    return annotations.toArray(new Class<?>[0]);
  }

  ClassFinder getClassFinder() {
    return classFinder;
  }

  File getDir() {
    return dir;
  }

  File[] getJarFiles() {
    return jars;
  }

  /** The annotation scan; the running module drops it. */
  ClassInfoFinder getClassInfoFinder() {
    return classInfos;
  }

  /** A file of the WAR, or null. */
  Source getResourceAsSource(String path) {
    File f = new File(dir, path);
    return f.isFile() ? new FileSource(dir.getPath(), f) : null;
  }

  void cleanupClassInfos() {
    classInfos = null;
  }
}
