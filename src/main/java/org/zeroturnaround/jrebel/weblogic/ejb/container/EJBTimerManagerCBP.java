/*
 * Adds two methods to a WebLogic EJB timer manager through JrEJBTimerManager. startTimers runs
 * setup with the timer runtime MBean and then start. stopTimers cancels every timer held in
 * id2EJBTimerMap.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EJBTimerManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.ejb.container.ejbc.bytecodegen");

    ctClass.addInterface(cp.get(JrEJBTimerManager.class.getName()));

    ctClass.addMethod(CtNewMethod.make(
        " public void startTimers() {" +
        "  setup(getTimerRuntimeMBean());" +
        "  start();" +
        "}", ctClass));

    // The map's values are copied into an ArrayList first, so the loop does not iterate the live
    // map while cancel runs.
    ctClass.addMethod(CtNewMethod.make(
        "public void stopTimers() {" +
        "  List timers = new ArrayList(id2EJBTimerMap.values());" +
        "  for (Iterator it = timers.iterator(); it.hasNext();) {" +
        "    ((weblogic.ejb.container.timer.TimerImpl)it.next()).cancel();" +
        "  }" +
        "}", ctClass));
  }
}
