package weblogic.application.utils.annotation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import weblogic.utils.classloaders.ClassFinder;
import weblogic.utils.classloaders.Source;
import weblogic.utils.jars.VirtualJarFactory;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Part of the server stand-in: the annotation scan of the class files a module reads. Each class
 * gets a ClassInfo; each of the given component annotations lists the classes that carry it, and
 * each interface the classes that implement it.
 */
public class ClassfinderClassInfos implements ClassInfoFinder {

  private final Map<String, ClassInfo> classInfos = new HashMap<String, ClassInfo>();

  public ClassfinderClassInfos(VirtualJarFile vjf, Class<?>[] annotations) throws IOException {
    populateClassInfos(vjf, annotations);
  }

  /** Scans each root of the jar, opened as a jar of its own. */
  protected void populateClassInfos(VirtualJarFile vjf, Class<?>[] annotations) throws IOException {
    File[] roots = vjf.getRootFiles();
    for (int i = 0; i < roots.length; i++) {
      VirtualJarFile vjar = VirtualJarFactory.createVirtualJar(roots[i]);
      for (Iterator<?> it = vjar.entries(); it.hasNext();) {
        ZipEntry ze = (ZipEntry) it.next();
        getClassInfoFromSource(vjar.getSource(ze), annotations);
      }
    }
  }

  protected void populateClassInfos(ClassFinder finder, Class<?>[] annotations) throws IOException {
    for (Enumeration<?> e = finder.entries(); e.hasMoreElements();) {
      getClassInfoFromSource((Source) e.nextElement(), annotations);
    }
  }

  private void getClassInfoFromSource(Source source, final Class<?>[] annotations) throws IOException {
    if (source == null || !source.getURL().getPath().endsWith(".class")) {
      return;
    }
    byte[] bytes = source.getBytes();
    ClassReader reader = new ClassReader(bytes);
    final ClassInfoImpl info = info(reader.getClassName().replace('/', '.'));
    info.url = source.getURL();
    info.superClassName = reader.getSuperName() == null ? null : reader.getSuperName().replace('/', '.');
    info.interfaceNames.clear();
    for (String name : reader.getInterfaces()) {
      info.interfaceNames.add(name.replace('/', '.'));
      info(name.replace('/', '.')).addImplementation(info.getClassName());
    }
    info.classLevelAnnotationNames.clear();
    reader.accept(new ClassVisitor(Opcodes.ASM9) {
      public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        String name = Type.getType(desc).getClassName();
        info.classLevelAnnotationNames.add(name);
        for (Class<?> a : annotations) {
          if (a.getName().equals(name)) {
            info(name).addAnnotatedClass(info.getClassName());
          }
        }
        return null;
      }
    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
  }

  public List<String> getClassNamesWithAnnotations(String... annotations) {
    Set<String> names = new LinkedHashSet<String>();
    for (String annotation : annotations) {
      ClassInfo info = classInfos.get(annotation);
      if (info != null) {
        names.addAll(info.getAnnotatedClasses());
      }
    }
    return new ArrayList<String>(names);
  }

  ClassInfoImpl info(String name) {
    ClassInfoImpl info = (ClassInfoImpl) classInfos.get(name);
    if (info == null) {
      info = new ClassInfoImpl(name);
      classInfos.put(name, info);
    }
    return info;
  }
}
