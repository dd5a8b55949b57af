package weblogic.application.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.apache.openjpa.lib.meta.ClassAnnotationMetaDataFilter;
import org.apache.openjpa.lib.meta.MetaDataFilter;

import weblogic.utils.classloaders.ClassFinder;
import weblogic.utils.classloaders.Source;

/**
 * Part of the server stand-in: the class files of a class finder that carry one of the persistence
 * annotations of an OpenJPA filter, as the paths of their URLs.
 */
public class ClassFinderMetaDataEnumaration implements Enumeration<String> {

  private final Enumeration<Source> sources;
  private final ClassAnnotationMetaDataFilter filter;
  private String next;

  public ClassFinderMetaDataEnumaration(ClassFinder finder, ClassAnnotationMetaDataFilter filter) {
    this.sources = finder.entries();
    this.filter = filter;
  }

  public boolean hasMoreElements() {
    while (next == null && sources.hasMoreElements()) {
      final Source source = sources.nextElement();
      final String file = source.getURL().getFile();
      try {
        if (filter.matches(new MetaDataFilter.Resource() {
          public String getName() {
            return file;
          }

          public byte[] getContent() throws java.io.IOException {
            return source.getBytes();
          }
        })) {
          next = file;
        }
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return next != null;
  }

  public String nextElement() {
    if (!hasMoreElements()) {
      throw new NoSuchElementException();
    }
    String result = next;
    next = null;
    return result;
  }
}
