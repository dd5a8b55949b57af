/*
 * Builds an application whose WEB-INF/lib/pages.jar carries a page, a tag file and a rebel.xml
 * naming the absolute ws folder, plus a web-root page that uses the same tag. It then edits and
 * deletes the workspace copies between requests. Each answer must follow the newest workspace
 * file, and must fall back to the jar's copy once that file is gone.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J9: pages and tag files of a WEB-INF/lib jar are served from the workspace that the jar's rebel.xml names. */
public class JspIT {

  private static final String[] J9 = {"JspJavaTransformCBP", "JavelinxTagFileStaleCheckerCBP", "SourceFileCBP", "TagFileHelperCBP"};

  @Test
  public void editedPagesAndTagFilesShowOnTheNextRequest() throws Exception {
    File app = Files.createTempDirectory("app").toFile().getCanonicalFile();
    File ws = new File(app, "ws");
    ServerRun.jar(new File(app, "web/WEB-INF/lib/pages.jar"), "rebel.xml",
        "<application><classpath><dir name=\"" + ws + "\"/></classpath></application>",
        "META-INF/resources/index.jsp", "deployed page [<t:hello/>]", "META-INF/tags/hello.tag", "deployed hello");
    // plain.jsp is outside the jar but uses the same tag, so it follows the workspace tag too.
    ServerRun.write(new File(app, "web/plain.jsp"), "web-root page [<t:hello/>]");
    File page = ServerRun.write(new File(ws, "META-INF/resources/index.jsp"), "page v1 [<t:hello/>]");
    File tag = ServerRun.write(new File(ws, "META-INF/tags/hello.tag"), "hello v1");
    try (ServerRun run = new ServerRun(app, "-Drebel.enable_test_hacks=true")) {
      assertEquals("page v1 [hello v1]", run.request("GET /index.jsp"));
      assertEquals("web-root page [hello v1]", run.request("GET /plain.jsp"));
      ServerRun.write(tag, "hello v2");
      assertEquals("page v1 [hello v2]", run.request("GET /index.jsp"));
      assertEquals("web-root page [hello v2]", run.request("GET /plain.jsp"));
      ServerRun.write(page, "page v2 <t:hello/>, <t:hello/>");
      assertEquals("page v2 hello v2, hello v2", run.request("GET /index.jsp"));
      // With the workspace tag deleted, the jar's tag serves again while the workspace page still
      // does; both calls in the page expand to it.
      Files.delete(tag.toPath());
      assertEquals("page v2 deployed hello, deployed hello", run.request("GET /index.jsp"));
      Files.delete(page.toPath());
      assertEquals("deployed page [deployed hello]", run.request("GET /index.jsp"));
      assertEquals("web-root page [deployed hello]", run.request("GET /plain.jsp"));
      String out = run.output();
      ServerRun.assertPatched(out, J9);
    }
  }
}
