/*
 * Rewrites the bean-info class with Javassist so each call to setMethodDescriptors records its
 * class argument with its bean object in a weak map. The original body is kept under a new name
 * and the public method delegates to it, so onClassEvent can later run that kept body again for a
 * registered class.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;

/**
 * weblogic.ejb20.deployer.Ejb20ClientDrivenBeanInfoImpl CBP
 */
public class Ejb20ClientDrivenBeanInfoImplCBP extends BaseClientDrivenBeanInfoImplCBP {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    super.process(cp, cl, ctClass);
    // Keys are Class objects in a WeakHashMap, so an entry can vanish once its class is no longer
    // strongly reachable, and a later call for the same class replaces the stored bean.
    ctClass.addField(CtField.make(
        "private Map __beanInfos = new WeakHashMap();",
        ctClass));
    // Intercept setMethodDescriptors()
    // method directly on object
    CtMethod origMethod = ctClass.getDeclaredMethod("setMethodDescriptors");
    // The copy must be taken before setBody below because it keeps the original body; copying
    // afterwards would make the new body call itself.
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__setMethodDescriptors", ctClass, null);
    ctClass.addMethod(copyMethod);
    // Registration errors are caught and logged, so the original setup still runs with all
    // arguments.
    origMethod.setBody("{"
        + "try {"
        + "if (jrLogger.isEnabled())"
        + "jrLogger.log(\"Registering EJB class '\" + $2.getName() + \"' (\" + $1 + \")\");"
        + "__beanInfos.put($2, $1);"
        + "} catch (Throwable t) {"
        + "jrLogger.errorEcho(t);"
        + "}"
        + "__setMethodDescriptors($$);"
        + "}");
    // Class change listener methods: reinitialize registered beans on reload
    ctClass.addMethod(CtNewMethod.make(
          "public int priority() {return 0;}",
          ctClass));
    // Classes with no registered bean go to __updateInterface; a failure while redoing setup is
    // logged, not thrown.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {"
            + "Object object = __beanInfos.get(klass);"
            + "if (object != null) {"
                + "if (jrLogger.isEnabled())"
                    + "jrLogger.log(\"Reinitializing EJB class '\" + klass.getName() + \"'\");"
                + "try {"
                    + "weblogic.ejb20.interfaces.BaseEJBHomeIntf bean = (weblogic.ejb20.interfaces.BaseEJBHomeIntf) object;"
                    + "__setMethodDescriptors(bean, klass);"
                + "} catch (Throwable t) {"
                    + "jrLogger.echoPrefix(\"Could not reinitialize EJB class '\" + klass.getName() + \"':\");"
                    + "jrLogger.errorEcho(t);"
                + "}"
            + "} else __updateInterface(klass);"
        + "}",
        ctClass));
  }
  
}
