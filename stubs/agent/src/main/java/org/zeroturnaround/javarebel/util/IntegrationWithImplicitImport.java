package org.zeroturnaround.javarebel.util;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Stand-in SDK: an Integration whose javassist processors get the listed class and package names
 * imported into their ClassPool, so their inserted code can name those classes without a package.
 */
public class IntegrationWithImplicitImport implements Integration {

  private final List<String> imports = new ArrayList<String>();

  public void addImplicidImports(String[] names) {
    imports.addAll(Arrays.asList(names));
  }

  /** The name the agent prints for a processor: its own, or that of the one it wraps. */
  public static String nameOf(ClassBytecodeProcessor processor) {
    if (processor instanceof WithImports) {
      return nameOf(((WithImports) processor).processor);
    }
    String name = processor.getClass().getSimpleName();
    return name.isEmpty() ? "the agent's " + processor.getClass().getName() : name;
  }

  private static class WithImports implements ClassBytecodeProcessor {
    final ClassBytecodeProcessor processor;
    final String[] imports;

    WithImports(ClassBytecodeProcessor processor, String[] imports) {
      this.processor = processor;
      this.imports = imports;
    }

    public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
      if (processor instanceof JavassistClassBytecodeProcessor) {
        return ((JavassistClassBytecodeProcessor) processor).process(cl, className, bytecode, imports);
      }
      return processor.process(cl, className, bytecode);
    }
  }

  private ClassBytecodeProcessor wrap(ClassBytecodeProcessor processor) {
    return new WithImports(processor, imports.toArray(new String[0]));
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, className, wrap(processor));
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    IntegrationFactory.getInstance().addIntegrationProcessor(cl, classNames, wrap(processor));
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    IntegrationFactory.getInstance().addIntegrationProcessor(className, wrap(processor));
  }

  public Class<?> defineReloadableClass(ClassLoader cl, String className, byte[] bytes, ProtectionDomain pd) {
    return IntegrationFactory.getInstance().defineReloadableClass(cl, className, bytes, pd);
  }

  public void disablePlugins(ClassLoader cl) {
    IntegrationFactory.getInstance().disablePlugins(cl);
  }

  public URL[] getRebelURLs(ClassLoader cl, boolean includeParents) {
    return IntegrationFactory.getInstance().getRebelURLs(cl, includeParents);
  }
}
