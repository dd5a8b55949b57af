package weblogic.application;

import java.lang.reflect.Field;

import javax.annotation.Resource;

import weblogic.j2ee.descriptor.EnvEntryBean;
import weblogic.j2ee.descriptor.InjectionTargetBean;
import weblogic.j2ee.descriptor.wl.PojoEnvironmentBeanImpl;

/**
 * Part of the server stand-in: adds to a POJO environment the env entries that the @Resource fields
 * of a class name (name: the annotation's, else class/field), each with the field as injection
 * target (validation: none here).
 */
public class PojoAnnotationProcessor {

  public void processJ2eeAnnotations(Class<?> c, PojoEnvironmentBeanImpl bean, boolean validate) {
    for (Field field : c.getDeclaredFields()) {
      Resource resource = field.getAnnotation(Resource.class);
      if (resource != null) {
        EnvEntryBean entry = new EnvEntryBean(resource.name().isEmpty() ? c.getName() + "/" + field.getName() : resource.name(),
            field.getType().getName(), null);
        entry.addInjectionTarget(new InjectionTargetBean(c.getName(), field.getName()));
        bean.addEnvEntry(entry);
      }
    }
  }
}
