package weblogic.application.descriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import weblogic.utils.jars.VirtualJarFile;

/**
 * Part of the server stand-in: loads one descriptor document of a module jar (its root bean, a DOM
 * document, or null when the jar has no such document) and keeps it once read.
 */
public abstract class AbstractDescriptorLoader2 {

  protected final VirtualJarFile vjar;
  protected Object rootBean;
  protected Object munger;

  protected AbstractDescriptorLoader2(VirtualJarFile vjar) {
    this.vjar = vjar;
  }

  public abstract String getDocumentURI();

  public InputStream getInputStream() throws IOException {
    ZipEntry entry = vjar.getEntry(getDocumentURI());
    return entry == null ? null : vjar.getSource(entry).getInputStream();
  }

  public Object getRootBean() throws Exception {
    if (rootBean == null) {
      InputStream in = getInputStream();
      if (in != null) {
        try {
          munger = DocumentBuilderFactory.newInstance().newDocumentBuilder();
          rootBean = ((javax.xml.parsers.DocumentBuilder) munger).parse(in);
        } finally {
          in.close();
        }
      }
    }
    return rootBean;
  }

  public Document getDocument() throws Exception {
    return (Document) getRootBean();
  }
}
