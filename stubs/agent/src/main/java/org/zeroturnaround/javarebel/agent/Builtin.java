package org.zeroturnaround.javarebel.agent;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Part of the agent stand-in: the agent's own processors. A server class that implements
 * javax.servlet.ServletContext is made a RebelServletContext, which the plug-in casts it to. The
 * server's module class loader (GenericClassLoader), and a class finder over several roots
 * (MultiClassFinder) for each root, is made to take a class or resource from a classpath folder of
 * the module's rebel.xml first, where that folder holds and accepts it.
 */
class Builtin {

  private static final byte[] SERVLET_CONTEXT = "javax/servlet/ServletContext".getBytes(StandardCharsets.US_ASCII);

  private static final ClassBytecodeProcessor REBEL_SERVLET_CONTEXT = new JavassistClassBytecodeProcessor() {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      for (CtClass i : ctClass.getInterfaces()) {
        if ("javax.servlet.ServletContext".equals(i.getName())) {
          ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
          return;
        }
      }
    }
  };

  private static final ClassBytecodeProcessor WORKSPACE_FIRST = new JavassistClassBytecodeProcessor() {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      ctClass.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("getSource") && m.getClassName().equals("weblogic.utils.classloaders.ClassFinder")) {
            m.replace("{ weblogic.utils.classloaders.Source jrXml = $0.getSource(\"rebel.xml\");"
                + "  java.io.File jrDir = jrXml == null ? null : " + RebelXml.class.getName() + ".INSTANCE.folderHolding(jrXml.getURL(), $1);"
                + "  $_ = jrDir == null ? $proceed($$) : new weblogic.utils.classloaders.FileSource(jrDir.getPath(), new java.io.File(jrDir, $1)); }");
          }
        }
      });
    }
  };

  static List<ClassBytecodeProcessor> processorsFor(ClassLoader loader, String className, byte[] bytes) {
    if (className.equals("weblogic.utils.classloaders.GenericClassLoader") || className.equals("weblogic.utils.classloaders.MultiClassFinder")) {
      return Collections.singletonList(WORKSPACE_FIRST);
    }
    if (className.startsWith("java") || !contains(bytes, SERVLET_CONTEXT)) {
      return Collections.emptyList();
    }
    return Collections.singletonList(REBEL_SERVLET_CONTEXT);
  }

  private static boolean contains(byte[] bytes, byte[] part) {
    outer:
    for (int i = 0; i <= bytes.length - part.length; i++) {
      for (int j = 0; j < part.length; j++) {
        if (bytes[i + j] != part[j]) {
          continue outer;
        }
      }
      return true;
    }
    return false;
  }
}
