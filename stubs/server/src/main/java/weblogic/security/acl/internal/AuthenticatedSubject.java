package weblogic.security.acl.internal;

/** Part of the server stand-in: a signed-in user (the one who deploys, here). */
public class AuthenticatedSubject {

  private final String name;

  public AuthenticatedSubject(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
