/*
 * Patches a file-backed class source so its class bytes can be served from ClassBytecodeCache
 * under the file's absolute path, and so it can report its path relative to its code base. Classes
 * without a file field are left untouched. The base is the codeBase field or, failing that, the
 * parent field, and if neither exists nothing is changed. Constructors record jrPath,
 * getBytesUsingCache reads the cache and falls back to getBytes, and jrGetRelativePath computes
 * the relative path once and keeps it.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.weblogic.JrFileSource;

public class FileSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(final ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Every generated member reads file, so a class without that field is left unchanged.
    if(!JavassistUtil.hasDeclaredField(ctClass, "file"))
      return;

    String codeBase;

    // Picks the field name that the generated jrGetRelativePath passes to new File(...). codeBase
    // is preferred over parent.
    try {
      ctClass.getDeclaredField("codeBase");
      codeBase = "codeBase";
    } catch (NotFoundException ex) {
      if(!JavassistUtil.hasDeclaredField(ctClass, "parent"))
        return;
      codeBase = "parent";
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weblogic");
    cp.importPackage("java.io");

    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"WebLogic-ClassInfos\");", ctClass));
    // jrPath stays null when the cache is disabled at construction time. In that case
    // getBytesUsingCache simply calls getBytes, and the trace log is skipped.
    ctClass.addField(CtField.make("private final String jrPath;", ctClass));
    ctClass.addField(CtField.make("private volatile String jrRelativePath;", ctClass));

    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // Only constructors that call super are patched, so a constructor delegating through
      // this(...) does not set the path a second time.
      if (c.callsSuper()) {
        c.insertAfter("{" +
            "  if (ClassBytecodeCache.isEnabled()) {" +
            "    jrPath = file.getAbsolutePath();" +
            "   }" +
            "}");
      }
    }

    // Compiled here but added only after the JrFileSource interface.
    final CtMethod cacheMethod = CtNewMethod.make(
        "public byte[] getBytesUsingCache() {" +
            "  if (jrPath != null) {" +
            "    byte[] b = ClassBytecodeCache.getInstance().get(jrPath);" +
            "    if (b == null) {" +
            "      b = getBytes();" +
            "      ClassBytecodeCache.getInstance().set(jrPath, b);" +
            "    }" +
            "    return b;" +
            "  }" +
            "  return getBytes();" +
        "}", ctClass);

    // With a codeBase of /app/classes and a file of /app/classes/com/A.class, the result is
    // /com/A.class. A file of /app/classesX/A.class fails the separator check, so the full
    // absolute path is used instead. An identical path gives "/". Backslashes become '/'. The
    // field is volatile and the result is always the same, so a concurrent double computation is
    // harmless.
    ctClass.addMethod(CtNewMethod.make(
        "public String jrGetRelativePath() {" +
            "  if (jrRelativePath == null) {" +
            "    String parentPath = new File("+codeBase+").getAbsolutePath();" +
            "    String childPath = file.getAbsolutePath();" +
            "    if (childPath.startsWith(parentPath) &&" +
            "        (childPath.length() == parentPath.length() || childPath.charAt(parentPath.length()) == File.separatorChar)) {" +
            "      String relPath = childPath.substring(parentPath.length()).replace('\\\\', '/');" +
            "      jrRelativePath = relPath.length() == 0 ? \"/\" : relPath;" +
            "    }" +
            "    else {" +
            "      jrRelativePath = childPath;" +
            "    }" +
            "  }" +
            "  return jrRelativePath;" +
        "}", ctClass));


    // Logs a trace line before each real file read, but only for instances that have a cache key.
    ctClass.getDeclaredMethod("getBytes").insertBefore("{  if (jrPath != null) {    jrLog.trace(\"FS access for: \" + jrPath);  }}");

    ctClass.addInterface(cp.get(JrFileSource.class.getName()));
    ctClass.addMethod(cacheMethod);
  }
}
