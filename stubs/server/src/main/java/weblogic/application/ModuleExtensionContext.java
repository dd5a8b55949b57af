package weblogic.application;

import weblogic.application.utils.annotation.ClassInfoFinder;

/** Part of the server stand-in: what an extension of a module sees of it: its class loader and its annotation scan. */
public interface ModuleExtensionContext {
  ClassLoader getClassLoader();

  ClassInfoFinder getClassInfoFinder();
}
