package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * Part of the agent stand-in: reads rebel.xml files. Each classpath dir element of a rebel.xml
 * becomes a RebelSource, with the include and exclude patterns (Ant style) under it. A relative dir
 * name is taken from the folder of the rebel.xml.
 */
public class RebelXml implements RebelXmlIntegration {

  public static final RebelXml INSTANCE = new RebelXml();

  /** Every rebel.xml read so far, by its URL, with its classpath folders. */
  private final Map<String, Source[]> read = Collections.synchronizedMap(new LinkedHashMap<String, Source[]>());
  private final Map<ClassLoader, Source[]> byLoader = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Source[]>());

  public RebelSource[] getRebelClassPathSources(File root) {
    if (root.isDirectory()) {
      for (String candidate : new String[] {"rebel.xml", "WEB-INF/classes/rebel.xml"}) {
        File xml = new File(root, candidate);
        if (xml.isFile()) {
          return read(toUrl(xml));
        }
      }
      return null;
    }
    if (root.isFile()) {
      try {
        return read(new URL("jar:" + root.toURI().toURL() + "!/rebel.xml"));
      } catch (MalformedURLException e) {
        return null;
      }
    }
    return null;
  }

  public RebelSource[] getRebelClassPathSources(URL url) {
    String s = url.toExternalForm();
    if (s.endsWith("rebel.xml")) {
      return read(url);
    }
    if (s.startsWith("jar:")) {
      int bang = s.indexOf("!/");
      s = bang < 0 ? s.substring(4) : s.substring(4, bang);
    }
    if (s.startsWith("file:")) {
      try {
        return getRebelClassPathSources(new File(new URL(s).toURI()));
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  /** The classpath folders of the rebel.xml files that the loader itself (not its parents) sees. */
  public Source[] sourcesOf(ClassLoader cl) {
    Source[] known = byLoader.get(cl);
    if (known != null) {
      return known;
    }
    List<Source> result = new ArrayList<Source>();
    try {
      Set<String> inParents = new HashSet<String>();
      if (cl.getParent() != null) {
        for (Enumeration<URL> e = cl.getParent().getResources("rebel.xml"); e.hasMoreElements();) {
          inParents.add(e.nextElement().toExternalForm());
        }
      }
      for (Enumeration<URL> e = cl.getResources("rebel.xml"); e.hasMoreElements();) {
        URL url = e.nextElement();
        Source[] sources = inParents.contains(url.toExternalForm()) ? null : read(url);
        if (sources != null) {
          Collections.addAll(result, sources);
        }
      }
    } catch (IOException e) {
      // a loader that cannot list its resources has no rebel.xml
    }
    Source[] sources = result.toArray(new Source[0]);
    byLoader.put(cl, sources);
    return sources;
  }

  /** The classpath folder of the given rebel.xml that accepts and holds the path, or null. */
  public File folderHolding(URL xml, String path) {
    Source[] sources = read(xml);
    for (int i = 0; sources != null && i < sources.length; i++) {
      if (sources[i].acceptPath(path) && new File(sources[i].getDir(), path).isFile()) {
        return sources[i].getDir();
      }
    }
    return null;
  }

  /** True when the file lies in a classpath folder of a rebel.xml read so far. */
  public boolean inWorkspace(File file) {
    Source[][] all;
    synchronized (read) {
      all = read.values().toArray(new Source[0][]);
    }
    String path = file.getAbsolutePath();
    for (Source[] sources : all) {
      for (Source source : sources == null ? new Source[0] : sources) { // null: a rebel.xml that could not be read
        String dir = source.getDir().getAbsolutePath() + File.separator;
        if (path.startsWith(dir) && source.acceptPath(path.substring(dir.length()).replace(File.separatorChar, '/'))) {
          return true;
        }
      }
    }
    return false;
  }

  private Source[] read(URL xml) {
    String key = xml.toExternalForm();
    Source[] sources = read.get(key);
    if (sources != null || read.containsKey(key)) {
      return sources;
    }
    try {
      InputStream in = open(xml);
      try {
        sources = parse(xml, in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      sources = null;
    } catch (Exception e) {
      ConsoleLogger.AGENT.error("Could not read " + key, e);
      sources = null;
    }
    read.put(key, sources);
    return sources;
  }

  private static InputStream open(URL url) throws IOException {
    java.net.URLConnection c = url.openConnection();
    if (c instanceof JarURLConnection) {
      c.setUseCaches(false);
    }
    return c.getInputStream();
  }

  private static Source[] parse(URL xml, InputStream in) throws Exception {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    File base = "file".equals(xml.getProtocol()) ? new File(xml.toURI()).getParentFile() : null;
    List<Source> sources = new ArrayList<Source>();
    NodeList classpaths = root.getElementsByTagName("classpath");
    for (int i = 0; i < classpaths.getLength(); i++) {
      NodeList dirs = ((Element) classpaths.item(i)).getElementsByTagName("dir");
      for (int j = 0; j < dirs.getLength(); j++) {
        Element dir = (Element) dirs.item(j);
        File f = new File(dir.getAttribute("name"));
        if (!f.isAbsolute() && base != null) {
          f = new File(base, dir.getAttribute("name"));
        }
        sources.add(new Source(f.getCanonicalFile(), patterns(dir, "include"), patterns(dir, "exclude")));
      }
    }
    ConsoleLogger.AGENT.log("rebel.xml " + xml + " -> " + sources);
    return sources.toArray(new Source[0]);
  }

  private static List<Pattern> patterns(Element dir, String tag) {
    List<Pattern> result = new ArrayList<Pattern>();
    NodeList nodes = dir.getElementsByTagName(tag);
    for (int i = 0; i < nodes.getLength(); i++) {
      result.add(antPattern(((Element) nodes.item(i)).getAttribute("name")));
    }
    return result;
  }

  /** Ant style: ** spans folders, * and ? stay within one; a pattern that ends in / takes all below. */
  static Pattern antPattern(String ant) {
    if (ant.endsWith("/")) {
      ant += "**";
    }
    StringBuilder re = new StringBuilder();
    for (int i = 0; i < ant.length(); i++) {
      char c = ant.charAt(i);
      if (ant.startsWith("**/", i)) {
        re.append("(.*/)?");
        i += 2;
      } else if (ant.startsWith("**", i)) {
        re.append(".*");
        i++;
      } else if (c == '*') {
        re.append("[^/]*");
      } else if (c == '?') {
        re.append("[^/]");
      } else {
        re.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(re.toString());
  }

  static URL toUrl(File f) {
    try {
      return f.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** One classpath folder of a rebel.xml. */
  public static class Source implements RebelSource, ResourceSource {
    private final File dir;
    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    Source(File dir, List<Pattern> includes, List<Pattern> excludes) {
      this.dir = dir;
      this.includes = includes;
      this.excludes = excludes;
    }

    public File getDir() {
      return dir;
    }

    public boolean acceptPath(String path) {
      while (path.startsWith("/")) {
        path = path.substring(1);
      }
      boolean included = includes.isEmpty();
      for (Pattern p : includes) {
        included |= p.matcher(path).matches();
      }
      for (Pattern p : excludes) {
        included &= !p.matcher(path).matches();
      }
      return included;
    }

    public Resource getLocalResource(String path) {
      final File f = new File(dir, path);
      if (!acceptPath(path) || !f.exists()) {
        return null;
      }
      return new Resource() {
        public URL toURL() {
          return toUrl(f);
        }
      };
    }

    public String toString() {
      return dir.getPath();
    }
  }
}
