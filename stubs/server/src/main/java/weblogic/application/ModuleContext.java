package weblogic.application;

import weblogic.application.utils.annotation.ClassInfoFinder;
import weblogic.j2ee.descriptor.wl.PojoEnvironmentBeanImpl;
import weblogic.utils.jars.VirtualJarFile;

/** Part of the server stand-in: a module as its deployment steps see it: its class loader, its annotation scan, its jar (or null), its registry and its POJO environment. */
public class ModuleContext {

  private final ClassLoader classLoader;
  private final ClassInfoFinder classInfoFinder;
  private final VirtualJarFile virtualJarFile;
  private final ModuleRegistry registry = new ModuleRegistry();
  private final PojoEnvironmentBeanImpl pojoEnvironmentBean = new PojoEnvironmentBeanImpl();

  public ModuleContext(ClassLoader classLoader, ClassInfoFinder classInfoFinder) {
    this(classLoader, classInfoFinder, null);
  }

  public ModuleContext(ClassLoader classLoader, ClassInfoFinder classInfoFinder, VirtualJarFile virtualJarFile) {
    this.classLoader = classLoader;
    this.classInfoFinder = classInfoFinder;
    this.virtualJarFile = virtualJarFile;
  }

  public VirtualJarFile getVirtualJarFile() {
    return virtualJarFile;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public ClassInfoFinder getClassInfoFinder() {
    return classInfoFinder;
  }

  public ModuleRegistry getRegistry() {
    return registry;
  }

  public PojoEnvironmentBeanImpl getPojoEnvironmentBean() {
    return pojoEnvironmentBean;
  }
}
