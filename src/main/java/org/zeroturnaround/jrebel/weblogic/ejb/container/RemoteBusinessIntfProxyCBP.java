/*
 * Rewrites deserialization of a remote business interface proxy. readObject calls
 * WeblogicUtil.ensureNoRedeploy, and nested reads run with the loaded interface class pushed as
 * parent class. When RemoteBusIntfClassAdapter resolves, the class also becomes its own
 * ClassEventListener and regenerates the generated remote interface whenever the source class
 * reloads. The __remote local carries the class from the loadClass rewrite to the nested
 * readObject and defineCodeGenClass rewrites. Weak maps keyed by that class hold its class loader
 * and generated interface name.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

public class RemoteBusinessIntfProxyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.ejb.container.ejbc.bytecodegen");

    // Calls WeblogicUtil.ensureNoRedeploy at the start of every readObject.
    ctClass.getDeclaredMethod("readObject").insertBefore(
            WeblogicUtil.class.getName() + ".ensureNoRedeploy();");

    CtMethod readObject = ctClass.getDeclaredMethod("readObject");
    readObject.addLocalVariable("__remote", cp.get(Class.class.getName()));
    // Assigns the added local at entry; it stays null if no loadClass call runs.
    readObject.insertBefore("__remote = null;");
    readObject.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // The loadClass result is saved in __remote. Nested readObject calls run with it pushed by
        // pushParentClass, and the finally pop keeps the stack balanced when deserialization
        // throws.
        if ("loadClass".equals(m.getMethodName()))
          m.replace("$_ = $proceed($$);" +
                    "__remote = $_;");
        else if ("readObject".equals(m.getMethodName()))
          m.replace("try { " +
                    " WeblogicUtil.pushParentClass(__remote);" +
                    " $_ = $proceed($$);" +
                    "} finally {" +
                    " WeblogicUtil.popParentClass();" +
                    "}");
      }
    });

    // Probes for RemoteBusIntfClassAdapter; if cp.get fails, the catch below logs it and only the
    // readObject changes above remain.
    try {
      cp.get("weblogic.ejb.container.ejbc.bytecodegen.RemoteBusIntfClassAdapter");

      // The maps and listener stay null until the first reloadable proxy is deserialized.
      ctClass.addField(CtField.make("private Map jrClassloaders = null;", ctClass));
      ctClass.addField(CtField.make("private Map jrGeneratedRemoteInterfaceName = null;", ctClass));
      ctClass.addField(CtField.make("private ClassEventListener cel = null;", ctClass));

      ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
      ctClass.addMethod(CtNewMethod.make("public int priority() {return PRIORITY_DEFAULT + 300;}", ctClass));
      // Looks up the loader and name recorded for the reloaded class, and regenerates the
      // interface bytes using a slash-separated name (e.g. "a.b.C" becomes "a/b/C"). It registers
      // the bytes as a reloadable class while holding the loader's lock, then defines them through
      // defineCodeGenClass.
      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
                                         "  GenericClassLoader cl = (GenericClassLoader)jrClassloaders.get(klass);" +
                                         "  String generatedRemoteInterfaceName = (String)jrGeneratedRemoteInterfaceName.get(klass);" +
                                         "  Logger log = LoggerFactory.getLogger(\"Weblogic-RemoteBusinessIntfProxy\");" +
                                         "  if (log.isTraceEnabled()) { " +
                                         "     log.trace(\"Regenerate RIntf '\" + generatedRemoteInterfaceName + \"' for \" + MiscUtil.identityToString(klass) + \"' on classloader \" + MiscUtil.identityToString(cl));" +
                                         "  }" +
                                         "  byte[] interfaceBytes = RemoteBusIntfClassAdapter.getRBIBytes(klass, generatedRemoteInterfaceName.replace('.', '/'));" +
                                         "  synchronized (cl) {" +
                                         "    IntegrationFactory.getInstance().defineReloadableClass(cl, generatedRemoteInterfaceName, interfaceBytes, null);" +
                                         "  }" +
                                         "  Class rintfClass = cl.defineCodeGenClass(generatedRemoteInterfaceName, interfaceBytes, null);" +
                                         "  if (log.isTraceEnabled()) { " +
                                         "     log.trace(\"RIntf done for \" + MiscUtil.identityToString(klass));" +
                                         "  }" +
                                         "}", ctClass));
      
      readObject.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Only for a reloadable __remote: under the generating loader's lock ($0), it creates
          // the maps and weak listener on first use and records loader and name ($1) for the
          // class. It defines a reloadable class from the bytes ($2), warning on null, and
          // registers the listener for __remote. The original defineCodeGenClass then always runs.
          if ("defineCodeGenClass".equals(m.getMethodName()))
            m.replace("if (ReloaderFactory.getInstance().isReloadableClass(__remote)) {" +
                      "  synchronized ($0) {" +
                      "    if (cel == null) {" +
                      "      jrClassloaders = new WeakHashMap();" +
                      "      jrGeneratedRemoteInterfaceName = new WeakHashMap();" +
                      "      cel = WeakUtil.weakCEL(this);" +
                      "    }" +
                      "    jrClassloaders.put(__remote, $0);" +
                      "    jrGeneratedRemoteInterfaceName.put(__remote, $1);" +
                      "    Class result = IntegrationFactory.getInstance().defineReloadableClass((ClassLoader)$0, (String)$1, (byte[])$2, null);" +
                      "    if (result == null) {" +
                      "      LoggerFactory.getLogger(\"Weblogic-RemoteBusinessIntfProxy\").warn(\"Could not define reloadable class from gen source'\" + $1 + \"'\");" +
                      "    }" +
                      "  }" +
                      "  ReloaderFactory.getInstance().addClassReloadListener(__remote, cel);" +
                      "}" +
                      "$_ = $proceed($$);");
        }
      });
    } catch (Exception e) {
      LoggerFactory.getLogger("Weblogic-RemoteBusinessIntfProxy").info("Can't make ClassEventListener: {}", e.getMessage());
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key includes RemoteBusIntfClassAdapter because the rewrite differs depending on
    // whether that class resolves.
    return CachingPolicy.keyOnClasses(cp, new String[]{"weblogic.ejb.container.ejbc.bytecodegen.RemoteBusIntfClassAdapter"});
  }
}
