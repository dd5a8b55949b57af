/*
 * Wraps the bean creation method of the processed class so that a NoClassDefFoundError raised
 * while creating a bean is logged with the bean class before being rethrown. The original body is
 * kept as a copy named with a "__" prefix, and the original method becomes a delegating wrapper.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BaseEntityManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The logger field is added before the method lookup, so a class without createNewBeanInstance
    // still gets it.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-BaseEntityManager\");", ctClass));

    CtMethod m;
    try {
      m = ctClass.getDeclaredMethod("createNewBeanInstance");
    } catch (NotFoundException e) {
      return;
    }
    // Copying before setBody keeps the original logic reachable; replacing the body first would
    // lose it.
    CtMethod copyMethod = CtNewMethod.copy(m, "__" + m.getName(), ctClass, null);
    ctClass.addMethod(copyMethod);

    // $$ forwards all original arguments unchanged, and beanClass must be a field the processed
    // class can reach.
    m.setBody("{" +
              "  try {" +
              "    return __createNewBeanInstance($$);" +
              "  } catch (NoClassDefFoundError e) {" +
              "    jrLogger.error(\"Create failed on: \" + MiscUtil.identityToString(beanClass), e);" +
              "    throw e;" +
              "  }" +
              "}");
  }
}
