package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/** Stand-in SDK: turns URLs into a class path string. */
public class ResourceUtil {

  /** The file paths of the URLs joined with the path separator; a non-file URL is kept as it is. */
  public static String toClassPath(URL[] urls) {
    StringBuilder sb = new StringBuilder();
    for (URL url : urls) {
      if (sb.length() > 0) {
        sb.append(File.pathSeparatorChar);
      }
      sb.append(toPath(url));
    }
    return sb.toString();
  }

  private static String toPath(URL url) {
    if (!"file".equals(url.getProtocol())) {
      return url.toExternalForm();
    }
    try {
      return new File(url.toURI()).getPath();
    } catch (URISyntaxException | IllegalArgumentException e) {
      return new File(url.getPath()).getPath();
    }
  }
}
