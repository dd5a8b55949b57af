package weblogic.j2ee.injection;

import java.lang.reflect.Field;

import com.oracle.pitchfork.inject.FieldInjection;
import com.oracle.pitchfork.interfaces.inject.Jsr250MetadataI;

import weblogic.j2ee.descriptor.EjbLocalRefBean;
import weblogic.j2ee.descriptor.EnvEntryBean;
import weblogic.j2ee.descriptor.InjectionTargetBean;
import weblogic.j2ee.descriptor.J2eeEnvironmentBean;

/**
 * Part of the server stand-in: reads the injections of a component from a descriptor: each env
 * entry or EJB local reference whose injection target is a field of the component class or a
 * supertype becomes a field injection of the entry's name; a target field that is not there fails.
 */
public abstract class BaseComponentContributor {

  protected abstract ClassLoader getClassLoader();

  protected Class loadClass(String name) throws ClassNotFoundException {
    return getClassLoader().loadClass(name);
  }

  protected void buildInjectionMetadata(Jsr250MetadataI metadata, J2eeEnvironmentBean bean) throws Exception {
    for (EnvEntryBean entry : bean.getEnvEntries()) {
      for (InjectionTargetBean target : entry.getInjectionTargets()) {
        parseInjectionTarget(metadata, target, entry.getEnvEntryName());
      }
    }
    for (EjbLocalRefBean ref : bean.getEjbLocalRefs()) {
      for (InjectionTargetBean target : ref.getInjectionTargets()) {
        parseInjectionTarget(metadata, target, ref.getEjbRefName());
      }
    }
  }

  private void parseInjectionTarget(Jsr250MetadataI metadata, InjectionTargetBean target, String name) throws Exception {
    Class c = loadClass(target.getInjectionTargetClass());
    if (c.isAssignableFrom(metadata.getComponentClass()) && !findTargetMethodOrField(metadata, c, target.getInjectionTargetName(), name)) {
      throw new IllegalStateException("No field " + target.getInjectionTargetName() + " in " + c.getName() + " to inject " + name + " into");
    }
  }

  private boolean findTargetMethodOrField(Jsr250MetadataI metadata, Class c, String fieldName, String name) {
    for (Field field : c.getDeclaredFields()) {
      if (field.getName().equals(fieldName)) {
        metadata.getInjections().put(field, new FieldInjection(field, name));
        return true;
      }
    }
    return false;
  }
}
