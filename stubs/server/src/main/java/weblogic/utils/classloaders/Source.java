package weblogic.utils.classloaders;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Part of the server stand-in: a class or resource that a class finder found, a file in a folder
 * or an entry of a jar.
 */
public interface Source {

  InputStream getInputStream() throws IOException;

  URL getURL();

  /** The folder or jar the source belongs to, for the CodeSource of a class defined from it. */
  URL getCodeSourceURL();

  byte[] getBytes() throws IOException;
}
