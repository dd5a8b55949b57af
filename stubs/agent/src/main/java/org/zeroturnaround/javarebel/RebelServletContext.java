package org.zeroturnaround.javarebel;

/** Stand-in SDK: marks the server's servlet context; the agent adds it to the server's servlet context class. */
public interface RebelServletContext {
}
