/*
 * Edits doCompile so that the classpath handed to the Java compiler has the rebel URLs for the
 * compiler's class loader placed just before the first entry naming EJBCompilerCache. Three call
 * sites are rewritten: construction of a CompilerInvoker from a Getopt2,
 * makeCompilerInvoker(Getopt2), and ICompiler.compile, whose third argument is the classpath. Each
 * one asks processClasspath for a new string and keeps the original when it returns null or
 * throws.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Puts the rebel classpath in front of the EJB compiler cache on the compiler classpath.
 */
public class WeblogicEjbClasspathUtil {

  private static final String EJB_COMPILER_CACHE = "EJBCompilerCache";
  /**
   * Tokens are split and joined with the platform separator, ':' on Unix and ';' on Windows.
   */
  private static final String separator = System.getProperty("path.separator");

  public static void processClasspath(CtMethod doCompileMethod) 
  throws CannotCompileException, NotFoundException {
    doCompileMethod.instrument(
        new ExprEditor() {
          // Shared by the constructor edit and the factory-method edit, since both take one
          // Getopt2 and $proceed stands for either call. The options are cloned so the caller's
          // Getopt2 is not changed, and the classpath option is removed and declared again before
          // being set. If anything throws, the original options are passed through.
          final String makeCompilerReplacement =
              "{" + 
              "  weblogic.utils.Getopt2 opts = $1;" + 
              "  try {" + 
              "    String classpath = $1.getOption(\"classpath\");" + 
              "    classpath = " + WeblogicEjbClasspathUtil.class.getName() + ".processClasspath(classpath, this.classLoader);" + 
              "    if (classpath != null) {" + 
              "      weblogic.utils.Getopt2 clone = (weblogic.utils.Getopt2) $1.clone();" + 
              "      clone.removeOption(\"classpath\");" + 
              "      clone.addOption(\"classpath\", \"directories separated by semicolons\", \"list directories in which to look for classes\");" + 
              "      clone.setOption(\"classpath\", classpath);" + 
              "      opts = clone;" + 
              "    }" + 
              "  }" + 
              "  catch (Throwable t) {" + 
              "    LoggerFactory.getInstance().error(t);" + 
              "  }" + 
              "  $_ = $proceed(opts);" + 
              "}";

          public void edit(NewExpr e) throws CannotCompileException {
            if (
                "weblogic.utils.compiler.CompilerInvoker".equals(e.getClassName()) && 
                "(Lweblogic/utils/Getopt2;)V".equals(e.getSignature())
            ) {
              e.replace(makeCompilerReplacement);
            }
          }

          public void edit(MethodCall m) throws CannotCompileException {
            if (
                "makeCompilerInvoker".equals(m.getMethodName()) && 
                "(Lweblogic/utils/Getopt2;)Lweblogic/utils/compiler/ICompilerInvoker;".equals(m.getSignature())
            ) {
              m.replace(makeCompilerReplacement);
            }
            else if (
                "weblogic.ejb.spi.ICompiler".equals(m.getClassName()) &&
                "compile".equals(m.getMethodName()) && 
                "([Lweblogic/ejb/container/ejbc/EjbCodeGenerator$Output;Ljava/lang/String;Ljava/lang/String;Lweblogic/utils/Getopt2;)V".equals(m.getSignature())
            ) {
              // Here the classpath is the third argument, so it is swapped directly without
              // touching the Getopt2.
              m.replace(
                "{" + 
                "  String classpath = $3;" + 
                "  try {" + 
                "    String cp = " + WeblogicEjbClasspathUtil.class.getName() + ".processClasspath(classpath, this.classLoader);" + 
                "    if (cp != null)" + 
                "      classpath = cp;" + 
                "  }" + 
                "  catch (Throwable t) {" + 
                "    LoggerFactory.getInstance().error(t);" + 
                "  }" + 
                "  $proceed($1, $2, classpath, $4);" + 
                "}"
              );
            }
          }
        }
    );
  }


  public static String processClasspath(
    String classpath, ClassLoader classLoader
  ) {
    URL[] rebelUrls =
      IntegrationFactory.getInstance().getRebelURLs(classLoader, false);
    // A null return tells the callers to keep their classpath unchanged.
    if (rebelUrls == null)
      // no rebel URLs for this class loader
      return null;
    String rebelClasspath = ResourceUtil.toClassPath(rebelUrls);
    return insertRebelClasspath(classpath, rebelClasspath);
  }

  /**
   * The rebel classpath, which may hold several entries itself, goes in as one entry right before
   * the first EJBCompilerCache entry. With ':' as separator, classpath "a:/x/EJBCompilerCache:b"
   * and rebel "r1:r2" give "a:r1:r2:/x/EJBCompilerCache:b". Without such an entry nothing is
   * inserted, and the tokens are only rejoined.
   */
  private static String insertRebelClasspath(
      String classpath, String rebelClasspath
  ) {
    List<String> entries = parseClasspath(classpath);
    ListIterator<String> it = entries.listIterator();
    while (it.hasNext()) {
      String entry = it.next();
      if (entry.contains(EJB_COMPILER_CACHE)) {
        // Stepping back puts the cursor before the matched entry, so add inserts ahead of it.
        it.previous();
        it.add(rebelClasspath);
        break;
      }
    }
    return createClasspath(entries);
  }

  private static List<String> parseClasspath(String classpath) {
    List<String> result = new ArrayList<String>();
    // StringTokenizer skips empty tokens, so "a::b" comes back as "a:b".
    StringTokenizer st = new StringTokenizer(classpath, separator);
    while (st.hasMoreTokens())
      result.add(st.nextToken());
    return result;
  }

  private static String createClasspath(List<String> entries) {
    StringBuilder sb = new StringBuilder();
    Iterator<String> it = entries.iterator();
    while (it.hasNext()) {
      sb.append(it.next());
      if (it.hasNext())
        sb.append(separator);
    }
    return sb.toString();
  }

}
