package weblogic.utils.jars;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import weblogic.utils.classloaders.FileSource;
import weblogic.utils.classloaders.Source;

/**
 * Part of the server stand-in: a folder read as a jar; an entry is a file, named by its path below
 * the folder.
 */
public class ExplodedJarFile implements VirtualJarFile {

  private final File dir;

  public ExplodedJarFile(File dir) {
    this.dir = dir;
  }

  public String getName() {
    return dir.getPath();
  }

  public JarFile getJarFile() {
    return null;
  }

  public File[] getRootFiles() {
    return new File[] {dir};
  }

  public Iterator<?> entries() {
    final Path root = dir.toPath();
    try (Stream<Path> files = Files.walk(root)) {
      List<ZipEntry> all = files.filter(Files::isRegularFile)
          .map(p -> new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/'))).collect(Collectors.toList());
      return all.iterator();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public ZipEntry getEntry(String name) {
    return new File(dir, name).isFile() ? new ZipEntry(name) : null;
  }

  public Source getSource(ZipEntry entry) {
    return new FileSource(dir.getPath(), new File(dir, entry.getName()));
  }
}
