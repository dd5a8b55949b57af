/*
 * Reloads WebLogic EJB and web modules on incoming requests. A request listener registered when
 * the class loads runs reload unless its throttler holds it back, and clears the bytecode cache
 * after each request. Modules add and remove themselves in weakly held sets, guarded by the
 * singleton's monitor. reload works on copies of those sets and runs in phases. First it
 * reinitializes each activated EJB module and its deployment info, and reinitializes the deployer
 * of any that changed. Then it reactivates their environments, reinitializes every web module, and
 * reinitializes and rewires the dirty component classes. Redeploy mode and the thread's context
 * class loader are restored when it ends.
 */
package org.zeroturnaround.jrebel.weblogic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.weblogic.ejb.container.JrWebAppModule;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrDeploymentInfo;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEJBModule;

public class WeblogicReloader {

  private static final Logger jrLogger = LoggerFactory.getLogger("WebLogic");

  private final static WeblogicReloader INSTANCE = new WeblogicReloader();
  /**
   * Weak sets, so a module that is no longer reachable elsewhere drops out without a removeModule
   * call.
   */
  private final Set<JrEJBModule> ejbModules = WeakUtil.createWeakHashSet();
  private final Set<JrWebAppModule> webModules = WeakUtil.createWeakHashSet();

  /**
   * Counter whose increment statement testHackReinitializeCounterIncrement returns in test mode.
   */
  public static volatile int jrReinitializeTrueCounter = 0;

  private final static RequestListenerAdapter rl = new RequestListenerAdapter(1) {

    private final ReRunThrottler throttler = new ReRunThrottler();

    public boolean rawRequest(Object context, Object request, Object response) {

      if (throttler.shouldThrottle()) {
        return false;
      }

      StopWatch sw = jrLogger.createStopWatch("WeblogicReloader#reload");
      try {
        INSTANCE.reload();
      } finally {
        sw.stop();
      }
      return false;

    }

    public void requestFinally() {
      // Runs after every request, whether or not a reload ran. If another thread is still inside
      // startUsing, the clear waits for it.
      ClassBytecodeCache.getInstance().clear();
    }

  };

  static {
    RequestIntegrationFactory.getInstance().addRequestListener(rl);
  }

  public static void registerModule(Object module) {

    // A null module is logged with a stack trace. A module that is neither an EJB nor a web module
    // is ignored.
    if (module == null) {
      jrLogger.error("Module should not be null here", new Throwable());
      return;
    }

    synchronized (INSTANCE) {
      if (module instanceof JrEJBModule) {
        INSTANCE.ejbModules.add((JrEJBModule) module);
      } else if (module instanceof JrWebAppModule) {
        INSTANCE.webModules.add((JrWebAppModule) module);
      }
    }

  }

  public static void removeModule(Object module) {
    synchronized (INSTANCE) {
      // Removes from both sets; removing from a set that lacks the module does nothing.
      INSTANCE.ejbModules.remove(module);
      INSTANCE.webModules.remove(module);
    }
  }

  void reload() {

    // With no modules registered, returns before entering redeploy mode or logging.
    if (ejbModules.size() == 0 && webModules.size() == 0) {
      return;
    }

    jrLogger.info("Weblogic mega reload check: enter");

    ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
    try {
      WeblogicUtil.enterRedeploy();

      Set<JrEJBModule> ejbModules;
      Set<JrWebAppModule> webModules;

      // Copies are taken under the lock, so registrations during a reload do not disturb the loops
      // below. Modules added after the copy wait for the next reload.
      synchronized (this) {
        ejbModules = new HashSet<JrEJBModule>(this.ejbModules);
        webModules = new HashSet<JrWebAppModule>(this.webModules);
      }

      List<JrEJBModule> activateEnvironment = new ArrayList<JrEJBModule>();
      for (JrEJBModule module : ejbModules) {
        // A module whose deployer is null, not activated, or lacking deployment info is skipped in
        // every later phase too.
        if (module.getJrDeployer() != null && module.getJrDeployer().isJrActivated() && module.getJrDeployer().getJrDeploymentInfo() != null) {
          Thread.currentThread().setContextClassLoader(module.getJrDeployer().getJrDeploymentInfo().getJrClassLoader());

          boolean changed = reinitialize(module);
          // The deployment-info call comes before || so it always runs. Written as changed || ...,
          // it would be skipped whenever the module had changed.
          changed = reinitialize(module.getJrDeployer().getJrDeploymentInfo()) || changed;

          if (changed) {
            activateEnvironment.add(module);

            jrLogger.info("Reinitialize deployment: " + module);

            module.getJrDeployer().jrReinitializeDeployer();

            jrLogger.info("Reinitialize deployment done for: " + module);
          }

        }
      }

      jrLogger.info("Weblogic mega reload check: found " + activateEnvironment.size() + " changed modules");

      // Environments are reactivated only after every changed deployer has been reinitialized.
      for (JrEJBModule module : activateEnvironment) {
        Thread.currentThread().setContextClassLoader(module.getJrDeployer().getJrDeploymentInfo().getJrClassLoader());

        jrLogger.info("ActivateEnvironment deployment: " + module);
        module.getJrDeployer().jrReActivateEnvironment();

        jrLogger.info("ActivateEnvironment deployment done for: " + module);

      }

      // Web modules are reinitialized on every reload, whether or not any EJB module changed.
      for (JrWebAppModule module : webModules) {
        reinitialize(module);
      }

      for (JrEJBModule module : activateEnvironment) {
        Thread.currentThread().setContextClassLoader(module.getJrDeployer().getJrDeploymentInfo().getJrClassLoader());
        if (module.getJrDeployer().getJrEjbComponentCreator() != null) {
          // Drains the dirty-class list from its head until it is empty; the interceptors of each
          // metadata are rebuilt at most once in the pass.
          Set<Object> visitedMetadata = new HashSet<Object>();
          while (module.getJrDeployer().getDirtyClasses().size() > 0) {
            Class<?> c = (Class<?>) module.getJrDeployer().getDirtyClasses().remove(0);
            jrLogger.info("Reinitializing EJB component(s) of {}", c);
            // Each class is initialized first and then late-wired. visitedMetadata is shared
            // across the whole pass.
            module.getJrDeployer().getJrEjbComponentCreator().jrInitializeComponent(c);
            module.getJrDeployer().getJrEjbComponentCreator().jrLateWireComponent(c, visitedMetadata);
          }
        }
      }

    } finally {
      // Restored on both normal and failing exits. exitRedeploy runs even if enterRedeploy itself
      // threw.
      Thread.currentThread().setContextClassLoader(oldCl);
      WeblogicUtil.exitRedeploy();
    }
    // Logged only when the reload completes without an exception.
    jrLogger.info("Weblogic mega reload check: done");
  }

  /**
   * Each of the reinitialize overloads times one step with a stop watch. The EJB module and
   * deployment-info overloads return whether that step found changes.
   */
  private boolean reinitialize(JrEJBModule module) {
    StopWatch sw = jrLogger.createStopWatch("Weblogic#reinitializeEjbModule");
    try {
      return module.jrInitEJBModule();
    } finally {
      sw.stop();
    }
  }

  private boolean reinitialize(JrDeploymentInfo deploymentInfo) {
    StopWatch sw = jrLogger.createStopWatch("Weblogic#reinitializeDeploymentInfo");
    try {
      return deploymentInfo.jrReinitializeInfo();
    } finally {
      sw.stop();
    }
  }

  private void reinitialize(JrWebAppModule module) {
    StopWatch sw = jrLogger.createStopWatch("Weblogic#reinitializeWebModule");
    try {
      module.jrInitWebModule();
    } finally {
      sw.stop();
    }

  }

  /**
   * Returns a lone newline. In test mode it also returns an increment statement for
   * jrReinitializeTrueCounter, using the class's full name, such as "\n
   * org.zeroturnaround.jrebel.weblogic.WeblogicReloader.jrReinitializeTrueCounter++;\n".
   */
  public static String testHackReinitializeCounterIncrement() {
    String r = "\n";
    if (WeblogicPlugin.TEST_MODE) {
      r += ("  " + WeblogicReloader.class.getName() + ".jrReinitializeTrueCounter++;\n");
    }
    return r;
  }

}
