/*
 * Rewrites a WebLogic EJB module-extension class with Javassist so the module can watch its
 * deployed directories and re-read its EJB descriptor when classes change. In postPrepare, right
 * after an EJBDeployer is constructed, directory watchers are created if the module's virtual jar
 * is a JrVirtualJarFile, and the module is then registered with WeblogicReloader. Teardown removes
 * it again before any other unprepare work. When the dependency classes can be prepared, the class
 * also implements JrEJBModule. Its jrInitEJBModule filters the jar to changed classes,
 * reinitializes the descriptor, and then reinitializes dependent WSEE modules.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weblogic.WeblogicReloader;
import org.zeroturnaround.jrebel.weblogic.utils.FilteredRebelPaths;
import org.zeroturnaround.jrebel.weblogic.wsee.JrWSEEModule;

public class EjbModuleExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the injected source strings below use short names such as Logger,
		// DirWatcher, VirtualJarFile and StopWatch.
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.jrebel.weblogic.utils.jars");
		cp.importPackage("org.zeroturnaround.jrebel.weblogic");
		cp.importPackage("org.zeroturnaround.javarebel.watcher");
		cp.importPackage("weblogic.ejb.container.metadata");
		cp.importPackage("weblogic.utils.jars");
		cp.importPackage("java.io");
		cp.importPackage("java.util");
		cp.importPackage(EjbModuleHelper.class.getName());
		cp.importPackage(FilteredRebelPaths.class.getName());
		cp.importPackage(WeblogicReloader.class.getName());
		cp.importPackage(JrWSEEModule.class.getName());
		cp.importPackage(JrEjbDescriptorBean.class.getName());

		ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"WebLogic\");", ctClass));
		// This stays null unless postPrepare saw a JrVirtualJarFile, so every reader below checks
		// it first or is only reached after such a check.
		ctClass.addField(CtField.make("private volatile DirWatcher[] dirwatchers;", ctClass));
		// This is a raw list of JrWSEEModule entries, filled by addJrDependencyEJB and walked
		// after each successful reinitialization.
		ctClass.addField(CtField.make("private final List jrDependencies = new ArrayList();", ctClass));

		ctClass.getDeclaredMethod("postPrepare").instrument(new ExprEditor() {
			@Override
			public void edit(NewExpr e) throws CannotCompileException {
				if (e.getClassName().endsWith("EJBDeployer")) {
					// $proceed($$) keeps the original constructor call and its result, so the
					// watchers are created only after the deployer exists.
					e.replace("$_ = $proceed($$);"

							+ "VirtualJarFile jf = this.modCtx.getVirtualJarFile();"

							+ "if (jf instanceof JrVirtualJarFile) {"
							+ "  dirwatchers = EjbModuleHelper.createDirWatchers(jf.getRootFiles());"
							+ "}");
				}
			}
		});
		ctClass.getDeclaredMethod("postPrepare").insertAfter("WeblogicReloader.registerModule(this);");
		// preUnprepare is used when it is declared, so the module leaves the reloader before
		// teardown starts.
		String unprepare = JavassistUtil.hasDeclaredMethod(ctClass, "preUnprepare") ? "preUnprepare" : "unprepare";
		ctClass.getDeclaredMethod(unprepare).insertBefore("WeblogicReloader.removeModule(this);");

		try {
			BaseEJBModuleHelper.prepareDependencies(cp);
		}
		catch (NotFoundException e) {
			// When the dependencies are missing, the class keeps the added fields and lifecycle
			// hooks but gains neither JrEJBModule nor the methods below.
			return;
		}

		ctClass.addInterface(cp.get(JrEJBModule.class.getName()));

		// This merges the added or changed paths from every watcher, and the HashSet collapses
		// paths reported twice. It assumes dirwatchers is non-null.
		ctClass.addMethod(CtNewMethod.make(
				"private Set getChangedClasses() {"

				+ "  Set result = new HashSet();"
				+ "  for (int i = 0; i < dirwatchers.length; i++)"
				+ "    result.addAll(dirwatchers[i].getAddedOrChangedPaths());"
				+ "  return result;"
				+ "}",
				ctClass));

		// This returns false for a null descriptor or jar, or for a watched jar with no changes. A
		// jar that is not watched returns true without a filter, so it is rescanned whole. The
		// ClassInfoFinder line is only compiled in when extensionCtx has getClassInfoFinder.
		ctClass.addMethod(CtMethod.make(
				"private boolean updateChangedClasses(VirtualJarFile jf, EjbDescriptorBean ejbDescriptor) {"

				+ "  StopWatch sw = jrLog.createStopWatch(\"EJBModuleExtension#updateChangedClasses\");"

				+ "  try {"

				+ "    if (ejbDescriptor == null || jf == null)"
				+ "      return false;"

				+ "    if (jf instanceof JrVirtualJarFile && dirwatchers != null) {"
				+ "      Set changed = getChangedClasses();"
				+ "      if (changed.isEmpty()) {"
				+ "        return false;"
				+ "      }"

				+ "      jrLog.info(\"EjbModuleExtension - changed classes: \" + changed);"

				+ "      ((JrVirtualJarFile) jf).jrSetFilter(new ClassEntryFilter(changed));"
				+ (JavassistUtil.hasMethodOnField(ctClass, "extensionCtx", "getClassInfoFinder", new String[] {})
						? "((JrVirtualJarFile) jf).jrSetClassInfoFinder(extensionCtx.getClassInfoFinder());" : "")
				+ "    }"
				+ "    return true;"
				+ "  }"
				+ "  finally {"
				+ "    sw.stop();"
				+ "  }"
				+ "}",
				ctClass));

		// Steps run in a set order: narrow the jar, let the descriptor prepare for a rescan,
		// reinitialize it, drop the jar extras, then refresh the WSEE dependents. The result of
		// jrReinitialize is returned, not that of the WSEE refresh.
		ctClass.addMethod(CtNewMethod.make(
				"public boolean jrInitEJBModule() {"

				+ "  EjbDescriptorBean ejbDescriptor = this.metadataHandler.getEjbDescriptorBean();"
				+ "  VirtualJarFile jf = this.modCtx.getVirtualJarFile();"

				+ "  if (updateChangedClasses(jf, ejbDescriptor)) {"

				+ "    if (ejbDescriptor instanceof JrEjbDescriptorBean && jf instanceof JrVirtualJarFile) {"
				+ "      ((JrEjbDescriptorBean) ejbDescriptor).jrBeforeEjbRescan((JrVirtualJarFile) jf);"
				+ "    }"

				+ "    boolean result = EjbDescriptorReaderImpl.jrReinitialize(ejbDescriptor, jf, this.modCtx.getClassLoader());"

				+ "    if (jf instanceof JrVirtualJarFile && dirwatchers != null) {"
				+ "      ((JrVirtualJarFile)jf).jrRemoveExtras();"
				+ "    }"
				+ "    for (Iterator it = jrDependencies.iterator(); it.hasNext(); ) {"
				+ "      ((JrWSEEModule) it.next()).jrReinitializeWSEE();"
				+ "    }"

				+ "    return result;"
				+ "  }"
				+ "  return false;"
				+ "}", ctClass));

		// This adds without checking for duplicates, so a module added twice is reinitialized
		// twice.
		ctClass.addMethod(CtNewMethod.make(
				"public void addJrDependencyEJB(JrWSEEModule module) {"
						+ "  jrDependencies.add(module);"
						+ "}",
				ctClass));

		// This casts the existing ejbDeployer field, so it relies on the deployer also being a
		// JrEJBDeployer.
		ctClass.addMethod(CtNewMethod.make(
				"public org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEJBDeployer getJrDeployer() {"
				+ "  return (org.zeroturnaround.jrebel.weblogic.ejb.deployer.JrEJBDeployer)ejbDeployer;"
				+ "}",
				ctClass));
	}

	@Override
	protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader loader) {
		// The rewrite is never served from a cache, so process always runs on the loaded bytecode.
		return CachingPolicy.NEVER;
	}
}
