package weblogic.application.utils.annotation;

import java.io.IOException;

import weblogic.application.metadatacache.Cache;
import weblogic.utils.classloaders.ClassFinder;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Part of the server stand-in: makes the annotation scan of a jar (or folder), kept in the
 * metadata cache under the jar's name.
 */
public class ClassInfoFinderFactory {

  private static final ClassInfoFinderFactory INSTANCE = new ClassInfoFinderFactory();

  private final Cache cache = new Cache();

  public static ClassInfoFinderFactory getInstance() {
    return INSTANCE;
  }

  public ClassInfoFinder newInstance(Params params) throws IOException {
    String metadata = params.virtualJarFile.getName();
    ClassInfoFinder finder = lookupCachedObject(metadata);
    if (finder == null) {
      finder = new ClassfinderClassInfos(params.virtualJarFile, params.componentAnnotations);
      cache.put(metadata, finder);
    }
    return finder;
  }

  ClassInfoFinder lookupCachedObject(String metadata) {
    return (ClassInfoFinder) cache.get(metadata);
  }

  void clearCache(String metadata) {
    cache.remove(metadata);
  }

  /** What to scan: the jar, the class finder over the same classes, the annotations to index. */
  public static class Params {
    public final VirtualJarFile virtualJarFile;
    public final ClassFinder classFinder;
    public final Class<?>[] componentAnnotations;

    public Params(VirtualJarFile virtualJarFile, ClassFinder classFinder, Class<?>[] componentAnnotations) {
      this.virtualJarFile = virtualJarFile;
      this.classFinder = classFinder;
      this.componentAnnotations = componentAnnotations;
    }
  }
}
