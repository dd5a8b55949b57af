package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WeblogicUtil's tag file paths and workspace copies of jar entries, for jars whose rebel.xml names a workspace. */
public class TagFilePathsTest {

  @TempDir
  File dir;

  /** A jar of WEB-INF/lib whose rebel.xml names the workspace with old/** excluded, or a jar without rebel.xml. */
  private URI jar(String name, boolean rebelXml) throws Exception {
    // Without rebelXml the same text goes into an entry named "x", so only the rebel.xml is
    // absent.
    File jar = ServerRun.jar(new File(dir, "web/WEB-INF/lib/" + name), rebelXml ? "rebel.xml" : "x", "<application><classpath><dir name=\""
        + new File(dir, "ws").getCanonicalPath() + "\"><exclude name=\"META-INF/tags/old/**\"/></dir></classpath></application>");
    return jar.getCanonicalFile().toURI();
  }

  /** Only a jar entry that the workspace accepts is recorded as "jar!entry", relative to the root when there is one. */
  @Test
  public void tagFileInAcceptingWorkspaceIsRecordedAsJarEntry() throws Exception {
    URI root = new File(dir, "web").getCanonicalFile().toURI();
    URI jar = jar("tags.jar", true);
    // With a root, the path is the jar relative to the root, then "!" and the entry.
    assertEquals("WEB-INF/lib/tags.jar!/META-INF/tags/a.tag",
        WeblogicUtil.getRelativeTagFilePath(URI.create("jar:" + jar + "!/META-INF/tags/a.tag"), root, "jar"));
    // The third argument is returned as is for entries the workspace does not accept; with a null
    // root it also prefixes the entry.
    assertEquals("jar!/META-INF/tags/a.tag", WeblogicUtil.getRelativeTagFilePath(URI.create("jar:" + jar + "!/META-INF/tags/a.tag"), null, "jar"));
    assertEquals("jar", WeblogicUtil.getRelativeTagFilePath(URI.create("jar:" + jar + "!/META-INF/tags/old/a.tag"), root, "jar"));
    // A jar without rebel.xml names no workspace, so the third argument comes back.
    assertEquals("jar", WeblogicUtil.getRelativeTagFilePath(URI.create("jar:" + jar("plain.jar", false) + "!/META-INF/tags/a.tag"), root, "jar"));
    // A plain file URI gives its path relative to the root.
    assertEquals("WEB-INF/tags/a.tag", WeblogicUtil.getRelativeTagFilePath(root.resolve("WEB-INF/tags/a.tag"), root, "WEB-INF/tags/a.tag"));
  }

  /** A jar entry is redirected only while the workspace holds it; otherwise the jar form gives null, the jar-and-path form the jar. */
  @Test
  public void jarEntryRedirectedWhileTheWorkspaceHoldsIt() throws Exception {
    URI jar = jar("tags.jar", true);
    // Canonical so that it equals the URI getRebelResource returns.
    URI held = ServerRun.write(new File(dir, "ws/META-INF/tags/a.tag"), "a").getCanonicalFile().toURI();
    assertEquals(held, WeblogicUtil.getRebelResource(URI.create("jar:" + jar + "!/META-INF/tags/a.tag")));
    assertEquals(held, WeblogicUtil.getRebelResource(jar, "META-INF/tags/a.tag"));
    // b.tag is not in the workspace: the jar-URI form gives null, while the jar-and-path form
    // gives the jar back.
    assertNull(WeblogicUtil.getRebelResource(URI.create("jar:" + jar + "!/META-INF/tags/b.tag")));
    assertEquals(jar, WeblogicUtil.getRebelResource(jar, "META-INF/tags/b.tag"));
    // A URI already in the workspace is not redirected.
    assertNull(WeblogicUtil.getRebelResource(held));
  }
}
