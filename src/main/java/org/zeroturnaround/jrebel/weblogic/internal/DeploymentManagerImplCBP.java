/*
 * Wraps createDeployment so that a DeploymentException on the first attempt is logged, followed by
 * a pause and one more attempt. A second failure, or any other exception, propagates to the
 * caller. The original body moves into a copy whose name has a double underscore prefix, and the
 * new body calls that copy with the same arguments.
 */
package org.zeroturnaround.jrebel.weblogic.internal;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DeploymentManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("weblogic.management");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    CtMethod origMethod = ctClass.getDeclaredMethod("createDeployment");
    // The copy is made before setBody so it keeps the original body, and it is added to the class
    // so the new body's calls to it compile.
    ctClass.addMethod(CtNewMethod.copy(origMethod, "__" + origMethod.getName(), ctClass, null));

    // On a failed deployment, wait 5 seconds and try once more
    origMethod.setBody("{"
        + "  try {    "
        + "    return __" + origMethod.getName() + "($$);"
        + "  } catch (DeploymentException t) {"
        + "    Logger log = LoggerFactory.getInstance().productPrefix(\"Weblogic-Deploy-Hack\");"
        + "    log.warn(\"Deploy failed on \" + $2 + \" with \" + t + \" retry in 5000ms\", t);"
        + "    try {"
        + "      Thread.sleep(5000l);"
        + "    } catch (Throwable t) {"
        + "    }    "
        + "    return __" + origMethod.getName() + "($$);"
        + "  }"
        + "}");
  }
}
