/*
 * Patches the servlet filter manager so that filters and filter mappings registered again, for
 * example on a repeated registration pass, are not loaded or listed twice. Added sets and maps
 * remember which filter names and mapping beans were already handled. The calls inside
 * preloadFilters, registerServletFilters and registerFilterMapping are guarded against them.
 * getFilterChain reads snapshot copies of the pattern and servlet filter lists, taken under the
 * same locks that the mapping cleanup uses. Cached output is keyed on whether FilterMappingBean
 * exists with a String[] getServletNames, because the mapping patches depend on it.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FilterManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.servlet.internal");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebLogic\");", ctClass));

    // Names of filters already loaded through the one-argument loadFilter.
    ctClass.addField(CtField.make("private final Set loadedFilters = new HashSet();", ctClass));

    // Names of filters whose add call in registerServletFilters went through. It guards against
    // adding the same filter twice.
    ctClass.addField(CtField.make("private final Set _filtersByName = new HashSet();", ctClass));

    ctClass.getDeclaredMethod("preloadFilters").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadFilter".equals(m.getMethodName())) {
          try {
            // With the one-argument overload, a filter name that is already loaded is skipped, and
            // the call reports true. With the other overload, a key already present in filters is
            // skipped, and the call yields null. If the called method cannot be resolved, the
            // failure is logged and the call is left as it was.
            if (m.getMethod().getParameterTypes().length == 1) {
              m.replace("if (!loadedFilters.contains($1.getFilterName())) {" +
                      "  $_ = $proceed($$);" +
                      "  loadedFilters.add($1.getFilterName());" +
                      "} else {" +
                      "  $_ = true;" +
                      "}");
            } else {
              m.replace("if (!filters.containsKey($1)) {" +
                      "  $_ = $proceed($$);" +
                      "} else {" +
                      "  $_ = null;" +
                      "}");
            }
          } catch (NotFoundException e) {
            LoggerFactory.getLogger("WebLogic").info("Loading " + m.getMethodName() + " failed with: " + e, e);
          }
        }
      }
    });

    ctClass.getDeclaredMethod("registerServletFilters").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // put runs only when the key has no value yet, so an existing entry is kept rather than
        // replaced, and a skipped put yields null. A skipped add yields false and is logged at
        // trace level.
        if ("put".equals(m.getMethodName())) {
          m.replace("if ($0.get($1) == null) {  $_ = $proceed($$);}");
        } else if ("add".equals(m.getMethodName())) {
          // Filter can be added twice
          m.replace("if (!_filtersByName.contains( ((weblogic.servlet.internal.FilterManager.DynamicFilterInfo)$1).getFilterName() )) {" +
              "  $_ = $proceed($$);" +
              "  _filtersByName.add( ((weblogic.servlet.internal.FilterManager.DynamicFilterInfo)$1).getFilterName() );" +
              "} else {" +
              "  jrLogger.trace(\"Not adding duplicate filter {} to staticFilterList\", $1);" +
              "  $_ = false;" +
              "}");
        }
      }
    });

    // Filter mappings
    if (JavassistUtil.hasDeclaredMethod(ctClass, "registerFilterMapping")) {
      // The mapping patches apply only when FilterMappingBean exists and has getServletNames
      // returning String[].
      if (hasFilterMappingBean(cp)) {
        // Maps keyed by the mapping bean object. The first holds the last state string seen for
        // that bean. The second holds the FilterInfo objects added while that bean was registered.
        ctClass.addField(CtField.make("private Map _stateStringByFilterMappingBean = new HashMap();", ctClass));
        ctClass.addField(CtField.make("private Map _filterInfoByFilterMappingBean = new HashMap();", ctClass));

        CtMethod registerFilterMapping = ctClass.getDeclaredMethod("registerFilterMapping", new CtClass[]{cp.get("weblogic.j2ee.descriptor.FilterMappingBean")});
        // A local variable set by the inserted prologue, so that the add replacement below knows
        // which bean is being registered.
        registerFilterMapping.addLocalVariable("_bean", cp.getCtClass("weblogic.j2ee.descriptor.FilterMappingBean"));
        // The state key joins the filter name, servlet names and URL patterns with "/". For the
        // same bean, an unchanged key returns early. A changed key removes each recorded
        // FilterInfo from filterPatternList and filterServletList under their locks, clears the
        // record and stores the new key. A new bean only stores its key.
        registerFilterMapping.insertBefore("{"+
            "  _bean = $1;" +
            "  String stateKey = _bean.getFilterName() + \"/\" + " +
            "     _bean.getServletNames() + \"/\" + " +
            "     _bean.getUrlPatterns();" +
            "  List filterInfoList = _filterInfoByFilterMappingBean.get(_bean);" +
            "  if (filterInfoList == null) {" +
            "    _filterInfoByFilterMappingBean.put(_bean, new ArrayList());" +
            "  } " +
            "   " +
            "  if (_stateStringByFilterMappingBean.containsKey(_bean)) {" +
            "    if (_stateStringByFilterMappingBean.get($1).equals(stateKey)) {" +
            "      jrLogger.trace(\"Not adding duplicate filter mapping for {}\", _bean);" +
            "      return;" +
            "    } else {" +
            "      jrLogger.trace(\"Doing cleanup for old state\");" +
            "      Iterator oldFilterInfosItr = ((List)_filterInfoByFilterMappingBean.get(_bean)).iterator();" +
            "      while (oldFilterInfosItr.hasNext()) {" +
            "        Object old = oldFilterInfosItr.next();" +
            "        synchronized (filterPatternList) {" +
            "          filterPatternList.remove(old);" +
            "        }" +
            "        synchronized (filterServletList) {" +
            "          filterServletList.remove(old);" +
            "        }" +
            "      }" +
            "      ((List)_filterInfoByFilterMappingBean.get(_bean)).clear();" +
            "      _stateStringByFilterMappingBean.put(_bean, stateKey);" +
            "    }" +
            "  } else {" +
            "    _stateStringByFilterMappingBean.put(_bean, stateKey);" +
            "  }" +
            "}");

        // Every add in the method whose argument is a FilterInfo is recorded under the current
        // bean before it proceeds, which gives the cleanup above its list.
        registerFilterMapping.instrument(new JavassistUtil.MethodCallReplaceEditor(
          "add",
          "{" +
          "  if ($1 instanceof weblogic.servlet.internal.FilterManager.FilterInfo) {" +
          "    ((List)_filterInfoByFilterMappingBean.get(_bean)).add($1);" +
          "  }" +
          "  $_ = $proceed($$);" +
          "}"
        ));
      }
    }
    // Each read of the two lists returns a copy made while holding that list's lock, so building a
    // chain iterates a snapshot while removals synchronize on the original.
    ctClass.getDeclaredMethod("getFilterChain").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader() && (f.getFieldName().equals("filterPatternList") || f.getFieldName().equals("filterServletList"))) {
          f.replace("$_ = $proceed($$);"+
              "synchronized ($_) {"+
              "  $_ = new ArrayList($_);"+
              "}");
        }
      }
    });
  }

  private boolean hasFilterMappingBean(final ClassPool cp) {
    // A missing class gives null here, so the result is false.
    CtClass fmb = cp.getOrNull("weblogic.j2ee.descriptor.FilterMappingBean");
    return (fmb != null &&
            JavassistUtil.hasMethod(fmb, "getServletNames", "()[Ljava/lang/String;"));
  }

  protected CachingPolicy getCachingPolicy(final ClassPool cp, ClassLoader cl) {
    // Gives each value of the flag its own cache entry, because the mapping branch depends on it.
    return CachingPolicy.keyOnFlags(hasFilterMappingBean(cp));
  }
}
