package weblogic.utils.enumerations;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Part of the server stand-in: an enumeration of nothing.
 */
public class EmptyEnumerator implements Enumeration<Object> {

  public static final EmptyEnumerator EMPTY = new EmptyEnumerator();

  public boolean hasMoreElements() {
    return false;
  }

  public Object nextElement() {
    throw new NoSuchElementException();
  }
}
