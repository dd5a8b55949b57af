package weblogic.ejb.container.ejbc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.zip.ZipEntry;

import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Part of the server stand-in: tells whether an EJB jar changed since it was last compiled: the
 * hash of its entries (name, size, time) against the checksum that the last compile wrote to the
 * compiler's output folder.
 */
public class VersionHelperImpl {

  private final DeploymentInfo di;
  private final String jarName;
  private final String currentJarHash;

  public VersionHelperImpl(DeploymentInfo di, VirtualJarFile jf) {
    this.di = di;
    this.jarName = jf == null ? null : jf.getName();
    this.currentJarHash = makeFileHash(jf);
  }

  public DeploymentInfo getDeploymentInfo() {
    return di;
  }

  private String makeFileHash(VirtualJarFile jf) {
    if (jf == null) {
      return null;
    }
    long hash = 17;
    for (Iterator<?> it = jf.entries(); it.hasNext(); ) {
      ZipEntry e = (ZipEntry) it.next();
      File f = new File(jf.getName(), e.getName());
      hash = 31 * hash + (e.getName() + f.length() + f.lastModified()).hashCode();
    }
    return Long.toHexString(hash);
  }

  public String getCurrentJarHash() {
    return currentJarHash;
  }

  /** The compiler's output folder for a jar, which keeps its checksum across server runs. */
  public static File getCacheDir(String jarName) {
    return new File(System.getProperty("java.io.tmpdir"), "EJBCompilerCache/" + Integer.toHexString(jarName.hashCode()));
  }

  private static File checksumFile(String jarName) {
    return new File(getCacheDir(jarName), "checksum");
  }

  public boolean hasChecksum(VirtualJarFile jf) {
    return checksumFile(jf.getName()).isFile();
  }

  public boolean needsRecompile(VirtualJarFile jf, boolean checkChecksum) throws IOException {
    return !checkChecksum || !hasChecksum(jf)
        || !new String(Files.readAllBytes(checksumFile(jf.getName()).toPath()), StandardCharsets.UTF_8).equals(getCurrentJarHash());
  }

  public void writeChecksum() throws IOException {
    if (jarName != null) {
      checksumFile(jarName).getParentFile().mkdirs();
      Files.write(checksumFile(jarName).toPath(), String.valueOf(getCurrentJarHash()).getBytes(StandardCharsets.UTF_8));
    }
  }
}
