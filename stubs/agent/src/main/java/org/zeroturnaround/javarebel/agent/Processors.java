/*
 * Keeps processors by exact class name, each with an optional loader, and as the
 * ClassFileTransformer sees each class load it first records the class file for Reloads (on a
 * first load, not a redefinition). It then skips loaders given to disablePlugins, runs the Builtin
 * processors, then the registered ones whose loader is the defining loader or one of its parents,
 * each on the previous output. A failing or no-op processor leaves the bytes as they were, and
 * null is returned when nothing changed. defineReloadableClass redefines an already loaded class,
 * or defines a new one by reflection and marks it generated.
 */
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;

/**
 * Part of the agent stand-in: the registered processors, and the transformer that runs them on
 * their classes as those load. It prints one line for each class a processor patched and the
 * exception of a processor that failed (its class then loads unpatched).
 */
public class Processors implements Integration, ClassFileTransformer {

  public static final Processors INSTANCE = new Processors();

  private static final ConsoleLogger log = ConsoleLogger.AGENT;

  private static class Registration {
    final ClassLoader loader;
    final ClassBytecodeProcessor processor;

    Registration(ClassLoader loader, ClassBytecodeProcessor processor) {
      this.loader = loader;
      this.processor = processor;
    }
  }

  private final Map<String, List<Registration>> registrations = new ConcurrentHashMap<String, List<Registration>>();
  private final Set<ClassLoader> disabled = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>()));

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    registrations.computeIfAbsent(className, k -> new CopyOnWriteArrayList<Registration>()).add(new Registration(cl, processor));
    log.log("registered " + IntegrationWithImplicitImport.nameOf(processor) + " for " + className);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(null, className, processor);
  }

  public void disablePlugins(ClassLoader cl) {
    if (cl != null) {
      disabled.add(cl);
    }
  }

  public URL[] getRebelURLs(ClassLoader cl, boolean includeParents) {
    List<URL> urls = new ArrayList<URL>();
    for (ClassLoader l = cl; l != null; l = includeParents ? l.getParent() : null) {
      for (RebelXml.Source source : RebelXml.INSTANCE.sourcesOf(l)) {
        urls.add(RebelXml.toUrl(source.getDir()));
      }
    }
    return urls.isEmpty() ? null : urls.toArray(new URL[0]);
  }

  public Class<?> defineReloadableClass(ClassLoader cl, String className, byte[] bytes, ProtectionDomain pd) {
    try {
      Method find = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
      find.setAccessible(true);
      Class<?> loaded = (Class<?>) find.invoke(cl, className);
      if (loaded != null) {
        Reloads.INSTANCE.redefine(loaded, bytes);
        return loaded;
      }
      Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class,
          ProtectionDomain.class);
      define.setAccessible(true);
      Class<?> result = (Class<?>) define.invoke(cl, className, bytes, 0, bytes.length, pd);
      Reloads.INSTANCE.generated(result);
      return result;
    } catch (Exception e) {
      log.error("Could not define " + className, e);
      return null;
    }
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (internalName == null) {
      return null;
    }
    String className = internalName.replace('/', '.');
    if (redefined == null && loader != null) {
      Reloads.INSTANCE.loaded(loader, className, classFile(pd, internalName));
    }
    if (loader != null && disabled.contains(loader)) {
      return null;
    }
    byte[] result = bytes;
    for (ClassBytecodeProcessor processor : Builtin.processorsFor(loader, className, bytes)) {
      result = run(processor, loader, className, result);
    }
    List<Registration> list = registrations.get(className);
    if (list != null) {
      for (Registration r : list) {
        if (r.loader == null || isSelfOrChild(r.loader, loader)) {
          result = run(r.processor, loader, className, result);
        }
      }
    }
    return result == bytes ? null : result;
  }

  private static byte[] run(ClassBytecodeProcessor processor, ClassLoader loader, String className, byte[] bytes) {
    String name = IntegrationWithImplicitImport.nameOf(processor);
    try {
      byte[] patched = processor.process(loader, className, bytes);
      if (patched == null || Arrays.equals(patched, bytes)) {
        return bytes;
      }
      log.log("patched " + className + " with " + name);
      return patched;
    } catch (Throwable t) {
      log.error(name + " failed on " + className + ": " + t, t);
      return bytes;
    }
  }

  private static boolean isSelfOrChild(ClassLoader registered, ClassLoader loader) {
    for (ClassLoader l = loader; l != null; l = l.getParent()) {
      if (l == registered) {
        return true;
      }
    }
    return false;
  }

  /** The class file of a class loaded from a folder, or null. */
  private static File classFile(ProtectionDomain pd, String internalName) {
    if (pd == null || pd.getCodeSource() == null || pd.getCodeSource().getLocation() == null) {
      return null;
    }
    URL location = pd.getCodeSource().getLocation();
    if (!"file".equals(location.getProtocol()) || !location.getPath().endsWith("/")) {
      return null;
    }
    try {
      File f = new File(new File(location.toURI()), internalName + ".class");
      return f.isFile() ? f : null;
    } catch (Exception e) {
      return null;
    }
  }
}
