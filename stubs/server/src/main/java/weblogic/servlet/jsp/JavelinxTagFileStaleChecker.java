package weblogic.servlet.jsp;

import java.io.File;
import java.net.URI;

/**
 * Part of the server stand-in: whether a tag file in a jar changed since the time it was read
 * with; the jar changes as a whole, so the time of the jar's file counts.
 */
public class JavelinxTagFileStaleChecker {

  public boolean isStale(URI jarUri, String tagFilePath, long timestamp) {
    return new File(jarUri).lastModified() != timestamp;
  }
}
