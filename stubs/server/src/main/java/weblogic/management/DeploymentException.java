package weblogic.management;

/** Part of the server stand-in: a deployment that failed. */
public class DeploymentException extends Exception {

  public DeploymentException(String message, Throwable cause) {
    super(message, cause);
  }
}
