package weblogic;

/**
 * Part of the server stand-in: the EJB compiler's entry class. The plug-in looks for its class file
 * to tell a full server from a client jar.
 */
public class appc {
  public static void main(String[] args) {
    System.out.println("appc: nothing to compile in the stand-in");
  }
}
