/**
 * End tag of an element.
 */
public class EndTag extends Tag {

  Element parent;
  String content;
  String name;

  public EndTag(int line, Element parent, String content, String name) {
    super(line, null);
    this.parent = parent;
    // A null content is replaced by the empty string, so this field is never null after
    // construction, whatever the caller passes.
    this.content = content == null ? "" : content;
    this.name = name;
  }

  public int kind() {
    return 16;
  }

  public final String getName() {
    return name;
  }

  public String toString() {
    return "EndTag </" + name + ">";
  }
}
