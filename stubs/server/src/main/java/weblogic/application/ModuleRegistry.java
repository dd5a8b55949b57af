package weblogic.application;

import java.util.LinkedHashSet;
import java.util.Set;

/** Part of the server stand-in: what the deployment steps of a module leave for the later ones: its annotated POJO classes. */
public class ModuleRegistry {

  private final Set<Class<?>> annotatedPojoClasses = new LinkedHashSet<Class<?>>();

  public Set<Class<?>> getAnnotatedPojoClasses() {
    return annotatedPojoClasses;
  }

  public void clearAnnotatedPojoClasses() {
    annotatedPojoClasses.clear();
  }
}
