package weblogic.utils.classloaders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Part of the server stand-in: an entry of a jar on the class path.
 */
public class ZipSource implements Source {

  private final ZipFile zip;
  private final ZipEntry entry;

  public ZipSource(ZipFile zip, ZipEntry entry) {
    this.zip = zip;
    this.entry = entry;
  }

  public ZipEntry getEntry() {
    return entry;
  }

  public InputStream getInputStream() throws IOException {
    return zip.getInputStream(entry);
  }

  public URL getURL() {
    try {
      return new URL("jar:" + getCodeSourceURL() + "!/" + entry.getName());
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public URL getCodeSourceURL() {
    return FileSource.toURL(new File(zip.getName()));
  }

  public byte[] getBytes() throws IOException {
    try (InputStream in = getInputStream()) {
      return in.readAllBytes();
    }
  }
}
