package weblogic.ejb.spi;

/** Part of the server stand-in: a bean that cannot be deployed. */
public class WLDeploymentException extends Exception {
  public WLDeploymentException(String message, Throwable cause) {
    super(message, cause);
  }
}
