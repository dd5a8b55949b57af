package weblogic.application;

/** Part of the server stand-in: a module of an application, as its module extensions see it. */
public interface Module {
  String getId();
}
