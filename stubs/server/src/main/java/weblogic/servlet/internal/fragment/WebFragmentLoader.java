package weblogic.servlet.internal.fragment;

import java.io.File;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.servlet.internal.WebAppDescriptor;

/**
 * Part of the server stand-in: the web fragment of a jar of WEB-INF/lib, its
 * META-INF/web-fragment.xml read into a WebAppBean (null where the jar has none).
 */
public class WebFragmentLoader {

  private final File jar;
  private final WebAppBean webFragmentBean;

  public WebFragmentLoader(File jar) throws Exception {
    this.jar = jar;
    try (JarFile file = new JarFile(jar)) {
      ZipEntry entry = file.getEntry(getDocumentURI());
      webFragmentBean = entry == null ? null : WebAppDescriptor.read(file.getInputStream(entry));
    }
  }

  public String getModuleName() {
    return jar.getName();
  }

  public String getDocumentURI() {
    return "META-INF/web-fragment.xml";
  }

  public WebAppBean getWebFragmentBean() {
    return webFragmentBean;
  }
}
