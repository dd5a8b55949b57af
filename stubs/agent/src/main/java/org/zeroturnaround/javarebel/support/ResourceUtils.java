package org.zeroturnaround.javarebel.support;

import java.net.URL;

/** Stand-in SDK: tells where a resource URL points. */
public class ResourceUtils {

  /** True for a file: URL (a file or folder on disk); false for null. */
  public static boolean isFileURL(URL url) {
    return url != null && "file".equals(url.getProtocol());
  }

  /** True for a URL of an entry inside an archive: jar:, zip: (as WebLogic's loaders give) or wsjar:. */
  public static boolean isJarURL(URL url) {
    if (url == null) {
      return false;
    }
    String protocol = url.getProtocol();
    return "jar".equals(protocol) || "zip".equals(protocol) || "wsjar".equals(protocol);
  }
}
