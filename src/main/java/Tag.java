/**
 * One token of a feed: a start tag (Element), an end tag (EndTag), a text or the end of the
 * document.
 */
public class Tag {

  int line;
  String content;

  /**
   * A text token when content is not null; with null content, the end of the document.
   */
  public Tag(int line, String content) {
    this.line = line;
    this.content = content;
  }

  /**
   * 64 start tag, 16 end tag, 128 text, 8 end of document.
   */
  public int kind() {
    return content == null ? 8 : 128;
  }

  public String text() {
    return content;
  }

  public String name() {
    return getName();
  }

  public String getName() {
    return null;
  }

  public Attribute attribute(String name) {
    return null;
  }
}
