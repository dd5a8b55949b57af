package weblogic.servlet;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javelin.SourceFile;
import javelin.jsp.JspJavaTransform;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.jsp.TagFileHelper;

/**
 * Part of the server stand-in: the servlet of a web module's pages (*.jsp), a file of the web root
 * or META-INF/resources/<page> in a jar of WEB-INF/lib. A page is translated on its first request
 * and again when it is stale: when its source changed, or when the context finds a tag file it used
 * changed.
 */
public class JSPServlet {

  private final WebAppServletContext context;
  private final File docRoot;
  private final TagFileHelper tagFiles;
  private final Map<String, Page> pages = new HashMap<String, Page>();

  public JSPServlet(WebAppServletContext context, File docRoot, File[] jars) {
    this.context = context;
    this.docRoot = docRoot;
    this.tagFiles = new TagFileHelper(jars);
  }

  public String service(String path) throws Exception {
    Page page = pages.get(path);
    if (page == null || page.isStale()) {
      File file = new File(docRoot, path);
      URI source = file.isFile() ? file.toURI() : tagFiles.getJarEntry("META-INF/resources/" + path.substring(1));
      if (source == null) {
        return "404 " + path;
      }
      page = new Page(new SourceFile(source));
      pages.put(path, page);
    }
    return page.text;
  }

  /** A translated page: its source and its time then, its text and the tag files it used. */
  private class Page {
    final SourceFile source;
    final long time;
    final JspJavaTransform transform = new JspJavaTransform(tagFiles, docRoot.toURI());
    final String text;

    Page(SourceFile source) throws Exception {
      this.source = source;
      this.time = source.lastModified();
      this.text = transform.transform(source);
    }

    boolean isStale() throws Exception {
      if (source.lastModified() != time) {
        return true;
      }
      for (Map.Entry<String, Long> dependency : transform.getDependencies().entrySet()) {
        if (context.isResourceStale(dependency.getKey(), dependency.getValue())) {
          return true;
        }
      }
      return false;
    }
  }
}
