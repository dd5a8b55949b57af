package weblogic.servlet.internal;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletSecurityElement;

/**
 * Part of the server stand-in: the registration of a servlet of a servlet context (servlet API);
 * addMapping maps url-patterns to it as the descriptor's mappings are. Init parameters, security
 * and the like are not kept.
 */
public class ServletRegistrationImpl implements ServletRegistration.Dynamic {

  private final WebAppServletContext context;
  private final ServletStubImpl stub;

  ServletRegistrationImpl(WebAppServletContext context, ServletStubImpl stub) {
    this.context = context;
    this.stub = stub;
  }

  public String getName() {
    return stub.getServletName();
  }

  public String getClassName() {
    return stub.getClassName();
  }

  /**
   * The servlet API returns the patterns already mapped to another servlet; this stub always
   * returns an empty set and leaves any conflict to the context's registerServletMapping.
   */
  public Set<String> addMapping(String... urlPatterns) {
    for (String pattern : urlPatterns) {
      context.registerServletMapping(stub.getServletName(), pattern);
    }
    return Collections.emptySet();
  }

  public Collection<String> getMappings() {
    return context.getServletMappings(stub);
  }

  public String getRunAsRole() { return null; }
  public boolean setInitParameter(String name, String value) { return false; }
  public String getInitParameter(String name) { return null; }
  public Set<String> setInitParameters(Map<String, String> initParameters) { return Collections.emptySet(); }
  public Map<String, String> getInitParameters() { return Collections.emptyMap(); }
  public void setAsyncSupported(boolean isAsyncSupported) {}
  public void setLoadOnStartup(int loadOnStartup) {}
  public Set<String> setServletSecurity(ServletSecurityElement constraint) { return Collections.emptySet(); }
  public void setMultipartConfig(MultipartConfigElement multipartConfig) {}
  public void setRunAsRole(String roleName) {}
}
