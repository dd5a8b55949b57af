package weblogic.jaxrs.server.portable.servlet;

import javax.ws.rs.core.Application;

/**
 * Part of the server stand-in: the server's JAX-RS servlet, a Jersey 1 servlet over the given
 * application.
 */
public class ServletContainer extends com.sun.jersey.spi.container.servlet.ServletContainer {

  public ServletContainer(Application application) {
    super(application);
  }
}
