package weblogic.j2ee.descriptor;

/** Part of the server stand-in: the web module of an application descriptor's module (its web-uri). */
public class WebBean {

  private String webUri;

  public String getWebUri() {
    return webUri;
  }

  public void setWebUri(String webUri) {
    this.webUri = webUri;
  }
}
