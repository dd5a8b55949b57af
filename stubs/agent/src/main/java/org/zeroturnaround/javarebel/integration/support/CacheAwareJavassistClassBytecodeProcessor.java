package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;

import javassist.ClassPool;

/**
 * Stand-in SDK: a javassist processor that says what its output depends on (its CachingPolicy), so
 * that patched bytecode could be cached between runs. The stand-in caches nothing: it logs the
 * policy at trace level after the processor ran.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /** What the patched bytecode depends on besides the class itself. */
  public static class CachingPolicy {
    public static final CachingPolicy NEVER = new CachingPolicy("never");

    private final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy("flags " + Arrays.toString(flags));
    }

    public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
      StringBuilder sb = new StringBuilder("classes");
      for (String name : classNames) {
        sb.append(' ').append(name).append(cp.getOrNull(name) != null ? "+" : "-");
      }
      return new CachingPolicy(sb.toString());
    }

    public String toString() {
      return key;
    }
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp);
  }

  /** Whether a class name that the processor looks up counts among what its output depends on. */
  public boolean acceptPathAsClass(String classname) {
    return !classname.startsWith("java.");
  }

  protected String describe(ClassPool cp, ClassLoader cl) {
    return "caching policy: " + getCachingPolicy(cp, cl);
  }
}
