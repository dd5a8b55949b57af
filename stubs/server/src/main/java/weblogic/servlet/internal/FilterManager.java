package weblogic.servlet.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import weblogic.j2ee.descriptor.FilterBean;
import weblogic.j2ee.descriptor.FilterMappingBean;
import weblogic.j2ee.descriptor.WebAppBean;

/**
 * Part of the server stand-in: the filters of a servlet context. registerServletFilters declares the
 * filters and mappings of the module's descriptor, preloadFilters makes, injects and initializes
 * each declared filter, and a request passes the filters mapped to its path (exactly or by "/*")
 * or to its servlet, in the order of their mappings, before the servlet.
 */
public class FilterManager {

  private final WebAppServletContext context;
  private final Map<String, DynamicFilterInfo> filters = new HashMap<String, DynamicFilterInfo>();
  private final List<DynamicFilterInfo> staticFilterList = new ArrayList<DynamicFilterInfo>();
  private final List<FilterInfo> filterPatternList = new ArrayList<FilterInfo>();
  private final List<FilterInfo> filterServletList = new ArrayList<FilterInfo>();

  FilterManager(WebAppServletContext context) {
    this.context = context;
  }

  void registerServletFilters(WebAppBean bean) {
    for (FilterBean filter : bean.getFilters()) {
      DynamicFilterInfo info = new DynamicFilterInfo(filter.getFilterName(), filter.getFilterClass());
      filters.put(info.getFilterName(), info);
      staticFilterList.add(info);
    }
    for (FilterMappingBean mapping : bean.getFilterMappings()) {
      registerFilterMapping(mapping);
    }
  }

  void registerFilterMapping(FilterMappingBean mapping) {
    for (String pattern : mapping.getUrlPatterns()) {
      filterPatternList.add(new FilterInfo(mapping.getFilterName(), pattern));
    }
    for (String servletName : mapping.getServletNames()) {
      filterServletList.add(new FilterInfo(mapping.getFilterName(), servletName));
    }
  }

  void preloadFilters() throws Exception {
    for (DynamicFilterInfo info : staticFilterList) {
      loadFilter(info);
    }
  }

  boolean loadFilter(DynamicFilterInfo info) throws Exception {
    info.filter = (Filter) context.getComponentCreator().getNewInstance(info.filterClass);
    info.filter.init(WebAppServletContext.stub(FilterConfig.class, "getFilterName", info.getFilterName()));
    return true;
  }

  FilterChain getFilterChain(ServletStubImpl stub, String path) throws Exception {
    List<Filter> chain = new ArrayList<Filter>();
    for (FilterInfo info : filterPatternList) {
      if (info.target.equals(path) || info.target.equals("/*")) {
        chain.add(filters.get(info.filterName).filter);
      }
    }
    for (FilterInfo info : filterServletList) {
      if (info.target.equals(stub.getServletName())) {
        chain.add(filters.get(info.filterName).filter);
      }
    }
    return chain(chain.iterator(), stub.getServlet());
  }

  private static FilterChain chain(final Iterator<Filter> filters, final Servlet servlet) {
    return new FilterChain() {
      public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        if (filters.hasNext()) {
          filters.next().doFilter(request, response, this);
        } else {
          servlet.service(request, response);
        }
      }
    };
  }

  /** A declared filter and, once loaded, its instance. */
  static class DynamicFilterInfo {
    private final String filterName;
    private final String filterClass;
    private Filter filter;

    DynamicFilterInfo(String filterName, String filterClass) {
      this.filterName = filterName;
      this.filterClass = filterClass;
    }

    String getFilterName() {
      return filterName;
    }
  }

  /** A filter mapping: the filter, and the url-pattern or servlet name it is mapped to. */
  static class FilterInfo {
    private final String filterName;
    private final String target;

    FilterInfo(String filterName, String target) {
      this.filterName = filterName;
      this.target = target;
    }
  }
}
