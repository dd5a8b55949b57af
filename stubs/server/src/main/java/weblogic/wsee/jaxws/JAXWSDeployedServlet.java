package weblogic.wsee.jaxws;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.wsee.deploy.DeployInfo;
import weblogic.wsee.deploy.WSEEWebModule;
import weblogic.wsee.jaxws.injection.WSEEWebComponentContributor;

/**
 * Part of the server stand-in: the server's JAX-WS servlet, which serves a servlet of a web module
 * whose class is a @WebService. On init it finds the port published for its servlet and makes the
 * service's instance, injected by a contributor of its own; a GET with ?<operation>=<arg> calls the
 * method of the operation (as the port names it now) and writes what it returns.
 */
public class JAXWSDeployedServlet extends HttpServlet {

  private DeployInfo info;
  private Object endpoint;

  public void init() throws ServletException {
    info = (DeployInfo) getServletContext().getAttribute(WSEEWebModule.attributeName(getServletName()));
    if (info == null) {
      throw new UnavailableException("no web service is published for " + getServletName());
    }
    try {
      endpoint = createEndpoint();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  private Object createEndpoint() throws Exception {
    WSEEWebModule module = (WSEEWebModule) info.getModule();
    Class<?> jws = module.getClassLoader().loadClass(info.getPortComp().getServiceImplBean().getImplementationClass());
    WSEEWebComponentContributor contributor = new WSEEWebComponentContributor(jws, module.getWebAppBean());
    return contributor.newInstance(module.getEnvironment());
  }

  /**
   * This stub calls an operation from a GET query and prints its result, unlike a JAX-WS endpoint,
   * which takes SOAP messages by POST.
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String[] operationAndArg = req.getQueryString() == null ? new String[] {""} : req.getQueryString().split("=", 2);
    String name = info.getPortComp().getOperations().get(operationAndArg[0]);
    for (Method m : endpoint.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == operationAndArg.length - 1) {
        try {
          resp.getWriter().print(m.invoke(endpoint, (Object[]) Arrays.copyOfRange(operationAndArg, 1, operationAndArg.length)));
        } catch (IllegalAccessException | InvocationTargetException e) {
          throw new ServletException(e);
        }
        return;
      }
    }
    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
  }
}
