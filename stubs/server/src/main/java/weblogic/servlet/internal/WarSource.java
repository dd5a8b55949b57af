package weblogic.servlet.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import weblogic.utils.classloaders.Source;

/**
 * Part of the server stand-in: a resource of a web module, as its servlet context serves it.
 */
public class WarSource implements Source {

  private final Source source;

  public WarSource(Source source) {
    this.source = source;
  }

  public InputStream getInputStream() throws IOException {
    return source.getInputStream();
  }

  public URL getURL() {
    return source.getURL();
  }

  public URL getCodeSourceURL() {
    return source.getCodeSourceURL();
  }

  public byte[] getBytes() throws IOException {
    return source.getBytes();
  }
}
