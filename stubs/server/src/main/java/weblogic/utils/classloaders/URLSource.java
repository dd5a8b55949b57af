package weblogic.utils.classloaders;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Part of the server stand-in: a resource at a URL.
 */
public class URLSource implements Source {

  private final URL url;

  public URLSource(URL url) {
    this.url = url;
  }

  public InputStream getInputStream() throws IOException {
    return url.openStream();
  }

  public URL getURL() {
    return url;
  }

  public URL getCodeSourceURL() {
    return url;
  }

  public byte[] getBytes() throws IOException {
    try (InputStream in = getInputStream()) {
      return in.readAllBytes();
    }
  }
}
