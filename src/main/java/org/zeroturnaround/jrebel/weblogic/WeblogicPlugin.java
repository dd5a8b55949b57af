/*
 * Registers bytecode processors for application-server classes so those classes can be altered
 * when they are loaded, and reports whether this plugin applies to a given class loader.
 * checkDependencies answers the applicability question by probing for server class resources.
 * preinit builds one integration that carries a list of implicit imports and optionally registers
 * the RMI set through rmi(). It then registers two processors and stops unless the plugin's own
 * class loader is the system loader and exposes weblogic/appc.class. Past that gate it registers
 * the EJB, servlet, injection, JNDI, web-service and JSP sets, with a few more behind
 * configuration flags.
 */
package org.zeroturnaround.jrebel.weblogic;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;
import org.zeroturnaround.jrebel.weblogic.ejb.EjbInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.SessionBeanBeanImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.EJBCompilerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.EjbCodeGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.GeneratorFactoryCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.VersionHelperCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.AggregateClassInfoFinderCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.BaseEntityManagerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.BeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.ClassInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.ClassfinderClassInfosCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.CompEnvCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.CompositeMBeanDescriptorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.ContainerTransactionBeanImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EJBTimerManagerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EjbAnnotationProcessor2CBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EjbAnnotationProcessorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EjbDescriptorReaderImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EnvEntryRecordCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.EnvironmentBuilderCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.FileSourceCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.FilterManagerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.RemoteBusinessIntfProxyCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.SessionRemoteMethodInvokerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.WebAppBaseBeanImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.WebAppModuleCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.WebAppServletContextCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.container.ZipSourceCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.AbstractDescriptorLoader2CBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.ApplicationContextImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.ClientDrivenBeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBDeployerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBJarUtilsCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBModuleCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.Ejb3SessionBeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EjbComponentCreatorBrokerImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EjbComponentCreatorImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EjbDescriptorBeanCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EjbJarDescriptorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EjbModuleExtensionCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.InjectionBasedEjbComponentCreatorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.JavaURLContextFactoryCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.MBeanDeploymentInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.ModuleBeanImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.RuntimeHelperCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.SecurityHelperCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.SecurityHelperWLSCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.SessionBeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.internal.ApplicationNamingNodeCBP;
import org.zeroturnaround.jrebel.weblogic.internal.BasicNamingNodeCBP;
import org.zeroturnaround.jrebel.weblogic.internal.DeploymentManagerImplCBP;
import org.zeroturnaround.jrebel.weblogic.internal.WLEventContextImplCBP;
import org.zeroturnaround.jrebel.weblogic.jaxrs.BaseServletContainerInitializerCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.BaseComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.BootstrapCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.EjbComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.FieldInjectionCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.GenericApplicationContextCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.InjectionBasedEjbComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.InterceptionMetadataCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.J2eeComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.Jsr250MetadataCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.ModuleContainerIntegrationServiceCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.PojoAnnotationProcessingFlowCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.PojoEnvironmentBeanImplCBP;
import org.zeroturnaround.jrebel.weblogic.jee.inject.WebComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.jndi.GeneralPortableJNDIBinderCBP;
import org.zeroturnaround.jrebel.weblogic.jsp.JavelinxTagFileStaleCheckerCBP;
import org.zeroturnaround.jrebel.weblogic.jsp.JspJavaTransformCBP;
import org.zeroturnaround.jrebel.weblogic.jsp.SourceFileCBP;
import org.zeroturnaround.jrebel.weblogic.jsp.TagFileHelperCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.BasicRuntimeDescriptorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.BasicServerRefCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.CodeGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.DescriptorManagerCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.ReloadableGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.ServerHelperCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.StubGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.rmi.StubInfoCBP;
import org.zeroturnaround.jrebel.weblogic.servlet.AnnotationProcessingManagerCBP;
import org.zeroturnaround.jrebel.weblogic.servlet.ClassInfoFinderFactoryCBP;
import org.zeroturnaround.jrebel.weblogic.servlet.MultiClassFinderCBP;
import org.zeroturnaround.jrebel.weblogic.servlet.WarCBP;
import org.zeroturnaround.jrebel.weblogic.servlet.WebFragmentMergeDispatcherCBP;
import org.zeroturnaround.jrebel.weblogic.springframework.AdvisedSupportCBP;
import org.zeroturnaround.jrebel.weblogic.utils.AnnotationDetectorCBP;
import org.zeroturnaround.jrebel.weblogic.utils.CacheCBP;
import org.zeroturnaround.jrebel.weblogic.utils.ClassFinderMetaDataEnumarationCBP;
import org.zeroturnaround.jrebel.weblogic.utils.ClassLoaderUtilsCBP;
import org.zeroturnaround.jrebel.weblogic.utils.jars.ExplodedJarFileCBP;
import org.zeroturnaround.jrebel.weblogic.utils.jars.JarFileDelegateCBP;
import org.zeroturnaround.jrebel.weblogic.wsee.JAXWSDeployedServletCBP;
import org.zeroturnaround.jrebel.weblogic.wsee.WSEEAnnotationProcessingModuleExtensionFactoryCBP;
import org.zeroturnaround.jrebel.weblogic.wsee.WSEEAnnotationProcessorCBP;
import org.zeroturnaround.jrebel.weblogic.wsee.WSEEEjbModuleCBP;
import org.zeroturnaround.jrebel.weblogic.wsee.WSEEModuleCBP;
import org.zeroturnaround.jrebel.weblogic.wsee.WSEEWebComponentContributorCBP;
import org.zeroturnaround.jrebel.weblogic.wsee.WSEEWebModuleCBP;
import org.zeroturnaround.jrebel.weblogic.wsee.WsEJBDeployListenerCBP;
import org.zeroturnaround.jrebel.weblogic.wsee.WseeEjbModuleExtensionCBP;

/**
 * Holds no instance state. The only fields are constants, two of them read from configuration when
 * the class is initialised, and all registration work happens in preinit and rmi.
 */
public class WeblogicPlugin implements Plugin {

  /**
   * Logger name passed to LoggerFactory in preinit. Being public, it can also be read by other
   * classes of the plugin.
   */
  public static final String PRODUCT_PREFIX = "WebLogic";

  /**
   * Read once, when this class is initialised, so changing the setting later in the run does not
   * change this value.
   */
  public static final boolean FORCE_GENERATION = ConfigurationFactory.getInstance().getBoolean("rebel.weblogic.force_generation");

  /**
   * Also fixed at class initialisation. preinit uses it twice: together with rebel.fast_deploy for
   * one block of processors, and on its own for the last two registrations.
   */
  public static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  /**
   * The order of steps matters around the early return. Anything registered above it is in place
   * even when only the client classes are present. Everything below it is registered only when the
   * full server sits on the system class loader. Most registrations in the full set pass the
   * plugin's class loader and a single target class name. Some pass an array of alternative names,
   * and a few use the overload without a loader.
   */
  public void preinit() {

    // Built before anything is registered, so every registration made through r goes to an
    // integration that already carries the implicit imports from getIntegrationWithImplicitImport.
    IntegrationWithImplicitImport r = getIntegrationWithImplicitImport();
    // Used for two log lines only: the client-jar message and the result of the 12c resource
    // probe.
    Logger log = LoggerFactory.getLogger(PRODUCT_PREFIX);

    // The loader that loaded this plugin class. It is both the loader handed to most registrations
    // and the loader probed for server resources, so the checks below describe where the plugin
    // itself lives.
    ClassLoader cl = this.getClass().getClassLoader();

    // add rmi support by default
    if (ConfigurationFactory.getInstance().getBoolean("rebel.weblogic.rmi", true)) {
      // Runs unless rebel.weblogic.rmi is set to false, because the second argument makes true the
      // default. It comes before the gate, so a client-only setup still gets the RMI processors.
      rmi();
    }

    // This and the next registration sit above the gate, so they apply both in a client-only setup
    // and on the full server.
    r.addIntegrationProcessor(cl, "weblogic.rmi.internal.BasicServerRef",
      new BasicServerRefCBP());
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.internal.RemoteBusinessIntfProxy",
      new RemoteBusinessIntfProxyCBP());

    // Gate for the full set. Example: if the plugin is loaded by a child loader, the first operand
    // is true and the method returns. If it is loaded by the system loader but weblogic/appc.class
    // is absent, the second operand is true and it also returns. Only the system loader with
    // appc.class present falls through. Because of short-circuiting, getResource is called only
    // when cl is the system loader.
    if (cl != MiscUtil.getSystemClassLoader() || (cl.getResource("weblogic/appc.class") == null)) {
      // if we are not the system classloader, then it means we only have the weblogic client jar
      // if we do not have weblogic/appc.class it means we probably only have weblogic/rmi/internal/BasicRuntimeDescriptor class.
      // in either case we are not interested in adding any other CBP's so we return here.
      log.log("Has only the client jar of WLS, skip the rest of the plugin");
      // After this return, the plugin's whole effect is the RMI set (if enabled) and the two
      // processors registered above.
      return;
    }


    // Detection works by checking whether a particular class resource exists, not by reading a
    // version string. The resulting flag goes into the log line that follows.
    boolean isWl12c = cl.getResource("weblogic/servlet/security/internal/ServletSecurityContext.class") != null;
    log.log("Is Weblogic 12c: " + isWl12c);
    
    /* ejb */
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.dd.xml.EjbAnnotationProcessor",
      new EjbAnnotationProcessorCBP());
    // From here on every registration assumes the full server classes are reachable from cl, which
    // the gate above has just established.
    r.addIntegrationProcessor(cl, "weblogic.j2ee.descriptor.ContainerTransactionBeanImpl",
      new ContainerTransactionBeanImplCBP());

    r.addIntegrationProcessor(cl, "weblogic.application.utils.annotation.ClassfinderClassInfos",
            new ClassfinderClassInfosCBP());
    r.addIntegrationProcessor(cl, "weblogic.utils.classloaders.FileSource",
      new FileSourceCBP());
    r.addIntegrationProcessor(cl, "weblogic.utils.classloaders.ZipSource",
      new ZipSourceCBP());
    r.addIntegrationProcessor(cl, "weblogic.utils.jars.JarFileDelegate",
      new JarFileDelegateCBP());
    // The array form registers one processor instance for both class names. ExplodedJarFileCBP
    // therefore has to cope with either target, and whichever of the two the server loads gets the
    // same treatment.
    r.addIntegrationProcessor(cl, new String[] {"weblogic.utils.jars.ExplodedJarFile",
                                                "weblogic.utils.jars.SplitExplodedJarFile"},
                                                new ExplodedJarFileCBP());
    r.addIntegrationProcessor(cl, "weblogic.application.utils.annotation.AnnotationDetector",
      new AnnotationDetectorCBP());
    r.addIntegrationProcessor(cl, "weblogic.application.utils.annotation.AggregateClassInfoFinder",
      new AggregateClassInfoFinderCBP());
    r.addIntegrationProcessor(cl, "weblogic.application.utils.annotation.ClassInfoFinderFactory",
      new ClassInfoFinderFactoryCBP());
    /* servlet */
    r.addIntegrationProcessor(cl, "weblogic.servlet.internal.War",
      new WarCBP());
    // Fragment merging is grouped with the War processor as the servlet part of the set.
    r.addIntegrationProcessor(cl, "weblogic.servlet.internal.fragment.WebFragmentMergeDispatcher",
      new WebFragmentMergeDispatcherCBP());

    /* ejb and servlet */
    r.addIntegrationProcessor(cl, new String[] {"weblogic.ejb.container.dd.xml.EjbDescriptorReaderImpl",
                                                "weblogic.ejb.container.metadata.EjbDescriptorReaderImpl"},
                                                new EjbDescriptorReaderImplCBP());
    // Registered alongside the descriptor reader above, which is itself listed under two
    // alternative package names.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.BeanInfoImpl",
      new BeanInfoImplCBP());

    // Two alternative class names share a single processor instance here, like the other array
    // registrations.
    r.addIntegrationProcessor(cl, new String[] {"weblogic.ejb.container.deployer.CompositeMBeanDescriptor",
                                                "weblogic.ejb.container.deployer.CompositeDescriptor"},
                                                new CompositeMBeanDescriptorCBP());

    /* SPRING (J2EE AND EJB) */
    r.addIntegrationProcessor(cl, "weblogic.j2ee.injection.BaseComponentContributor",
      new BaseComponentContributorCBP());
    r.addIntegrationProcessor(cl, "weblogic.j2ee.injection.J2eeComponentContributor",
      new J2eeComponentContributorCBP());
    // One instance covers both the pitchfork and the repackaged spring package names, so the same
    // processor applies whichever of the two classes exists.
    r.addIntegrationProcessor(cl, new String[]{"com.oracle.pitchfork.inject.Jsr250Metadata",
        "com.bea.core.repackaged.springframework.jee.inject.Jsr250Metadata"},
      new Jsr250MetadataCBP());
    // Unlike the neighbouring Jsr250Metadata and FieldInjection entries, this one lists only the
    // pitchfork name.
    r.addIntegrationProcessor(cl, "com.oracle.pitchfork.intercept.InterceptionMetadata",
      new InterceptionMetadataCBP());
    // Same two-package pattern as Jsr250Metadata: pitchfork name first, repackaged spring name
    // second.
    r.addIntegrationProcessor(cl, new String[]{"com.oracle.pitchfork.inject.FieldInjection",
        "com.bea.core.repackaged.springframework.jee.inject.FieldInjection"},
      new FieldInjectionCBP());
    // Comes after the generic BaseComponentContributor and J2eeComponentContributor registrations
    // as the EJB-specific contributor of this group.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.injection.EjbComponentContributor",
      new EjbComponentContributorCBP());


    /* tag files */
    r.addIntegrationProcessor(cl, "weblogic.servlet.internal.CompEnv",
      new CompEnvCBP());
    // Grouped under the tag-file heading together with CompEnv. The next line registers the nested
    // record class separately.
    r.addIntegrationProcessor(cl, "weblogic.application.naming.EnvironmentBuilder",
      new EnvironmentBuilderCBP());
    // The nested class is named in binary form with '$', the form a class loader uses, not the
    // dotted source form.
    r.addIntegrationProcessor(cl, "weblogic.application.naming.EnvironmentBuilder$EnvEntryRecord",
      new EnvEntryRecordCBP());


    /* multiple apps in one war support */
    r.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebAppServletContext",
      new WebAppServletContextCBP());
    // Part of the group of four under the multiple-apps heading, together with the servlet
    // context, filter manager and web-app descriptor bean.
    r.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebAppModule",
      new WebAppModuleCBP());
    r.addIntegrationProcessor(cl, "weblogic.servlet.internal.FilterManager",
      new FilterManagerCBP());
    // The base descriptor bean and the concrete WebAppBeanImpl share one processor instance
    // through the array form.
    r.addIntegrationProcessor(cl, new String[] {"weblogic.j2ee.descriptor.WebAppBaseBeanImpl",
        "weblogic.j2ee.descriptor.WebAppBeanImpl"},
      new WebAppBaseBeanImplCBP());

    /* debugging */
    if (ConfigurationFactory.getInstance().getBoolean("rebel.debug.ejb-jar")) {
      // Added only when the rebel.debug.ejb-jar setting reads as true, so in normal runs this
      // descriptor class is left unprocessed.
      r.addIntegrationProcessor(cl, "weblogic.j2ee.descriptor.ModuleBeanImpl",
        new ModuleBeanImplCBP());
    }

    /* servlet container initializer support */
    r.addIntegrationProcessor(cl, "weblogic.servlet.internal.WebComponentContributor",
      new WebComponentContributorCBP());

    /* CDI Support */
    r.addIntegrationProcessor(cl, new String[]{"com.oracle.pitchfork.spi.EjbComponentCreatorBrokerImpl",
        "com.bea.core.repackaged.springframework.jee.spi.EjbComponentCreatorBrokerImpl"},
      new EjbComponentCreatorBrokerImplCBP());

    // This processor and the one below target the two EJB component creator classes. The broker
    // above covers both its package names.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.injection.EjbComponentCreatorImpl",
      new EjbComponentCreatorImplCBP());

    // Injection-based counterpart of EjbComponentCreatorImpl, registered under the same heading.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.injection.InjectionBasedEjbComponentCreator",
      new InjectionBasedEjbComponentCreatorCBP());

    // Placed inside the CDI group although its target lives in the container internals package.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.internal.SessionRemoteMethodInvoker",
      new SessionRemoteMethodInvokerCBP());

    /* END OF CDI */

    r.addIntegrationProcessor(cl, "com.bea.core.repackaged.springframework.context.support.GenericApplicationContext",
      new GenericApplicationContextCBP());
    // The array lists the repackaged spring name first and the pitchfork name second, the reverse
    // of the Jsr250Metadata and FieldInjection lists.
    r.addIntegrationProcessor(cl, new String[]{"com.bea.core.repackaged.springframework.jee.server.Bootstrap",
                                               "com.oracle.pitchfork.server.Bootstrap"},
                              new BootstrapCBP());


    /* END OF SPRING */

    r.addIntegrationProcessor(cl, "com.bea.core.repackaged.springframework.aop.framework.AdvisedSupport", new AdvisedSupportCBP());

    /* jndi */
    r.addIntegrationProcessor(cl, "weblogic.jndi.internal.ApplicationNamingNode",
      new ApplicationNamingNodeCBP());
    // JNDI group: the event context processor sits between the naming node and the portable binder
    // registrations.
    r.addIntegrationProcessor(cl, "weblogic.jndi.internal.WLEventContextImpl",
      new WLEventContextImplCBP());
    // Lives in the application naming package, but it is grouped here with the JNDI processors.
    r.addIntegrationProcessor(cl, "weblogic.application.naming.GeneralPortableJNDIBinder",
      new GeneralPortableJNDIBinderCBP());

    // Start of a run of EJB compiler, code generation and deployer processors. Each targets one
    // class name, apart from the array entries below.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.ejbc.EJBCompiler",
        new EJBCompilerCBP());
    // The target is the Impl class, while its processor is named after the shorter VersionHelper.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.ejbc.VersionHelperImpl",
        new VersionHelperCBP());

    r.addIntegrationProcessor(cl, "weblogic.ejb.container.ejbc.EjbCodeGenerator",
        new EjbCodeGeneratorCBP());

    // The deployer, module and module extension are registered one after another as the EJB
    // deployment path.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.EJBDeployer",
        new EJBDeployerCBP());

    r.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.EJBModule",
        new EJBModuleCBP());
    
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.EjbModuleExtension",
        new EjbModuleExtensionCBP());

    // Two alternative names for the deployment-info class share one processor instance.
    r.addIntegrationProcessor(cl, new String[] {"weblogic.ejb.container.deployer.MBeanDeploymentInfoImpl",
                                                "weblogic.ejb.container.deployer.DeploymentInfoImpl"},
                                                new MBeanDeploymentInfoImplCBP());

    // The application context and java: URL context factory processors sit among the EJB ones even
    // though their targets are in the application and JNDI packages.
    r.addIntegrationProcessor(cl, "weblogic.application.internal.ApplicationContextImpl",
        new ApplicationContextImplCBP());

    r.addIntegrationProcessor(cl, "weblogic.jndi.factories.java.javaURLContextFactory",
        new JavaURLContextFactoryCBP());

    // Class-info processor for the annotation utilities, next to the client-driven bean info
    // registration.
    r.addIntegrationProcessor(cl, "weblogic.application.utils.annotation.ClassInfoImpl",
        new ClassInfoImplCBP());
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.ClientDrivenBeanInfoImpl",
        new ClientDrivenBeanInfoImplCBP());

    // A second EJB annotation processor. It targets the metadata package, while
    // EjbAnnotationProcessorCBP near the top targets the dd.xml package.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.metadata.EjbAnnotationProcessor",
        new EjbAnnotationProcessor2CBP());

    // The EJB3 session bean info and the plain session bean info each get their own processor.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.Ejb3SessionBeanInfoImpl",
        new Ejb3SessionBeanInfoImplCBP());

    r.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.SessionBeanInfoImpl",
        new SessionBeanInfoImplCBP());

    // Descriptor-bean side of the session bean, alongside the deployer-side info classes above.
    r.addIntegrationProcessor(cl, "weblogic.j2ee.descriptor.SessionBeanBeanImpl",
        new SessionBeanBeanImplCBP());

    r.addIntegrationProcessor(cl, "weblogic.ejb.container.deployer.EjbInfoImpl",
        new EjbInfoImplCBP());

    // Bytecode generator factory for EJB code generation, registered separately from
    // EjbCodeGenerator above.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.ejbc.bytecodegen.GeneratorFactory",
        new GeneratorFactoryCBP());

    // Timer manager processor. Its helper JrEJBTimerManager appears in the implicit-import list.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.timer.EJBTimerManager",
        new EJBTimerManagerCBP());

    // Descriptor loader base class, followed by the SPI descriptor and jar utility classes.
    r.addIntegrationProcessor(cl, "weblogic.application.descriptor.AbstractDescriptorLoader2",
        new AbstractDescriptorLoader2CBP());

    r.addIntegrationProcessor(cl, "weblogic.ejb.spi.EjbJarDescriptor",
        new EjbJarDescriptorCBP());

    r.addIntegrationProcessor(cl, "weblogic.ejb.spi.EjbDescriptorBean",
        new EjbDescriptorBeanCBP());
    // The target EJBJarUtils is also listed as an implicit import, as is EjbDescriptorBean on the
    // line above.
    r.addIntegrationProcessor(cl, "weblogic.ejb.spi.EJBJarUtils",
        new EJBJarUtilsCBP());

    // The runtime helper is listed under both the deployer and the internal package, and both
    // names share one instance.
    r.addIntegrationProcessor(cl, new String[] {"weblogic.ejb.container.deployer.RuntimeHelper", "weblogic.ejb.container.internal.RuntimeHelper"},
        new RuntimeHelperCBP());

    r.addIntegrationProcessor(cl, "weblogic.ejb.container.internal.SecurityHelper",
        new SecurityHelperCBP());

    // SecurityHelper and its WLS variant get separate processors rather than one shared instance.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.internal.SecurityHelperWLS",
        new SecurityHelperWLSCBP());

    // The only JAX-RS registration. It covers the portable servlet container initializer.
    r.addIntegrationProcessor(cl, "weblogic.jaxrs.server.portable.servlet.BaseServletContainerInitializer",
        new BaseServletContainerInitializerCBP());

    /* WSEE */
    r.addIntegrationProcessor(cl, "weblogic.wsee.deploy.WSEEModule",
        new WSEEModuleCBP());
    // Web-service group: module, EJB module, web module, deploy listener and module extension,
    // then annotation processing and the JAX-WS servlet.
    r.addIntegrationProcessor(cl, "weblogic.wsee.deploy.WSEEEjbModule",
        new WSEEEjbModuleCBP());
    r.addIntegrationProcessor(cl, "weblogic.wsee.deploy.WSEEWebModule",
        new WSEEWebModuleCBP());
    r.addIntegrationProcessor(cl, "weblogic.wsee.deploy.WsEJBDeployListener",
        new WsEJBDeployListenerCBP());
    r.addIntegrationProcessor(cl, "weblogic.wsee.deploy.WseeEjbModuleExtension",
        new WseeEjbModuleExtensionCBP());
    r.addIntegrationProcessor(cl, "weblogic.wsee.deploy.WSEEAnnotationProcessor",
        new WSEEAnnotationProcessorCBP());
    // The factory processor pairs with the JrWSEEAnnotationProcessingModuleExtensionFactory helper
    // in the implicit-import list.
    r.addIntegrationProcessor(cl, "weblogic.wsee.deploy.WSEEAnnotationProcessingModuleExtensionFactory",
        new WSEEAnnotationProcessingModuleExtensionFactoryCBP());
    r.addIntegrationProcessor(cl, "weblogic.wsee.jaxws.JAXWSDeployedServlet",
        new JAXWSDeployedServletCBP());
    // Web-service counterpart of the WebComponentContributor registration made earlier for
    // servlets.
    r.addIntegrationProcessor(cl, "weblogic.wsee.jaxws.injection.WSEEWebComponentContributor",
        new WSEEWebComponentContributorCBP());

    /* JSPS */
    r.addIntegrationProcessor(cl, new String[]{"weblogic.jsp.internal.jsp.JspJavaTransform",
        "javelin.jsp.JspJavaTransform"},
        new JspJavaTransformCBP());
    // The tag-file stale checker takes a single name, while the transform and source-file
    // processors around it each cover two alternative names.
    r.addIntegrationProcessor(cl, "weblogic.servlet.jsp.JavelinxTagFileStaleChecker",
        new JavelinxTagFileStaleCheckerCBP());
    // Same two-name pattern as JspJavaTransform: the server's internal package and the javelin
    // package.
    r.addIntegrationProcessor(cl, new String[]{"weblogic.jsp.internal.SourceFile",
        "javelin.SourceFile"},
        new SourceFileCBP());
    /* END of JSPS*/

    /* test-only hacks, skipped with fast deploy */
    if (TEST_MODE && !ConfigurationFactory.getInstance().getBoolean("rebel.fast_deploy")) {

      // Added only when rebel.enable_test_hacks is on and rebel.fast_deploy is off. These three
      // calls use the overload without a class loader, unlike most registrations above.
      r.addIntegrationProcessor("weblogic.application.internal.DeploymentManagerImpl",
        new DeploymentManagerImplCBP());

      // Entity manager processor of the same test-only block.
      r.addIntegrationProcessor("weblogic.ejb.container.manager.BaseEntityManager",
        new BaseEntityManagerCBP());

      // Last processor of the test-only block.
      r.addIntegrationProcessor("weblogic.jndi.internal.BasicNamingNode",
        new BasicNamingNodeCBP());
    }

    // Needed for multiple annotated Pojo apps in 1 ear
    r.addIntegrationProcessor("weblogic.j2ee.descriptor.wl.PojoEnvironmentBeanImpl",
      new PojoEnvironmentBeanImplCBP());
    // Also registered through the overload without a loader, like PojoEnvironmentBeanImpl just
    // above.
    r.addIntegrationProcessor("weblogic.application.internal.flow.PojoAnnotationProcessingFlow",
      new PojoAnnotationProcessingFlowCBP());

    // Naming corrections for multiple pojo apps in 1 ear file
    r.addIntegrationProcessor(cl, "com.oracle.injection.integration.ModuleContainerIntegrationService",
      new ModuleContainerIntegrationServiceCBP());

    // Registered outside the CDI group, next to the module container service.
    r.addIntegrationProcessor(cl, "weblogic.ejb.container.injection.InjectionBasedEjbComponentContributor",
      new InjectionBasedEjbComponentContributorCBP());
    
    
    // Class-finder and class-loader utility processors. Both target classes also have related
    // names in the implicit-import list.
    r.addIntegrationProcessor(cl, "weblogic.utils.classloaders.MultiClassFinder",
        new MultiClassFinderCBP());
    
    r.addIntegrationProcessor(cl, "weblogic.utils.classloaders.ClassLoaderUtils",
        new ClassLoaderUtilsCBP());

    // Uses the overload without a loader. The name must match the target class exactly, so keep
    // its spelling as written.
    r.addIntegrationProcessor("weblogic.application.utils.ClassFinderMetaDataEnumaration",
        new ClassFinderMetaDataEnumarationCBP());

    // Last unconditional registration in preinit.
    r.addIntegrationProcessor(cl, "weblogic.servlet.internal.AnnotationProcessingManager",
        new AnnotationProcessingManagerCBP());
    
    // Depends on TEST_MODE alone, so unlike the earlier test-only block these two are added even
    // when rebel.fast_deploy is on.
    if (TEST_MODE) {
      // Both calls in this block use the overload without a loader.
      r.addIntegrationProcessor("weblogic.servlet.jsp.TagFileHelper",
          new TagFileHelperCBP());
      r.addIntegrationProcessor("weblogic.application.metadatacache.Cache",
          new CacheCBP());
    }

  }

  /**
   * Registers the RMI descriptor, stub and code-generation processors. It takes its integration
   * straight from IntegrationFactory instead of the implicit-import wrapper that preinit builds.
   * It uses the same plugin class loader, and preinit calls it before the client-jar gate.
   */
  public void rmi() {
    // A separate integration reference from the one preinit builds, obtained on each call.
    Integration r = IntegrationFactory.getInstance();
    ClassLoader cl = this.getClass().getClassLoader();
    // BasicRuntimeDescriptor is also the class whose presence checkDependencies accepts as enough
    // for the plugin to apply.
    r.addIntegrationProcessor(cl, "weblogic.rmi.internal.BasicRuntimeDescriptor",
        new BasicRuntimeDescriptorCBP());

    r.addIntegrationProcessor(cl, "weblogic.utils.classfile.utils.CodeGenerator",
        new CodeGeneratorCBP());
    // This line and the next each create their own ReloadableGeneratorCBP instance, one per
    // generator class, rather than sharing one.
    r.addIntegrationProcessor(cl, "weblogic.rmi.internal.CBVWrapperGenerator",
        new ReloadableGeneratorCBP());
    r.addIntegrationProcessor(cl, "weblogic.rmi.internal.SkelGenerator",
        new ReloadableGeneratorCBP());
    // The descriptor manager and the server helper follow the generator processors. Their relative
    // order is not relied on anywhere in this class.
    r.addIntegrationProcessor(cl, "weblogic.rmi.internal.DescriptorManager",
        new DescriptorManagerCBP());
    r.addIntegrationProcessor(cl, "weblogic.rmi.extensions.server.ServerHelper",
        new ServerHelperCBP());

    // Stub generation and stub info are registered last as a pair.
    r.addIntegrationProcessor(cl, "weblogic.rmi.internal.StubGenerator",
        new StubGeneratorCBP());
    r.addIntegrationProcessor(cl, "weblogic.rmi.internal.StubInfo",
        new StubInfoCBP());

  }

  /**
   * Creates the integration used by the plugin, with the class/interface names
   * that the CBPs reference registered as implicit imports.
   *
   * @return integration with the implicit imports added
   */
  private IntegrationWithImplicitImport getIntegrationWithImplicitImport() {
    // Fully qualified names handed to the integration as implicit imports. They cover standard
    // library types, server classes from several packages and the plugin's own helper classes.
    // Nested classes use the binary '$' form, as in EJBCacheDeployment$PreProcessor.
    String[] list = {
      "java.io.FileInputStream",
      "java.util.zip.ZipEntry",

      // application
      "weblogic.application.ApplicationContextInternal",
      "weblogic.application.ModuleExtensionContext",
      "weblogic.application.PojoAnnotationProcessor",
      "weblogic.application.naming.PersistenceUnitRegistryProvider",
      "weblogic.application.utils.annotation.AggregateClassInfoFinder",
      "weblogic.application.utils.annotation.ClassInfoFinder",
      "weblogic.application.utils.annotation.ClassInfoFinderFactory",

      // servlet
      "weblogic.servlet.internal.URLMatchHelper",
      "weblogic.servlet.internal.ServletStubImpl",
      "weblogic.servlet.internal.WarSource",
      "weblogic.servlet.internal.fragment.WebFragmentLoader",

      // security
      "weblogic.security.acl.internal.AuthenticatedSubject",

      // ejb
      "weblogic.ejb.container.deployer.EJBCacheDeployment$PreProcessor",
      "weblogic.ejb.container.interfaces.EjbComponentCreator",
      "weblogic.ejb.container.internal.EJBContextManager",
      "weblogic.ejb.container.internal.WSObjectFactoryImpl",
      "weblogic.ejb.container.internal.ClientViewDescriptor",
      "weblogic.ejb.container.metadata.EjbDescriptorReaderImpl",
      "weblogic.ejb.container.metadata.EjbAnnotationProcessor",
      "weblogic.ejb.spi.EjbDescriptorBean",
      "weblogic.ejb.spi.EJBJarUtils",

      // j2ee descriptors
      "weblogic.j2ee.descriptor.AssemblyDescriptorBean",
      "weblogic.j2ee.descriptor.AssemblyDescriptorBeanImpl",
      "weblogic.j2ee.descriptor.ContainerTransactionBean",
      "weblogic.j2ee.descriptor.EjbLocalRefBean",
      "weblogic.j2ee.descriptor.EjbJarBean",
      "weblogic.j2ee.descriptor.EjbRefBean",
      "weblogic.j2ee.descriptor.InterceptorBindingBean",
      "weblogic.j2ee.descriptor.J2eeEnvironmentBean",
      "weblogic.j2ee.descriptor.ServiceImplBeanBean",
      "weblogic.j2ee.descriptor.SessionBeanBean",
      "weblogic.j2ee.descriptor.TimerBean",

      // j2ee
      "weblogic.j2ee.injection.J2eeComponentContributor",

      // classloaders
      "weblogic.utils.classloaders.DirectoryClassFinder",
      "weblogic.utils.classloaders.GenericClassLoader",
      "weblogic.utils.classloaders.JarClassFinder",
      "weblogic.utils.classloaders.FileSource",
      "weblogic.utils.classloaders.MultiClassFinder",
      "weblogic.utils.classloaders.URLSource",
      "weblogic.utils.classloaders.ZipClassFinder",
      "weblogic.utils.classloaders.ZipSource",

      // jars
      "weblogic.utils.jars.VirtualJarFile",

      // container
      "org.zeroturnaround.jrebel.weblogic.ejb.container.JrEJBTimerManager",
      "org.zeroturnaround.jrebel.weblogic.ejb.container.JrWebAppBean",
      "org.zeroturnaround.jrebel.weblogic.ejb.container.JrWebAppModule",
      "org.zeroturnaround.jrebel.weblogic.ejb.container.JrWebAppServletContext",

      // JrWSEEAnnotationProcessingModuleExtensionFactory
      "org.zeroturnaround.jrebel.weblogic.wsee.JrWSEEAnnotationProcessingModuleExtensionFactory",

        // files
      "org.zeroturnaround.javarebel.weblogic.JrClassfinderClassInfos",
      "org.zeroturnaround.javarebel.weblogic.JrFileSource",
      "org.zeroturnaround.javarebel.weblogic.JrSource",
      "org.zeroturnaround.javarebel.weblogic.JrZipSource",
      "org.zeroturnaround.jrebel.weblogic.ClassBytecodeCache",
      "org.zeroturnaround.jrebel.weblogic.ClassfinderClassInfosHelper",
      "org.zeroturnaround.jrebel.weblogic.RuntimeHelperUtil",
      "org.zeroturnaround.jrebel.weblogic.WeblogicReloader",
      "org.zeroturnaround.jrebel.weblogic.WeblogicUtil",
      "org.zeroturnaround.jrebel.weblogic.jaxrs.JaxRsUtil",
      "org.zeroturnaround.javarebel.watcher.DirWatcher",

      // utils
      "org.zeroturnaround.jrebel.weblogic.utils.jars.FilteringIterator",
      "org.zeroturnaround.jrebel.weblogic.utils.jars.JrVirtualJarFile",

      // spring
      "org.zeroturnaround.jrebel.weblogic.jee.inject.JrEjbComponentContributor",
      "org.zeroturnaround.jrebel.weblogic.jee.inject.JrGenericApplicationContext",
      "org.zeroturnaround.jrebel.weblogic.jee.inject.JrJsr250Metadata",
      "org.zeroturnaround.jrebel.weblogic.jee.inject.JrPojoEnvironmentBeanImpl",
      "org.zeroturnaround.jrebel.weblogic.jee.inject.JrWebComponentContributor",

      // EJB Deployer
      "org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrApplicationContext",
      "org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrDeploymentInfo",
      "org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEjbComponentCreator",
      "org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEjbComponentCreatorBroker",
      "org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEJBDeployer",
      "org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEJBModule",
      "org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrRuntimeHelper",
      "org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrSessionBeanInfoImpHelper",
      "org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrSessionBeanInfoImpl",
      "org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrSessionBeanInfoImpl"
    };

    // A new wrapper on each call, so each preinit run gets its own instance; nothing is kept in a
    // field.
    IntegrationWithImplicitImport r = new IntegrationWithImplicitImport();
    // The whole list is added in one call before r is returned, so preinit never receives the
    // wrapper without its imports.
    r.addImplicidImports(list);

    return r;
  }

  /**
   * Returns true in two cases. The first is when cl is the system loader and exposes either
   * appc.class or BasicRuntimeDescriptor.class. Otherwise it is true when crs can resolve
   * BasicRuntimeDescriptor by class name. preinit gates on its own class loader, not on cl, so a
   * true result here does not by itself mean the full set gets registered.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The && ties the system-loader test to both resource probes. getResource takes
    // slash-separated paths ending in .class, while crs below takes the dotted class name.
    if (cl == MiscUtil.getSystemClassLoader() && ((cl.getResource("weblogic/appc.class") != null) || (cl.getResource("weblogic/rmi/internal/BasicRuntimeDescriptor.class") != null))) {
      return true;
    }
    // Fallback for any loader: a non-null resource for BasicRuntimeDescriptor is enough on its
    // own, so client classes alone make the plugin apply.
    if (crs.getClassResource("weblogic.rmi.internal.BasicRuntimeDescriptor") != null) {
      return true;
    }
    // Reached only when neither test finds the RMI descriptor class or the appc class.
    return false;
  }

  public String getAuthor() {
    // No author is given, so callers receive null.
    return null;
  }

  public String getDescription() {
    // The text mentions only EJB interface changes, although preinit registers processors for many
    // other server areas.
    return "Supports adding new methods to EJB interfaces.";
  }

  public String getId() {
    // Fixed identifier string, separate from the display name returned by getName.
    return "weblogic_plugin";
  }

  public String getName() {
    // Display name returned as a constant string.
    return "Weblogic EJB Plugin";
  }

  public String getWebsite() {
    // No website is given, so callers receive null.
    return null;
  }

}
