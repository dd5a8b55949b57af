package javelin;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Part of the server stand-in: the source of a page or a tag file, a file or an entry of a jar,
 * read and timed through its URI.
 */
public class SourceFile {

  private final URI uri;

  public SourceFile(URI uri) {
    this.uri = uri;
  }

  public URI getURI() {
    return uri;
  }

  public String getText() throws IOException {
    try (InputStream in = getURI().toURL().openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The time of its file; an entry of a jar has the time of its jar. */
  public long lastModified() throws IOException {
    URLConnection c = getURI().toURL().openConnection();
    return c instanceof JarURLConnection ? ((JarURLConnection) c).getJarFileURL().openConnection().getLastModified() : c.getLastModified();
  }
}
