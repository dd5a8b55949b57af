package org.zeroturnaround.javarebel.agent;

import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;

/**
 * Part of the agent stand-in: the java agent. At start it installs the transformer, then activates
 * each plug-in that a jar on the class path names in its manifest (Plugin-Class): it loads the class
 * from the system class loader, calls checkDependencies, then preinit, and prints what the plug-in
 * says of itself.
 */
public class Agent {

  private static Instrumentation instrumentation;

  static Instrumentation instrumentation() {
    return instrumentation;
  }

  public static void premain(String args, Instrumentation inst) throws Exception {
    instrumentation = inst;
    // defineReloadableClass calls ClassLoader.defineClass
    inst.redefineModule(Object.class.getModule(), Collections.emptySet(), Collections.emptyMap(),
        Collections.singletonMap("java.lang", Collections.singleton(Agent.class.getModule())), Collections.emptySet(),
        Collections.emptyMap());
    inst.addTransformer(Processors.INSTANCE, true);
    final ClassLoader cl = ClassLoader.getSystemClassLoader();
    for (Enumeration<URL> e = cl.getResources("META-INF/MANIFEST.MF"); e.hasMoreElements();) {
      String pluginClass = new Manifest(e.nextElement().openStream()).getMainAttributes().getValue("Plugin-Class");
      if (pluginClass == null) {
        continue;
      }
      try {
        activate((Plugin) cl.loadClass(pluginClass).getDeclaredConstructor().newInstance(), cl);
      } catch (ClassNotFoundException ex) {
        ConsoleLogger.AGENT.error("plug-in class " + pluginClass + " not found");
      }
    }
  }

  static boolean activate(Plugin plugin, final ClassLoader cl) {
    ClassResourceSource crs = new ClassResourceSource() {
      public Resource getClassResource(String className) {
        final URL url = cl.getResource(className.replace('.', '/') + ".class");
        return url == null ? null : new Resource() {
          public URL toURL() {
            return url;
          }
        };
      }
    };
    if (!plugin.checkDependencies(cl, crs)) {
      ConsoleLogger.AGENT.log("plug-in " + plugin.getId() + " not activated");
      return false;
    }
    plugin.preinit();
    ConsoleLogger.AGENT.log("plug-in " + plugin.getId() + " activated: " + plugin.getName() + " - " + plugin.getDescription());
    return true;
  }
}
