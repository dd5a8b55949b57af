package weblogic.servlet.jsp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javelin.SourceFile;

/**
 * Part of the server stand-in: the tag files of a web module, META-INF/tags/<name>.tag in the jars
 * of WEB-INF/lib. Each is read once, and again when the stale checker finds it changed.
 */
public class TagFileHelper {

  private final File[] jars;
  private final JavelinxTagFileStaleChecker staleChecker = new JavelinxTagFileStaleChecker();
  private final Map<URI, TagFile> tagFiles = new HashMap<URI, TagFile>();

  public TagFileHelper(File[] jars) {
    this.jars = jars;
  }

  /** The entry of the first jar that holds it, as a jar: URI, or null. */
  public URI getJarEntry(String name) throws IOException {
    for (File jar : jars) {
      try (ZipFile zip = new ZipFile(jar)) {
        if (zip.getEntry(name) != null) {
          return URI.create("jar:" + jar.toURI() + "!/" + name);
        }
      }
    }
    return null;
  }

  public TagFile getTagFile(String name) throws Exception {
    URI uri = getJarEntry("META-INF/tags/" + name + ".tag");
    if (uri == null) {
      throw new FileNotFoundException("tag file " + name);
    }
    TagFile tag = tagFiles.get(uri);
    String path = uri.getRawSchemeSpecificPart();
    int bang = path.indexOf("!/");
    if (tag == null || staleChecker.isStale(URI.create(path.substring(0, bang)), path.substring(bang + 2), tag.time)) {
      SourceFile source = openTagFile(uri);
      tag = new TagFile(uri, source.lastModified(), source.getText());
      tagFiles.put(uri, tag);
    }
    return tag;
  }

  SourceFile openTagFile(URI tagFile) {
    return new SourceFile(tagFile);
  }

  /** A tag file as it was read: where from, its time then, its text. */
  public static class TagFile {
    public final URI uri;
    public final long time;
    public final String text;

    TagFile(URI uri, long time, String text) {
      this.uri = uri;
      this.time = time;
      this.text = text;
    }
  }
}
