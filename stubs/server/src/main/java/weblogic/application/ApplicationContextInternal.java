package weblogic.application;

/** Part of the server stand-in: the context of a deployed application, as its modules and their extensions see it. */
public interface ApplicationContextInternal {
  String getApplicationId();
}
