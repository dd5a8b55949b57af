package org.zeroturnaround.javarebel.myfaces;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;

/** Stand-in SDK: remembers, per servlet context, which annotated classes were found in jars (not in workspace folders). */
public class ClassSourceTracker {

  private static final Logger log = LoggerFactory.getLogger("ClassSourceTracker");
  private static final Map<RebelServletContext, Set<String>> JAR_CLASSES =
      Collections.synchronizedMap(new WeakHashMap<RebelServletContext, Set<String>>());

  public static void recordJarClasses(RebelServletContext ctx, Set<String> classNames, String origin) {
    synchronized (JAR_CLASSES) {
      Set<String> known = JAR_CLASSES.get(ctx);
      if (known == null) {
        known = new HashSet<String>();
        JAR_CLASSES.put(ctx, known);
      }
      known.addAll(classNames);
    }
    log.trace("{} recorded jar classes {}", origin, classNames);
  }
}
