package weblogic.servlet.internal;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the server stand-in: the servlet context of a web module. It maps the url-patterns of
 * WEB-INF/web.xml (exact paths) to their servlets, makes a servlet on its first request through the
 * module's loader, and answers a GET with what the servlet writes, or else with a file of the WAR.
 */
public class WebAppServletContext {

  private final File dir;
  private final ClassLoader loader;
  private final Map<String, String> servletClasses = new HashMap<String, String>();
  private final Map<String, String> servletMappings = new HashMap<String, String>();
  private final Map<String, Servlet> servlets = new HashMap<String, Servlet>();

  WebAppServletContext(File dir, ClassLoader loader) throws Exception {
    this.dir = dir;
    this.loader = loader;
    File webXml = new File(dir, "WEB-INF/web.xml");
    if (webXml.isFile()) {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml).getDocumentElement();
      NodeList list = root.getElementsByTagName("servlet");
      for (int i = 0; i < list.getLength(); i++) {
        servletClasses.put(text(list.item(i), "servlet-name"), text(list.item(i), "servlet-class"));
      }
      list = root.getElementsByTagName("servlet-mapping");
      for (int i = 0; i < list.getLength(); i++) {
        servletMappings.put(text(list.item(i), "url-pattern"), text(list.item(i), "servlet-name"));
      }
    }
  }

  private static String text(Object element, String tag) {
    return ((Element) element).getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  public synchronized String service(String path) throws Exception {
    final String name = servletMappings.get(path);
    if (name == null) {
      File f = new File(dir, path);
      return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : "404 " + path;
    }
    Thread.currentThread().setContextClassLoader(loader);
    Servlet servlet = servlets.get(name);
    if (servlet == null) {
      servlet = (Servlet) loader.loadClass(servletClasses.get(name)).getDeclaredConstructor().newInstance();
      servlet.init(stub(ServletConfig.class, "getServletName", name));
      servlets.put(name, servlet);
    }
    StringWriter out = new StringWriter();
    servlet.service(stub(HttpServletRequest.class, "getMethod", "GET", "getRequestURI", path, "getServletPath", path),
        stub(HttpServletResponse.class, "getWriter", new PrintWriter(out, true)));
    return out.toString().trim();
  }

  /** A minimal request, response or config: the given answers by method name, else null, 0 or false. */
  private static <T> T stub(Class<T> type, Object... answers) {
    final Map<Object, Object> byName = new HashMap<Object, Object>();
    for (int i = 0; i < answers.length; i += 2) {
      byName.put(answers[i], answers[i + 1]);
    }
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
        byName.containsKey(method.getName()) ? byName.get(method.getName())
            : method.getReturnType() == void.class ? null : Array.get(Array.newInstance(method.getReturnType(), 1), 0)));
  }
}
