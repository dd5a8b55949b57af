package org.zeroturnaround.javarebel;

/** Stand-in SDK: a plug-in that the agent activates at start. */
public interface Plugin {
  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  void preinit();

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
