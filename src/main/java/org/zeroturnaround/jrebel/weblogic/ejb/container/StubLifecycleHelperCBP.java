/*
 * Rewrites the loaded class with Javassist so each instance listens for reloads of its class
 * hierarchy. A static logger is added and the class is made a ClassEventListener. Constructors
 * register the instance, and the added onClassEvent logs the change and reinitializes the servlet
 * context when it is a JrWebAppServletContext.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StubLifecycleHelperCBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    // These imports let short names such as Logger, ReloaderFactory and WeakUtil in the injected
    // source strings resolve.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.servlet.internal");
    

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-StubLifecycleHelper\");", ctClass));
    




    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    



    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Constructors that delegate to this() are skipped, so a chained construction registers
      // once. The inserted code runs at the end of the body, where $0 is this.
      if (constructors[i].callsSuper())
      {
        constructors[i].insertAfter("ReloaderFactory.getInstance().addHierarchyReloadListener(clazz, WeakUtil.weakCEL($0));");
      }
    }
    

    ctClass.addMethod(
      CtNewMethod.make("public int priority() {return PRIORITY_DEFAULT + 200;}", ctClass));
    




    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" + 
      "jrLogger.info(\"Servlet class changed: {} ({})\", clazz, klass);" + 
      "if (stub.getServletContext() instanceof " + JrWebAppServletContext.class.getName() + ") {" + 
      "  ((" + JrWebAppServletContext.class.getName() + ") stub.getServletContext()).jrReinitializeSC();" + 
      "}" + 
      "}", ctClass));
  }
}
