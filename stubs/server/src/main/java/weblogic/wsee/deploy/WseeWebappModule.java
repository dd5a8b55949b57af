package weblogic.wsee.deploy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weblogic.ejb.container.deployer.EJBDeployer;

/**
 * Part of the server stand-in: the web application that serves the web service of an EJB at its
 * path; activate deploys it, start opens it. A GET of <path>?<operation>=<arg> calls the business
 * method of the operation (as its port names it now) on the EJB, through its deployer.
 */
public class WseeWebappModule {

  private static final Map<String, WseeWebappModule> DEPLOYED = new ConcurrentHashMap<String, WseeWebappModule>();

  private final String contextPath;
  private final DeployInfo info;
  private final EJBDeployer deployer;
  private boolean started;

  public WseeWebappModule(String contextPath, DeployInfo info, EJBDeployer deployer) {
    this.contextPath = contextPath;
    this.info = info;
    this.deployer = deployer;
  }

  public void activate() {
    DEPLOYED.put(contextPath, this);
  }

  public void start() {
    started = true;
  }

  /** The answer of the EJB web service open at the request's path, or null where there is none. */
  public static String service(String request) throws Throwable {
    String[] pathAndQuery = request.split("\\?", 2);
    WseeWebappModule module = DEPLOYED.get(pathAndQuery[0]);
    if (module == null || !module.started) {
      return null;
    }
    String[] operationAndArg = pathAndQuery.length == 2 ? pathAndQuery[1].split("=", 2) : new String[] {""};
    String method = module.info.getPortComp().getOperations().get(operationAndArg[0]);
    if (method == null) {
      return "404 " + request;
    }
    String ejbName = module.info.getPortComp().getServiceImplBean().getEjbLink();
    return String.valueOf(module.deployer.call(ejbName, method, operationAndArg.length == 2 ? new Object[] {operationAndArg[1]} : new Object[0]));
  }
}
