package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Hands each POJO environment bean what the flow processes its annotated classes with, so the
 * bean can process them again after a reload (see PojoEnvironmentBeanImplCBP).
 */
public class PojoAnnotationProcessingFlowCBP extends JavassistClassBytecodeProcessor {

  /**
   * The hand-over runs only for beans that are JrPojoEnvironmentBeanImpl; other beans are
   * processed with no change.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The module registry and class-info finder the flow obtained last, for the next bean.
    ctClass.addField(CtField.make("private Object jrRegistry;", ctClass));
    ctClass.addField(CtField.make("private Object jrFinder;", ctClass));

    // Every method of the flow is edited. In processJ2eeAnnotations $1 is the annotated class and
    // $2 the bean. The finder and loader are handed over on every call, even a null finder, unlike
    // the registry.
    ctClass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Captures the latest registry and finder wherever the flow obtains them, so the next bean
        // gets those values.
        if ("getRegistry".equals(m.getMethodName())) {
          // $_ keeps the call's result unchanged for the caller.
          m.replace("$_ = $proceed($$); jrRegistry = $_;");
        } else if ("getClassInfoFinder".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$); jrFinder = $_;");
        } else if ("processJ2eeAnnotations".equals(m.getMethodName())) {
          // A registry is handed on once, as each hand-over registers the bean for reload events.
          m.replace("if ($2 instanceof JrPojoEnvironmentBeanImpl) {" +
              "  JrPojoEnvironmentBeanImpl jrBean = (JrPojoEnvironmentBeanImpl) $2;" +
              "  if (jrRegistry != null) {" +
              "    jrBean.jrSetModuleRegistry(jrRegistry);" +
              "    jrRegistry = null;" +
              "  }" +
              "  jrBean.jrSetPojoAnnotationProcessor($0);" +
              "  jrBean.jrSetClassInfoFinder(jrFinder);" +
              "  jrBean.jrSetClassLoader($1.getClassLoader());" +
              "  jrBean.jrAddClass($1);" +
              "}" +
              "$_ = $proceed($$);");
        }
      }
    });
  }
}
