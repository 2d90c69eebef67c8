/**
 * Name and value of one attribute of a start tag.
 */
public final class Attribute {
  String name;
  String value;

  Attribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String value() {
    return value;
  }
}
