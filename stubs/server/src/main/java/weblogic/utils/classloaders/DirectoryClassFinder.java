package weblogic.utils.classloaders;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

/**
 * Part of the server stand-in: the class finder of a folder.
 */
public class DirectoryClassFinder implements ClassFinder {

  private final File dir;

  public DirectoryClassFinder(File dir) {
    this.dir = dir;
  }

  public Source getSource(String name) {
    File f = new File(dir, name);
    return f.exists() ? new FileSource(dir.getPath(), f) : null;
  }

  public Source getClassSource(String className) {
    return getSource(className.replace('.', '/') + ".class");
  }

  public Enumeration<Source> entries() {
    List<Source> all = new ArrayList<Source>();
    try (Stream<Path> files = Files.walk(dir.toPath())) {
      files.filter(Files::isRegularFile).forEach(p -> all.add(new FileSource(dir.getPath(), p.toFile())));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return Collections.enumeration(all);
  }

  public String getClassPath() {
    return dir.getPath();
  }
}
