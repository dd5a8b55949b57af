package weblogic.utils.classloaders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Part of the server stand-in: the class finder of an open zip (jar) file.
 */
public class ZipClassFinder implements ClassFinder {

  private final ZipFile zip;

  public ZipClassFinder(ZipFile zip) {
    this.zip = zip;
  }

  public ZipFile getZipFile() {
    return zip;
  }

  public Source getSource(String name) {
    ZipEntry entry = zip.getEntry(name);
    return entry == null ? null : new ZipSource(zip, entry);
  }

  public Source getClassSource(String className) {
    return getSource(className.replace('.', '/') + ".class");
  }

  public Enumeration<Source> entries() {
    List<Source> all = new ArrayList<Source>();
    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
      ZipEntry entry = e.nextElement();
      if (!entry.isDirectory()) {
        all.add(new ZipSource(zip, entry));
      }
    }
    return Collections.enumeration(all);
  }

  public String getClassPath() {
    return zip.getName();
  }
}
