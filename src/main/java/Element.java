import java.util.Vector;

/**
 * Start tag of an element with its attributes; the parent its EndTag holds.
 */
public class Element extends Tag {

  String name;
  Vector attributes = new Vector();

  public Element(int line, String name) {
    super(line, null);
    this.name = name;
  }

  public int kind() {
    return 64;
  }

  public final String getName() {
    return name;
  }

  public Attribute attribute(String name) {
    for (int i = 0; i < attributes.size(); i++) {
      Attribute attribute = (Attribute) attributes.elementAt(i);
      if (attribute.name.equals(name)) {
        return attribute;
      }
    }
    return null;
  }
}
