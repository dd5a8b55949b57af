package weblogic.application;

/** Part of the server stand-in: an extension of a module, run in the steps of its module (each step does nothing unless the extension says otherwise). */
public abstract class ModuleExtension {

  public void prepare() throws Exception {
  }

  public void postPrepare() throws Exception {
  }

  public void activate() throws Exception {
  }

  public void unprepare() {
  }
}
