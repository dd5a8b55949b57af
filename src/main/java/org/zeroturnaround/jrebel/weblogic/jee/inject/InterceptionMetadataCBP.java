/*
 * Lets interception metadata rebuild the interceptors of proxies it has already produced. Each
 * non-null result of getProxyFactory is recorded in jrProxyFactories. jrClearInterceptors empties
 * interceptorMetadataList. jrRepopulateInterceptors strips advisors from each recorded factory and
 * re-adds JEE interceptors for the proxy's current target. EjbComponentContributorCBP's jrLateWire
 * calls these as clear, buildInterceptionMetadata, then repopulate. Nothing changes when
 * getProxyFactory is absent.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InterceptionMetadataCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Without getProxyFactory there is no point to record factories, so the class is left as is.
    if (!isGetProxyFactoryMethodSupported(cp)) return;
    cp.importPackage("java.util");
    cp.importPackage("com.bea.core.repackaged.springframework.aop");
    cp.importPackage("com.bea.core.repackaged.springframework.aop.framework");
    cp.importPackage("com.oracle.pitchfork.intercept");
    cp.importPackage("com.oracle.pitchfork.inject");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(JrInterceptionMetadata.class.getName()));
    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-InterceptorMetadata\");", ctClass));
    // Built by WeakUtil.createWeakIdentityHashSet and wrapped by Collections.synchronizedSet, so
    // each add and the toArray snapshot are synchronized.
    ctClass.addField(CtField.make("private final Set jrProxyFactories = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());",
        ctClass));
    // Records each factory the method returns; null results are ignored.
    ctClass.getDeclaredMethod("getProxyFactory").insertAfter("{" +
        "  if ($_ != null) {" +
        "    jrProxyFactories.add($_);" +
        "  }" +
        "}");
    // Iterates over a toArray snapshot, so concurrent adds do not disturb the loop. If another
    // visited metadata also tracks the factory, advisor removal is skipped; otherwise every
    // advisor goes by repeatedly removing index 0, e.g. three advisors take three removeAdvisor(0)
    // calls. The target is read before removal, and interceptors are then added with a fresh empty
    // map.
    ctClass.addMethod(CtNewMethod.make("public void jrRepopulateInterceptors(Set visitedMetadata) throws Exception {" +
        "  Object[] pfs = jrProxyFactories.toArray();" +
        "  for (int i = 0; i < pfs.length; i++) {" +
        "    ProxyFactory proxyFactory = (ProxyFactory)pfs[i];" +
        "    TargetSource targetSource = proxyFactory.getTargetSource();" +
        "    boolean proxyFactoryCleaned = false;" +
        "    for (Iterator it = visitedMetadata.iterator(); it.hasNext(); ) {" +
        "      InterceptionMetadata otherMeta = (InterceptionMetadata)it.next();" +
        "      if (otherMeta != this && otherMeta.jrProxyFactories.contains(proxyFactory)) {" +
        "        proxyFactoryCleaned = true;" +
        "        break;" +
        "      }" +
        "    }" +
        "    if (!proxyFactoryCleaned) {" +
        "      Advisor[] advisors = proxyFactory.getAdvisors();" +
        "      for (int j = 0; j < advisors.length; j++) {" +
        "        proxyFactory.removeAdvisor(0);" +
        "      }" +
        "    }" +
        "    addJeeInterceptors(proxyFactory, targetSource.getTarget(), (Map)new HashMap());" +
        "  }" +
        "}", ctClass));
    // Empties the list so the following rebuild starts from no interceptors.
    ctClass.addMethod(CtNewMethod.make("public void jrClearInterceptors() {" +
        "  interceptorMetadataList.clear();" +
        "}", ctClass));
  }

  private static boolean isGetProxyFactoryMethodSupported(ClassPool cp) {
    return JavassistUtil.hasDeclaredMethod(cp, "com.oracle.pitchfork.intercept.InterceptionMetadata", "getProxyFactory");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached output is keyed on the same check that decides whether process changes anything.
    return CachingPolicy.keyOnFlags(isGetProxyFactoryMethodSupported(cp));
  }
}
