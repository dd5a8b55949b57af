package weblogic.ejb.container.ejbc;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import weblogic.ejb.container.ejbc.bytecodegen.GeneratorFactory;
import weblogic.ejb.container.interfaces.BeanInfo;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.ejb.spi.EJBC;
import weblogic.ejb.spi.WLDeploymentException;
import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Part of the server stand-in: the EJB compiler. It checks that each bean class can be made (the
 * compliance check), then generates what the code generator lists (the business object class of
 * each business interface of each session bean) into the module's class loader.
 */
public class EJBCompiler implements EJBC {

  private final File outputDir;
  private final List<String> options;
  private final boolean runComplianceChecker = true;
  private DeploymentInfo activeDeploymentInfo;
  private ClassLoader classLoader;
  private final EjbCodeGenerator codeGenerator = new EjbCodeGenerator();

  public EJBCompiler(File outputDir, List<String> options) {
    this.outputDir = outputDir;
    this.options = options;
  }

  public void compileEJB(GenericClassLoader cl, VirtualJarFile jf, VersionHelperImpl vHelper, boolean recompile) throws Exception {
    classLoader = cl;
    setupEJB(vHelper.getDeploymentInfo());
    if (recompile) {
      Collection infos = activeDeploymentInfo.getBeanInfos();
      doCompile(infos);
      doRmic(infos);
      vHelper.writeChecksum();
    }
  }

  private void setupEJB(DeploymentInfo di) {
    activeDeploymentInfo = di;
  }

  private void doCompile(Collection infos) throws Exception {
    for (Iterator it = infos.iterator(); it.hasNext(); ) {
      BeanInfo bi = (BeanInfo) it.next();
      if (runComplianceChecker && (Modifier.isAbstract(bi.getBeanClass().getModifiers()) || !Modifier.isPublic(bi.getBeanClass().getModifiers()))) {
        throw new WLDeploymentException(bi.getEJBName() + ": the bean class must be public and concrete", null);
      }
    }
    for (EjbCodeGenerator.Output out : codeGenerator.outputs(new ArrayList(infos))) {
      GeneratorFactory.generate(out.beanInfo, out.nc, out.ifaceName);
    }
  }

  /** Remote business views need no stubs here: their business objects are called in the server. */
  private void doRmic(Collection infos) {
  }
}
