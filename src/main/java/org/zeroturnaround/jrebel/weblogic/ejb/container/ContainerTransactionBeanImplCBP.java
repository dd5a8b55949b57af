/*
 * Gives each WebLogic container-transaction bean a final flag, set when the object is constructed,
 * that records whether the annotation-scanning monitor was active. jrIsScanned exposes that flag
 * through JrContainerTransactionBean.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ContainerTransactionBeanImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addField(CtField.make("private final boolean jrIsScanned;", ctClass));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor c : constructors) {
      // Only constructors that call super set the flag, so a constructor that delegates with
      // this(...) does not assign the final field a second time.
      if (c.callsSuper()) {
        c.insertAfter("jrIsScanned = MonitorUtil.isActive(\"" + JrContainerTransactionBean.MONITOR_CAN_SCAN_ANNOTATIONS + "\");");      
      }
    }
    ctClass.addInterface(cp.get(JrContainerTransactionBean.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsScanned() {" +
      "  return jrIsScanned;" +
      "}", ctClass));
  }
}
