/*
 * Rewrites a Spring AOP advised class so that, while a redeploy is active, its addAdvisor method
 * returns early if the JEE interceptor advisor being added wraps an interceptor instance that is
 * already registered. The process method first checks that the pitchfork advisor class is visible
 * in the pool. It then imports the packages the injected source refers to and prepends the check
 * to addAdvisor. The caching policy is keyed on the same class-presence test, so output for pools
 * with and without that class is cached separately.
 */
package org.zeroturnaround.jrebel.weblogic.springframework;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Fixes any Spring AOP <code>Advised</code> class to avoid duplicate advices after redeploy.
 */
public class AdvisedSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Without the pitchfork advisor class the injected source could not compile, so the class is
    // left unchanged.
    if (!isJeeInterceptorPointcutAdvisorClassSupported(cp))
      return;

    cp.importPackage("java.util");
    cp.importPackage("com.bea.core.repackaged.springframework.aop");
    cp.importPackage("com.oracle.pitchfork.intercept");
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod ctMethod = ctClass.getDeclaredMethod("addAdvisor");
    StringBuilder body = new StringBuilder();
    body.append("{");
    // Only check JEE advisors while a redeploy is active
    body.append("  if (").append(WeblogicUtil.class.getName()).append(".isRedeployActive() && $1 instanceof JeeInterceptorPointcutAdvisor) {");
    // Skip the advisor if one with the same interceptor instance is already registered
    body.append("    Object interceptorInstance = ((JeeInterceptorPointcutAdvisor)$1).getAdvice().getJeeInterceptorInstance();");
    // The loop walks the target class's own advisors list. The comparison uses ==, so only the
    // very same interceptor object counts as a duplicate, not an equal one.
    body.append("    for (Iterator it = advisors.iterator(); it.hasNext(); ) {");
    body.append("      Advisor advisor = (Advisor)it.next();");
    body.append("      if (advisor instanceof JeeInterceptorPointcutAdvisor) {");
    body.append("        JeeInterceptorInterceptor advice = ((JeeInterceptorPointcutAdvisor)advisor).getAdvice();");
    body.append("        if (advice.getJeeInterceptorInstance() == interceptorInstance) {");
    body.append("          return;");
    body.append("        }");
    body.append("      }");
    body.append("    }");
    body.append("  }");
    body.append("}");

    // insertBefore runs the check ahead of the original body, so the early return skips the
    // original addition entirely.
    ctMethod.insertBefore(body.toString());
  }

  private static boolean isJeeInterceptorPointcutAdvisorClassSupported(ClassPool cp) {
    return JavassistUtil.hasClass(cp, "com.oracle.pitchfork.intercept.JeeInterceptorPointcutAdvisor");
  }

  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(isJeeInterceptorPointcutAdvisorClassSupported(cp));
  }

}
