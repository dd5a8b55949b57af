/*
 * Inside merge, skips each nested merge call whose fourth argument reports the property name
 * "MetadataComplete", so that property is not merged. Every other nested merge call runs
 * unchanged.
 */
package org.zeroturnaround.jrebel.weblogic.servlet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebFragmentMergeDispatcherCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader loader, CtClass klass) throws Exception {
        klass.getDeclaredMethod("merge").instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // Calls are matched by method name only, so every nested call named merge is
                // checked, whatever its owner.
                if ("merge".equals(m.getMethodName())) {
                    // A skipped call is not made at all; its side effects on the merge target do
                    // not happen.
                    m.replace("if (!\"MetadataComplete\".equals($4.getPropertyName())) { " +
                              "  $_ = $proceed($$);" +
                              "}");
                }
            }
        });
    }
}
