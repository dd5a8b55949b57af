package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.weblogic.JrSource;
import org.zeroturnaround.jrebel.weblogic.ejb.container.FileSourceCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.ZipSourceCBP;

/** The class sources of a scan: their paths relative to their code base, and the cache of their bytes. */
public class ClassSourcesTest {

  /** Below the code base: the path from it with '/'; the base itself: "/"; outside it (a mere prefix): the absolute path. */
  @Test
  public void relativePaths() throws Exception {
    Class<?> fileSource = WebReloadRulesTest.patched("weblogic.utils.classloaders.FileSource", new FileSourceCBP());
    String base = new File("/app").getAbsolutePath();
    // "/apps/x" shares the text prefix "/app" but lies outside the base, so it keeps its absolute
    // path.
    String[][] cases = {{"/app/com/A.class", "/com/A.class"}, {"/app", "/"}, {"/apps/x", new File("/apps/x").getAbsolutePath()}};
    for (String[] c : cases) {
      Object source = fileSource.getConstructor(String.class, File.class).newInstance(base, new File(c[0]));
      assertEquals(c[1], ((JrSource) source).jrGetRelativePath());
    }
    Object entry = WebReloadRulesTest.patched("weblogic.utils.classloaders.ZipSource", new ZipSourceCBP())
        .getConstructor(ZipFile.class, ZipEntry.class).newInstance(null, new ZipEntry("dir/a/"));
    assertEquals("/dir/a", ((JrSource) entry).jrGetRelativePath());
  }

  /** A clear asked for while scans use the cache waits for the last of them to leave. */
  @Test
  public void bytecodeCacheClearWaitsForTheLastUser() {
    ClassBytecodeCache cache = ClassBytecodeCache.getInstance();
    byte[] bytes = {1};
    cache.set("/a", bytes);
    // Two users are in. The clear below is only recorded, not done.
    cache.startUsing();
    cache.startUsing();
    cache.clear();
    cache.endUsing();
    // One user remains after the first endUsing, so the entry is still cached.
    assertSame(bytes, cache.get("/a"));
    cache.endUsing();
    // The last user has left, so the clear has now taken effect.
    assertNull(cache.get("/a"));
  }
}
