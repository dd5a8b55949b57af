package weblogic.j2ee.descriptor;

/**
 * Part of the server stand-in: a filter of a web descriptor.
 */
public class FilterBean {

  private final String filterName;
  private final String filterClass;

  public FilterBean(String filterName, String filterClass) {
    this.filterName = filterName;
    this.filterClass = filterClass;
  }

  public String getFilterName() {
    return filterName;
  }

  public String getFilterClass() {
    return filterClass;
  }
}
