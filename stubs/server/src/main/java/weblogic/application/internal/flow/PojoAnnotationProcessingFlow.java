package weblogic.application.internal.flow;

import javax.annotation.ManagedBean;

import weblogic.application.ModuleContext;
import weblogic.application.ModuleRegistry;
import weblogic.application.PojoAnnotationProcessor;
import weblogic.application.naming.EnvironmentBuilder;
import weblogic.application.utils.annotation.ClassInfoFinder;
import weblogic.j2ee.descriptor.wl.PojoEnvironmentBeanImpl;

/**
 * Part of the server stand-in: the deployment step that processes the annotations of a module's
 * @ManagedBean classes (its annotated POJOs) into the module's POJO environment, records them in
 * the module's registry, and binds that environment.
 */
public class PojoAnnotationProcessingFlow {

  private final ModuleContext mc;
  private final EnvironmentBuilder environmentBuilder;

  public PojoAnnotationProcessingFlow(ModuleContext mc) throws Exception {
    this.mc = mc;
    this.environmentBuilder = new EnvironmentBuilder();
  }

  public void prepare() throws Exception {
    ModuleRegistry registry = mc.getRegistry();
    ClassInfoFinder finder = mc.getClassInfoFinder();
    PojoEnvironmentBeanImpl bean = mc.getPojoEnvironmentBean();
    PojoAnnotationProcessor processor = new PojoAnnotationProcessor();
    for (String name : finder.getClassNamesWithAnnotations(ManagedBean.class.getName())) {
      Class<?> c = mc.getClassLoader().loadClass(name);
      processor.processJ2eeAnnotations(c, bean, true);
      registry.getAnnotatedPojoClasses().add(c);
    }
    environmentBuilder.contributeEnvEntries(bean, null, null);
    environmentBuilder.registerEJBReferences(bean);
  }

  public void activate() throws Exception {
    environmentBuilder.bindEnvEntries();
    environmentBuilder.bindEJBReferences();
  }
}
