/*
 * Adds hooks to a WebLogic POJO environment bean so that, after a class belonging to the
 * application is reloaded, its J2EE annotations are processed again and EJB references are
 * rebound. The bean receives its registry, annotation processor, class finder, known classes and
 * environment builders through the added jr setters and addEnvironmentBuilder, and setting the
 * registry also registers it as a reload listener. onClassEvent queues reloaded classes in
 * _reloadedClazzes. jrReinitializePojoEnv later drains that queue, feeds each class to the
 * processor and the registry, and reruns every environment builder.
 */
package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This CBP hooks the Weblogic PojoEnvironmentBeanImpl in order to initialize
 * EJB injections after reload.
 *
 */
public class PojoEnvironmentBeanImplCBP extends JavassistClassBytecodeProcessor {

  /**
   * CtNewMethod.make compiles each body at once against ctClass, so every added method may refer
   * only to fields and interfaces added before it. bindEJBReferences is made public before
   * jrReinitializePojoEnv, which calls it, is compiled.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // make sure all the required classes are available
    cp.importPackage("org.zeroturnaround.javarebel");
    // These imports let the source strings use simple names such as ModuleRegistry,
    // PojoAnnotationProcessor, ClassFinder and EnvironmentBuilder.
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.weblogic");
    cp.importPackage("weblogic.application");
    cp.importPackage("weblogic.application.naming");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("weblogic.j2ee.descriptor");
    cp.importPackage("weblogic.j2ee.descriptor.wl");
    cp.importPackage("weblogic.security.acl.internal");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic.ejb.container");
    cp.importPackage("java.util");

    // inject all the hooks
    ctClass.addField(CtField.make("private ModuleRegistry _registry = null;", ctClass));
    // These references start as null and are set only by their jrSet methods. The hooks below
    // check the registry, processor and finder for null, so a missing one skips its step instead
    // of failing.
    ctClass.addField(CtField.make("private PojoAnnotationProcessor _processor = null;", ctClass));
    ctClass.addField(CtField.make("private ClassFinder _finder = null;", ctClass));
    ctClass.addField(CtField.make("private ClassLoader _classLoader = null;", ctClass));
    // _clazzes holds classes known to belong to this bean, and _reloadedClazzes holds those
    // waiting for jrReinitializePojoEnv. Both are sets, so a class reloaded twice before
    // processing is handled once.
    ctClass.addField(CtField.make("private Set _clazzes = WeakUtil.createWeakHashSet();", ctClass));
    ctClass.addField(CtField.make("private Set _reloadedClazzes = WeakUtil.createWeakHashSet();", ctClass));
    // Builders are kept in a plain HashSet and are never removed here. Each one is rerun on every
    // jrReinitializePojoEnv call that finds queued classes.
    ctClass.addField(CtField.make("private Set _environmentBuilders = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic-PojoEnvironmentBeanImpl\");", ctClass));

    // add the hook to the class
    ctClass.addInterface(cp.get(JrPojoEnvironmentBeanImpl.class.getName()));

    // Registration as a reload listener happens only here, so no reload events are recorded until
    // the registry has been set.
    ctClass.addMethod(CtNewMethod.make("public void jrSetModuleRegistry(Object registry) {\n" +
      "  _registry = (ModuleRegistry)registry;\n" +
      "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL((ClassEventListener)$0));\n" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrSetPojoAnnotationProcessor(Object processor) {\n" +
      "  _processor = (PojoAnnotationProcessor)processor;\n" +
      "}", ctClass));

    // A finder that is not a JrClassfinderClassInfos is ignored and _finder keeps its previous
    // value, so classes outside _clazzes stay unrecognised while it is null.
    ctClass.addMethod(CtNewMethod.make("public void jrSetClassInfoFinder(Object finder) {\n" +
      "  if (finder instanceof JrClassfinderClassInfos) {\n" +
      "    _finder = ((JrClassfinderClassInfos)finder).jrGetCompositeClassFinder();\n" +
      "  }\n" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrSetClassLoader(ClassLoader classLoader) {\n" +
      "  _classLoader = classLoader;\n" +
      "}", ctClass));

    // Classes added here count as belonging to the bean without any finder lookup.
    ctClass.addMethod(CtNewMethod.make("public void jrAddClass(Class clazz) {\n" +
      "  _clazzes.add(clazz);\n" +
      "}", ctClass));


    ctClass.addMethod(CtNewMethod.make("public void addEnvironmentBuilder(Object environmentBuilder) {\n" +
      "  _environmentBuilders.add(environmentBuilder);\n" +
      "}", ctClass));

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public int priority() {\n" +
      "    return 1000;\n" +
      "  }", ctClass));
    // Interfaces and other event types are skipped. A known class is queued only when a processor
    // is set. An unknown class is remembered and queued only when the finder has a source for its
    // name; a reloaded class from another application gets null from getClassSource and is only
    // traced. With no finder, unknown classes are dropped without a log entry.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {\n" +
      "  if ((eventType == ClassEventListener.EVENT_RELOADED || eventType == ClassEventListener.EVENT_DEPENDENCY_RELOADED) && !clazz.isInterface()) {\n"+
      "    if (_clazzes.contains(clazz)) {\n" +
      "      if (_processor != null) {\n" +
      "        jrLogger.info(\"Adding POJO annotations for {}\", clazz);\n" +
      "        _reloadedClazzes.add(clazz);\n" +
      "      }\n" +
      "    } else {\n" +
      "      if (_finder != null) {\n" +
      "         if (_finder.getClassSource(clazz.getName()) != null) {\n" +
      "           jrLogger.info(\"Adding POJO annotations for {}\", clazz);\n" +
      "           _clazzes.add(clazz);\n" +
      "           _reloadedClazzes.add(clazz);\n" +
      "         } else {\n" +
      "           jrLogger.trace(\"Reloaded {} does not belong to this application\", clazz);\n" +
      "         }\n" +
      "      }\n" +
      "    }\n" +
      "  }" +
      "}", ctClass));

    // remove the private modifier of bindEJBReferences since we need to call it
    CtMethod ctEBR = cp.getCtClass("weblogic.application.naming.EnvironmentBuilder").getDeclaredMethod("bindEJBReferences");
    // Since & binds tighter than |, PRIVATE is cleared and PUBLIC is then set. This changes
    // EnvironmentBuilder in the pool so that jrReinitializePojoEnv can call bindEJBReferences.
    // That method checks the known classes from a copy of _clazzes, since the events this raises
    // may add to it. It copies and clears _reloadedClazzes before processing, so classes queued
    // meanwhile wait for the next call. It reruns the environment builders only when something was
    // queued.
    ctEBR.setModifiers(ctEBR.getModifiers() & ~java.lang.reflect.Modifier.PRIVATE | java.lang.reflect.Modifier.PUBLIC);

    // add and initialize all the hooks
    ctClass.addMethod(CtNewMethod.make("public void jrReinitializePojoEnv() {\n" +
      "  Iterator itr = new ArrayList(_clazzes).iterator(); \n" +
      "  while (itr.hasNext()) {\n" +
      "    ReloaderFactory.getInstance().checkAndReload((Class)itr.next());\n" +
      "  }\n" +
      "  if (!_reloadedClazzes.isEmpty()) {\n" +
      "    Set tempSet = new HashSet();\n" +
      "    tempSet.addAll(_reloadedClazzes);\n" +
      "    _reloadedClazzes.clear();" +
      "    \n" +
      "    Iterator clazzItr = tempSet.iterator();\n" +
      "    while(clazzItr.hasNext()) {\n" +
      "      Class c = (Class)clazzItr.next();\n" +
      "      jrLogger.info(\"Processing POJO annotations for {}\", c);\n" +
      "      if (_processor != null) {\n" +
      "        _processor.processJ2eeAnnotations(c, $0, false);\n" +
      "      }\n" +
      "      if (_registry != null && _registry.getAnnotatedPojoClasses() != null) {\n" +
      "        _registry.getAnnotatedPojoClasses().add(c);\n" +
      "      }\n" +
      "    }\n" +
      "    Iterator itr = _environmentBuilders.iterator(); \n" +
      "    while(itr.hasNext()) {\n" +
      "      EnvironmentBuilder env = (EnvironmentBuilder)itr.next();\n" +
      "      jrLogger.info(\"Adding entries from POJO to  environment {}\", env);\n" +
      "      env.contributeEnvEntries(this, (WeblogicEnvironmentBean)null, (AuthenticatedSubject)null);\n" +
      "      env.bindEJBReferences((J2eeClientEnvironmentBean)this, (WeblogicEnvironmentBean)null);\n" +
      "    }\n" +
      "  } else {\n" +
      "    jrLogger.debug(\"Nothing to do\");" +
      "  }\n" +
      "}", ctClass));
  }
}
