package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Stand-in SDK: a processor written with javassist. Each run gets a new ClassPool over the loading
 * class loader (and the system class loader), with the class being loaded made from its bytes and
 * the implicit imports of its registration imported.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getInstance();

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /** What the agent logs at trace level after the processor ran. */
  protected String describe(ClassPool cp, ClassLoader cl) {
    return "no caching policy";
  }

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    return process(cl, className, bytecode, new String[0]);
  }

  /** Runs the processor; an exception it throws is passed on to the agent, unchecked. */
  public byte[] process(ClassLoader cl, String className, byte[] bytecode, String[] implicitImports) {
    ClassPool cp = new ClassPool(null);
    ClassLoader system = ClassLoader.getSystemClassLoader();
    if (cl != null && cl != system) {
      cp.appendClassPath(new LoaderClassPath(cl));
    }
    cp.appendClassPath(new LoaderClassPath(system));
    for (String name : implicitImports) {
      cp.importPackage(name);
    }
    try {
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      if (log.isTraceEnabled()) {
        log.trace(getClass().getName() + " ran on " + className + "; " + describe(cp, cl));
      }
      return ctClass.toBytecode();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
