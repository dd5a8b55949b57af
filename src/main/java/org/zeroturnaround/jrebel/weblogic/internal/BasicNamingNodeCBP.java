/*
 * Adds to the naming node a second map reference, jrMap, which reads of map are redirected to
 * while no redeploy is active. Normally jrMap is the same object as map. jrStoreOldBoundedValues
 * replaces it with a snapshot copy and recurses into child nodes, so lookups keep seeing the old
 * bindings while the live map changes. jrReleaseStoredValues walks the snapshot's children and
 * then points jrMap back at map. Debug calls are made to always run and also to log through the
 * JRebel logger.
 */
package org.zeroturnaround.jrebel.weblogic.internal;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Keeps a stored copy of the bound values of the naming node in jrMap, which is read instead of
 * map while no redeploy is active.
 * <p>
 * Debug calls are also written to the JRebel log.
 */
public class BasicNamingNodeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(JrBasicNamingNode.class.getName());
    cp.importPackage(WeblogicUtil.class.getName());
    cp.importPackage("java.util.concurrent.ConcurrentHashMap");
    cp.importPackage("java.util");
    
    ctClass.addField(CtField.make("ConcurrentHashMap jrMap;", ctClass));
    
    // Only constructors that call super set jrMap. One that delegates to this(...) gets the field
    // from the constructor it calls.
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      if (constructor.callsSuper()) {
        constructor.insertAfter("jrMap = map;");
      }
    }
    
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      m.instrument(new ExprEditor() {
        public void edit(final MethodCall m) throws CannotCompileException {
          // Forcing isDebugEnabled to true makes every guarded debug block run, so its message
          // reaches the JRebel log. The original debug call still runs only when its target
          // reports that debug is enabled.
          if ("isDebugEnabled".equals(m.getMethodName())) {
            m.replace("{  $_ = true;}");
          } else if ("debug".equals(m.getMethodName())) {
            m.replace("{  LoggerFactory.getInstance().productPrefix(\"Weblogic-Naming\").log(MiscUtil.identityToString(this) + \" \" + $1);"
                + "  if ($0.isDebugEnabled()) "
                + "    $_ = $proceed($$);"
                + "}");
          }
        }
        public void edit(final FieldAccess f) throws CannotCompileException {
          // Only reads are redirected, and writes still go to map. During a redeploy the live map
          // is read directly.
          if ("map".equals(f.getFieldName()) && f.isReader()) {
            f.replace("{  if (!WeblogicUtil.isRedeployActive()) {"
                + "    $_ = $0.jrMap;"
                + "  }  else {"
                + "    $_ = $proceed($$);"
                + "  }"
                + "}");
          }
        }
      });
    }

    ctClass.addInterface(cp.get(JrBasicNamingNode.class.getName()));
    
    // These methods are added after the instrument loop, so their reads of map are not redirected
    // and reach the live map. ConcurrentHashMap rejects null keys and values, so the copy fails if
    // map holds any.
    ctClass.addMethod(CtNewMethod.make("public void jrStoreOldBoundedValues() {"
        + "  synchronized(this.map) {"
        + "    jrMap = new ConcurrentHashMap(map);"
        + "    for(Iterator it = jrMap.values().iterator(); it.hasNext(); ) {"
        + "      Object namingNode = it.next();"
        + "      if (namingNode instanceof JrBasicNamingNode) {"
        + "        ((JrBasicNamingNode) namingNode).jrStoreOldBoundedValues();"
        + "      } "
        + "    }"
        + "  }"
        + "}", ctClass));


    ctClass.addMethod(CtNewMethod.make("public void jrReleaseStoredValues() {"
        + "  for(Iterator it = jrMap.values().iterator(); it.hasNext(); ) {"
        + "    Object namingNode = it.next();"
        + "    if (namingNode instanceof JrBasicNamingNode) {"
        + "      ((JrBasicNamingNode) namingNode).jrReleaseStoredValues();"
        + "    }"
        + "  }"
        + "  jrMap = map;"
        + "}", ctClass));
  }
}
