package weblogic.ejb.container.ejbc;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;

import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Part of the server stand-in: tells whether an EJB jar changed since it was last compiled: the
 * hash of its entries (name, size, time) against the checksum written by the last compile of this
 * server run.
 */
public class VersionHelperImpl {

  private static final Map<String, String> CHECKSUMS = new ConcurrentHashMap<String, String>();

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

  public boolean hasChecksum(VirtualJarFile jf) {
    return CHECKSUMS.containsKey(jf.getName());
  }

  public boolean needsRecompile(VirtualJarFile jf, boolean checkChecksum) {
    return !checkChecksum || !String.valueOf(CHECKSUMS.get(jf.getName())).equals(getCurrentJarHash());
  }

  public void writeChecksum() {
    if (jarName != null) {
      CHECKSUMS.put(jarName, getCurrentJarHash());
    }
  }
}
