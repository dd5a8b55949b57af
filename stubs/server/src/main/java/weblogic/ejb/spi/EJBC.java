package weblogic.ejb.spi;

import weblogic.ejb.container.ejbc.VersionHelperImpl;
import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.jars.VirtualJarFile;

/** Part of the server stand-in: the EJB compiler of a module. */
public interface EJBC {
  void compileEJB(GenericClassLoader cl, VirtualJarFile jf, VersionHelperImpl vHelper, boolean recompile) throws Exception;
}
