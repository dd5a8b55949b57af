package weblogic.utils.compiler.jdt;

import java.util.Map;
import java.util.WeakHashMap;

/** Part of the server stand-in: the in-process Java compiler, which keeps the class data it read per class loader. */
public class JDTJavaCompilerFactory {

  private static final JDTJavaCompilerFactory INSTANCE = new JDTJavaCompilerFactory();

  private final Map<ClassLoader, Map<String, byte[]>> caches = new WeakHashMap<ClassLoader, Map<String, byte[]>>();

  public static JDTJavaCompilerFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void resetCache(ClassLoader cl) {
    caches.remove(cl);
  }
}
