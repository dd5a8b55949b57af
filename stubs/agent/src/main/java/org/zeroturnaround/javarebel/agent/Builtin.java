package org.zeroturnaround.javarebel.agent;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Part of the agent stand-in: the agent's own processors. A server class that implements
 * javax.servlet.ServletContext is made a RebelServletContext, which the plug-in casts it to.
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

  static List<ClassBytecodeProcessor> processorsFor(ClassLoader loader, String className, byte[] bytes) {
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
