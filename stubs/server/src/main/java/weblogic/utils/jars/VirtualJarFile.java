package weblogic.utils.jars;

import java.io.File;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import weblogic.utils.classloaders.Source;

/**
 * Part of the server stand-in: a jar, or a folder read as one, with its entries as ZipEntry.
 */
public interface VirtualJarFile {

  String getName();

  /** The jar file it reads, or null for a folder. */
  JarFile getJarFile();

  /** The folders or jar files it reads. */
  File[] getRootFiles();

  /** Its entries (ZipEntry), named by their path inside it. */
  Iterator<?> entries();

  Source getSource(ZipEntry entry);

  /** The entry of that name, or null. */
  ZipEntry getEntry(String name);
}
