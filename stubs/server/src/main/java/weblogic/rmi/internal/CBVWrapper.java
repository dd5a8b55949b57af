package weblogic.rmi.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Part of the server stand-in: the base of generated call-by-value wrappers. A wrapper implements the
 * remote interfaces of an object and calls it with copies of the arguments, as a call over the wire
 * would.
 */
public abstract class CBVWrapper {

  private final Object delegate;

  protected CBVWrapper(Object delegate) {
    this.delegate = delegate;
  }

  protected Object getDelegate() {
    return delegate;
  }

  /** A copy of the value made through serialization, its classes taken from the wrapper's loader. */
  protected Object copy(Object value) throws IOException, ClassNotFoundException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(value);
    }
    return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
      protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
        return Class.forName(desc.getName(), false, CBVWrapper.this.getClass().getClassLoader());
      }
    }.readObject();
  }
}
