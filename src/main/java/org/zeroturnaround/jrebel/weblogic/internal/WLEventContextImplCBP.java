/*
 * Makes the event context implement JrWLEventContextImpl by forwarding both calls to its node
 * field. The calls take effect whenever that node implements JrBasicNamingNode, as nodes rewritten
 * by BasicNamingNodeCBP do.
 */
package org.zeroturnaround.jrebel.weblogic.internal;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Delegates storing and releasing of bound values to the context's naming node.
 */
public class WLEventContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(JrBasicNamingNode.class.getName());
    
    ctClass.addInterface(cp.get(JrWLEventContextImpl.class.getName()));
    
    // If node is null or was not rewritten, instanceof is false and the call does nothing.
    ctClass.addMethod(CtNewMethod.make("public void jrStoreOldBoundedValues() {"
        + "  if (node instanceof JrBasicNamingNode) {"
        + "    ((JrBasicNamingNode) node).jrStoreOldBoundedValues();"
        + "  }"
        + "}", ctClass));


    ctClass.addMethod(CtNewMethod.make("public void jrReleaseStoredValues() {"
        + "  if (node instanceof JrBasicNamingNode) {"
        + "    ((JrBasicNamingNode) node).jrReleaseStoredValues();"
        + "  }"
        + "}", ctClass));
  }
}
