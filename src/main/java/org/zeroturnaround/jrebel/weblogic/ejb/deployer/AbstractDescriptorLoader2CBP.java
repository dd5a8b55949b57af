/*
 * Instruments a descriptor loader class so a descriptor can be served from a configured source
 * directory instead of the deployed jar. Each constructor ends by searching the directories that
 * RebelXmlIntegrationFactory reports for the jar, looking for a file at the descriptor's document
 * URI, and stores the first match in the added rebelFile field. The patched getInputStream then
 * opens that file when one was found; otherwise the loader's own stream logic runs. An added
 * jrReinitialize clears rootBean and munger.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractDescriptorLoader2CBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// The inserted source uses short names such as File, Logger and StopWatch, so their
		// packages must be imported into the pool before any snippet is compiled.
		cp.importPackage("java.io");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		// add rebelFile field
		ctClass.addField(CtField.make("private File rebelFile = null;", ctClass));

		// modify constructors
		CtConstructor [] cs = ctClass.getDeclaredConstructors();
		for (int i=0; i<cs.length; i++) {
			// Runs at the end of every constructor. The rebelFile == null check keeps a result
			// that an earlier constructor in the same chain already found. A missing jar, jar file
			// or document URI leaves rebelFile null. Any exception is logged and swallowed, so
			// construction still succeeds.
			cs[i].insertAfter(
					"if (vjar != null && vjar.getJarFile() != null && getDocumentURI() != null && rebelFile == null) {" +
					"  Logger log = LoggerFactory.getLogger(\"WebLogic\");" +
					"  StopWatch sw = log.createStopWatch(\"AbstractDescriptorLoader#rebel\");" +
					"  try {" +
					"    File root = new File(vjar.getJarFile().getName());" +
					"    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);" +
					"    if (sources != null) {" +
					"      for (int i = 0; i < sources.length; i++) {" +
					"        File f = new File(sources[i].getDir(), getDocumentURI());" +
					"        if (f.exists() && sources[i].acceptPath(getDocumentURI())) {" +
					"          rebelFile = f;" +
					"          log.info(\"Found replacement for {} in {}\", getDocumentURI(), rebelFile);" +
					"          break;" +
					"        }" +
					"      }" +
					"    }" +
					"  } catch (Exception e) {" +
					"    log.info(\"Finding \" + getDocumentURI() + \" failed with: \" + e, e);" +
					"  } finally {" +
					"    sw.stop();" +
					"  }" +
					"}"
		    );
		}

		// add check to getInputStream()
		ctClass.getDeclaredMethod("getInputStream").insertBefore(
				"if (rebelFile != null) {" +
				"  Logger log = LoggerFactory.getLogger(\"WebLogic\");" +
				"  log.info(\"Replacement stream for {} from {}\", getDocumentURI(), rebelFile);" +
				"  return new FileInputStream(rebelFile);" +
				"}"
				);

		// add reinitialize method (used for clearing field caches)
		ctClass.addMethod(CtNewMethod.make(
				"public void jrReinitialize() {" +
				"  rootBean = null;" +
				"  munger = null;" +
				"}",
				ctClass));

	}

}
