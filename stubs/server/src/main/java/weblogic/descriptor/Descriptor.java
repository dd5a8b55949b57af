package weblogic.descriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the server stand-in: a descriptor over its root bean, whose text (one line per element)
 * stands for its content. A clone keeps the text of the moment; computeDiff lists the lines that
 * differ from those of another descriptor.
 */
public class Descriptor implements Cloneable {

  private final DescriptorBean root;
  private final String snapshot;

  public Descriptor(DescriptorBean root) {
    this(root, null);
  }

  private Descriptor(DescriptorBean root, String snapshot) {
    this.root = root;
    this.snapshot = snapshot;
  }

  public DescriptorBean getRootBean() {
    return root;
  }

  private List<String> lines() {
    return Arrays.asList((snapshot != null ? snapshot : String.valueOf(root)).split("\n"));
  }

  public Descriptor clone() {
    return new Descriptor(root, String.valueOf(root));
  }

  public List<String> computeDiff(Descriptor other) {
    List<String> diff = new ArrayList<String>(lines());
    diff.removeAll(other.lines());
    List<String> gone = new ArrayList<String>(other.lines());
    gone.removeAll(lines());
    diff.addAll(gone);
    return diff;
  }
}
