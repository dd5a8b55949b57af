/*
 * Rewrites the naming node class so it implements ClassEventListener and empties its cache field
 * when classes are reloaded. The rewrite adds three fields: a listener wrapper from WeakUtil, a
 * throttler and a registered flag. In methods that read cache and then call put, the put is
 * wrapped so lazyCel runs after it. lazyCel registers the wrapper with the reloader only while the
 * flag is unset. On a reload event the cache is cleared, the wrapper is removed and the flag is
 * reset, so the next put registers it again.
 */
package org.zeroturnaround.jrebel.weblogic.internal;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Makes the naming node a class event listener that clears its cache on class reload.
 * <p>
 * The listener is registered lazily when something is put into the cache.
 */
public class ApplicationNamingNodeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(WeblogicUtil.class.getName());
    
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    // The reloader is given this wrapper, not the node itself. The same field value is passed to
    // both add and remove, so the removal matches the earlier registration.
    ctClass.addField(CtField.make("private final ClassEventListener cel = WeakUtil.weakCEL(this);", ctClass));
    ctClass.addField(CtField.make("private final ReRunThrottler throttler = new ReRunThrottler();", ctClass));
    ctClass.addField(CtField.make("private volatile boolean registered = false;", ctClass));
    
    ctClass.addMethod(CtNewMethod.make("public int priority() {return PRIORITY_DEFAULT + 10000;}",
        ctClass));
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {  "
        + "if (ClassEventListener.EVENT_RELOADED != eventType || throttler.shouldThrottle()) return;"
        + "  cache.clear();"
        + "  ReloaderFactory.getInstance().removeClassReloadListener(cel);"
        + "  registered = false;"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("private void lazyCel() {"
        + "  if (!registered) {"
        + "    registered = true;"
        + "    ReloaderFactory.getInstance().addClassReloadListener(cel);"
        + "  }"
        + "}", ctClass));
    
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      m.instrument(new ExprEditor() {
        // Set once per method at the first read of a field named cache and never reset, so every
        // later put call in that method is wrapped, whatever its receiver.
        boolean cacheUsed = false;
        public void edit(final FieldAccess f) throws CannotCompileException {
          if (f.isReader() && f.getFieldName().equals("cache")) {
            cacheUsed = true;
          }
        }

        public void edit(final MethodCall m) throws CannotCompileException {
          if (cacheUsed && "put".equals(m.getMethodName())) {
            m.replace("{  $_ = $proceed($$);  lazyCel();}");
          }
        }
      });
    }
  }
}
