package javelin.jsp;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javelin.SourceFile;
import weblogic.servlet.jsp.TagFileHelper;

/**
 * Part of the server stand-in: translates a page. Its translation is the page's text with each use
 * of a tag file (<t:name/>) replaced by the tag file's text; the tag files used are recorded by
 * their paths relative to the web root, each with its time, for the page's stale check.
 */
public class JspJavaTransform {

  private static final Pattern TAG_USE = Pattern.compile("<t:([\\w-]+)\\s*/>");

  private final TagFileHelper tagFiles;
  private final URI root;
  private final Map<String, Long> dependencies = new LinkedHashMap<String, Long>();

  public JspJavaTransform(TagFileHelper tagFiles, URI root) {
    this.tagFiles = tagFiles;
    this.root = root;
  }

  public String transform(SourceFile page) throws Exception {
    Matcher m = TAG_USE.matcher(page.getText());
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      TagFileHelper.TagFile tag = tagFiles.getTagFile(m.group(1));
      dependencies.put(getRelativeTagFilePath(tag.uri, root), tag.time);
      m.appendReplacement(out, Matcher.quoteReplacement(tag.text.trim()));
    }
    return m.appendTail(out).toString().trim();
  }

  public Map<String, Long> getDependencies() {
    return dependencies;
  }

  /** The path of a tag file relative to the web root; for one in a jar, the jar's (a jar changes as a whole). */
  String getRelativeTagFilePath(URI tagFile, URI root) {
    String s = tagFile.toString();
    return root.relativize(s.startsWith("jar:") ? URI.create(s.substring(4, s.indexOf("!/"))) : tagFile).toString();
  }
}
