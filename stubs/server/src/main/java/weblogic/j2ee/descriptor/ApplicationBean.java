package weblogic.j2ee.descriptor;

import java.util.ArrayList;
import java.util.List;

/** Part of the server stand-in: the application descriptor, read from META-INF/application.xml (its modules). */
public class ApplicationBean {

  private final List<ModuleBeanImpl> modules = new ArrayList<ModuleBeanImpl>();

  public ModuleBeanImpl[] getModules() {
    return modules.toArray(new ModuleBeanImpl[0]);
  }

  public ModuleBeanImpl createModule() {
    ModuleBeanImpl module = new ModuleBeanImpl();
    modules.add(module);
    return module;
  }
}
