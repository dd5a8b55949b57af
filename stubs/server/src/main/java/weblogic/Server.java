package weblogic;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.rmi.Remote;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NameNotFoundException;

import org.zeroturnaround.javarebel.agent.Requests;

import weblogic.application.ApplicationDescriptor;
import weblogic.application.internal.ApplicationContextImpl;
import weblogic.application.internal.DeploymentManagerImpl;
import weblogic.ejb.container.deployer.EJBModule;
import weblogic.j2ee.descriptor.ApplicationBean;
import weblogic.j2ee.descriptor.ModuleBeanImpl;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.rmi.extensions.server.ServerHelper;
import weblogic.servlet.internal.WebAppModule;
import weblogic.utils.jars.VirtualJarFactory;
import weblogic.wsee.deploy.WseeWebappModule;

/**
 * Part of the server stand-in: the start class. It deploys the application folder named on the
 * command line (its context, then its EJB module, an exploded EJB jar in ejb/, then its web module,
 * an exploded WAR in web/, with the session beans it holds; or those that its
 * META-INF/application.xml names), prints a ready line, then answers one
 * typed request per line of standard input until "quit", calling the agent's request hooks around each.
 */
public class Server {

  private final File app;
  private WebAppModule web;
  private final Map<String, Remote> stubs = new HashMap<String, Remote>();
  private EJBModule ejb;
  private final ApplicationContextImpl appCtx;

  Server(File app) throws Exception {
    this.app = app;
    appCtx = new DeploymentManagerImpl().createDeployment(app.getName(), new AuthenticatedSubject("deployer"));
    File ejbDir = new File(app, "ejb");
    File webDir = new File(app, "web");
    ApplicationBean dd = new ApplicationDescriptor(VirtualJarFactory.createVirtualJar(app)).getApplicationDescriptor();
    if (dd != null) {
      ejbDir = webDir = null;
      for (ModuleBeanImpl m : dd.getModules()) {
        ejbDir = m.getEjb() != null ? new File(app, m.getEjb()) : ejbDir;
        webDir = m.getWeb() != null ? new File(app, m.getWeb().getWebUri()) : webDir;
      }
    }
    if (ejbDir != null && ejbDir.isDirectory()) {
      ejb = new EJBModule(ejbDir, appCtx);
      ejb.prepare();
      ejb.activate();
    }
    if (webDir != null && webDir.isDirectory()) {
      web = new WebAppModule(webDir, appCtx, ejb == null ? Server.class.getClassLoader() : ejb.getClassLoader());
      web.prepare();
      web.activate();
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1 || !new File(args[0]).isDirectory()) {
      System.err.println("usage: weblogic.Server <application folder>");
      System.exit(2);
    }
    Server server = new Server(new File(args[0]).getCanonicalFile());
    System.out.println("<Server> ready: " + server.app);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
      if (!line.trim().isEmpty()) {
        System.out.println("<Answer> " + server.serve(line.trim()));
      }
    }
  }

  String serve(String request) {
    try {
      if (Requests.before(this, request, null)) {
        return "answered by a request listener";
      }
      String[] words = request.split("\\s+");
      if (words[0].equals("GET") && words.length == 2) {
        return get(words[1]);
      }
      if (words[0].equals("RMI") && words.length >= 3 && words.length <= 4) {
        return rmi(words[1], words[2], Arrays.copyOfRange(words, 3, words.length, Object[].class));
      }
      if (words[0].equals("CALL") && (words.length == 3 || words.length == 4)) {
        return String.valueOf(call(words[1], words[2], words.length == 4 ? new Object[] {words[3]} : new Object[0]));
      }
      if (words[0].equals("LOOKUP") && words.length == 2) {
        return lookup(words[1]);
      }
      return "400 unknown request: " + request;
    } catch (Throwable t) {
      t.printStackTrace(System.out);
      return "500 " + t;
    } finally {
      Requests.after();
    }
  }

  /** An EJB's web service open at the path, else the web module. */
  private String get(String path) throws Throwable {
    String answer = WseeWebappModule.service(path);
    return answer != null ? answer : web == null ? "404 " + path : web.getContext().service(path);
  }

  /** A session bean of the EJB module, else of the web module. */
  private Object call(String bean, String method, Object[] args) throws Throwable {
    Object answer = ejb == null ? "404 " + bean : ejb.call(bean, method, args);
    return web != null && answer.equals("404 " + bean) ? web.call(bean, method, args) : answer;
  }

  /** Resolves a name in the application's naming context. */
  private String lookup(String name) throws Exception {
    try {
      return String.valueOf(appCtx.getEnvContext().lookup(name));
    } catch (NameNotFoundException e) {
      return "404 " + name;
    }
  }

  /** Calls a remote method of an object of the web module through its stub; the object is exported on first use. */
  private String rmi(String className, String method, Object[] args) throws Exception {
    ClassLoader loader = web.getClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    Remote stub = stubs.get(className);
    if (stub == null) {
      stub = ServerHelper.exportObject((Remote) loader.loadClass(className).getDeclaredConstructor().newInstance());
      stubs.put(className, stub);
    }
    for (Method m : stub.getClass().getMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        return String.valueOf(m.invoke(stub, args));
      }
    }
    return "404 " + className + "." + method;
  }
}
