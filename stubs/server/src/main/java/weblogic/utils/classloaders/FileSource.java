package weblogic.utils.classloaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

/**
 * Part of the server stand-in: a file below a folder of the class path (its code base).
 */
public class FileSource implements Source {

  private final String codeBase;
  private final File file;

  public FileSource(String codeBase, File file) {
    this.codeBase = codeBase;
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }

  public URL getURL() {
    return toURL(file);
  }

  public URL getCodeSourceURL() {
    return toURL(new File(codeBase));
  }

  public byte[] getBytes() throws IOException {
    return Files.readAllBytes(file.toPath());
  }

  static URL toURL(File f) {
    try {
      return f.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
