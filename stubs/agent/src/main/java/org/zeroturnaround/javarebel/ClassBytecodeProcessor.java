package org.zeroturnaround.javarebel;

/** Stand-in SDK: rewrites the bytecode of a class while it loads; null or the same bytes leave it as it is. */
public interface ClassBytecodeProcessor {
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
