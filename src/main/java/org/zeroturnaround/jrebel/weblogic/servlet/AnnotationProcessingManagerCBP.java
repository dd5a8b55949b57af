/*
 * Makes processAnnotations merge each web fragment at most once per WebAppBean. It finds
 * processAnnotations under either of two signatures and adds a static map from bean to the set of
 * fragment paths already merged. At method entry it stores that bean's set in a local variable.
 * Each mergeFragment call is then wrapped so that it runs only when the fragment's module name and
 * document URI form a path not yet in the set. If neither signature exists the class is left
 * unchanged.
 */
package org.zeroturnaround.jrebel.weblogic.servlet;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotationProcessingManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader loader, CtClass klass) throws Exception {
        // These imports let the injected code name WebFragmentLoader, Map, HashMap and Set by
        // simple name.
        cp.importPackage("weblogic.servlet.internal.fragment");
        cp.importPackage("java.util");

        // The first signature has three parameters: loader, WebAppBean and a boolean.
        CtClass[] params = new CtClass[3];
        params[0] = cp.get(ClassLoader.class.getName());
        params[1] = cp.get("weblogic.j2ee.descriptor.WebAppBean");
        params[2] = CtClass.booleanType;

        // The second signature adds a WeblogicWebAppBean before the boolean. In both signatures
        // the WebAppBean is the second parameter, so $2 below works for either.
        CtClass[] params2 = new CtClass[4];
        params2[0] = cp.get(ClassLoader.class.getName());
        params2[1] = cp.get("weblogic.j2ee.descriptor.WebAppBean");
        params2[2] = cp.get("weblogic.j2ee.descriptor.wl.WeblogicWebAppBean");
        params2[3] = CtClass.booleanType;

        // The three-parameter form is tried first and the four-parameter form only if it is not
        // found; a miss on both leaves the method null.
        CtMethod processAnnotationsMethod = null;
        try {
            processAnnotationsMethod = klass.getDeclaredMethod("processAnnotations", params);
        } catch (NotFoundException e) {
            try {
                processAnnotationsMethod = klass.getDeclaredMethod("processAnnotations", params2);
            } catch (NotFoundException ignore) {
            }
        }
        // Without a matching method nothing is added, so no field or helper exists on such a
        // class.
        if (processAnnotationsMethod != null) {
            // prevent multiple fragment merges
            klass.addField(CtField.make("private static final Map jr_processedWebFragmentPathsByBean = new HashMap();", klass));
            // This returns the set already stored for the bean, or creates, stores and returns an
            // empty one, so every call with the same bean shares one set.
            klass.addMethod(CtNewMethod.make("private synchronized Set getBeanFragmentPathsSet(Object bean) { " +
                                             " Set set = jr_processedWebFragmentPathsByBean.get(bean); " +
                                             " if (set == null) { " +
                                             "   set = new HashSet(); " +
                                             "   jr_processedWebFragmentPathsByBean.put(bean, set); " +
                                             " } " +
                                             " return set; " +
                                             "}", klass));
            // Set.add returns true only for a path not present yet. For example, "m/u" yields true
            // on the first call and false on every later call with the same set.
            klass.addMethod(CtNewMethod.make("private synchronized boolean isNewFragment(Set fragmentsPaths, String fragmentPath) { " +
                                             " return fragmentsPaths.add(fragmentPath); " +
                                             "}", klass));

            // The local variable is declared on the method so that the entry code and the
            // mergeFragment replacement can share it.
            processAnnotationsMethod.addLocalVariable("_set", cp.get(Set.class.getName()));
            // This runs before the original body, so _set is assigned before any mergeFragment
            // call reads it.
            processAnnotationsMethod.insertBefore("{ " +
                                                  " _set = getBeanFragmentPathsSet($2); " +
                                                  "}");
            // The path is the module name, then "/", then the document URI. A skipped merge makes
            // null the call's result instead of running it.
            processAnnotationsMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("mergeFragment", "{ " +
                                                                                             " WebFragmentLoader loader = (WebFragmentLoader)$1; " +
                                                                                             " if (isNewFragment(_set, loader.getModuleName()+\"/\"+loader.getDocumentURI())) { " +
                                                                                             "   $_ = $proceed($$); " +
                                                                                             " } else { " +
                                                                                             "   $_ = null; " +
                                                                                             " } " +
                                                                                             "}"));
        }
    }
}
