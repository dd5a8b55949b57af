package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Mirrors the java: naming context stack in WeblogicUtil, so an instance injected under a context
 * can later be injected again under the same one.
 */
public class JavaURLContextFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Both methods must be declared in this class; getDeclaredMethod throws NotFoundException
   * otherwise and processing fails.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Each runs after the server's own push or pop, so both stacks change only together.
    ctClass.getDeclaredMethod("pushContext").insertAfter(WeblogicUtil.class.getName() + ".pushNamingContext($1);");
    ctClass.getDeclaredMethod("popContext").insertAfter(WeblogicUtil.class.getName() + ".popNamingContext();");
  }

}
