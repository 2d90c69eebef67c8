import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads a feed one Tag at a time. The XML declaration, comments, processing instructions and text
 * that is only white space give no Tag; a self-closing tag gives its start tag and then its end
 * tag. line and column follow the position in the input, for LoadException.
 */
public final class ParserContext {
  int line = 1;
  int column = 0;

  private final Reader reader;
  /** Character read ahead, -2 for none. */
  private int ahead = -2;
  /** Start tags not yet closed, innermost last. */
  private final Vector open = new Vector();
  /** End tag of a self-closing tag, returned by the next call. */
  private EndTag pending;

  public ParserContext(Reader reader) {
    this.reader = reader;
  }

  /**
   * Returns the next token; at the end of the document it keeps returning kind 8.
   */
  public Tag next() throws IOException {
    if (pending != null) {
      Tag tag = pending;
      pending = null;
      return tag;
    }
    while (true) {
      int c = peek();
      if (c == -1) {
        if (!open.isEmpty()) {
          throw new LoadException(this, "input ends inside <" + ((Element) open.lastElement()).name + ">", null);
        }
        return new Tag(line, null);
      }
      if (c != '<') {
        String text = readUntil('<', false);
        if (text.trim().length() > 0) {
          return new Tag(line, text);
        }
        continue;
      }
      read();
      c = peek();
      if (c == '?') {
        skipPast("?>");
      } else if (c == '!') {
        read();
        skipPast(peek() == '-' ? "-->" : ">");
      } else if (c == '/') {
        read();
        String name = readName();
        skipSpace();
        expect('>');
        if (open.isEmpty() || !((Element) open.lastElement()).name.equals(name)) {
          throw new LoadException(this, "unexpected </" + name + ">", null);
        }
        Element parent = (Element) open.lastElement();
        open.removeElementAt(open.size() - 1);
        return new EndTag(line, parent, null, name);
      } else {
        return readStartTag();
      }
    }
  }

  private Tag readStartTag() throws IOException {
    Element element = new Element(line, readName());
    while (true) {
      skipSpace();
      int c = peek();
      if (c == '/') {
        read();
        expect('>');
        pending = new EndTag(line, element, null, element.name);
        return element;
      }
      if (c == '>') {
        read();
        open.addElement(element);
        return element;
      }
      String name = readName();
      skipSpace();
      expect('=');
      skipSpace();
      int quote = read();
      if (quote != '"' && quote != '\'') {
        throw new LoadException(this, "attribute " + name + " has no quoted value", null);
      }
      element.attributes.addElement(new Attribute(name, readUntil(quote, true)));
    }
  }

  private int peek() throws IOException {
    if (ahead == -2) {
      ahead = reader.read();
    }
    return ahead;
  }

  private int read() throws IOException {
    int c = peek();
    ahead = -2;
    if (c == '\n') {
      line++;
      column = 0;
    } else if (c != -1) {
      column++;
    }
    return c;
  }

  private void expect(char wanted) throws IOException {
    int c = read();
    if (c != wanted) {
      throw new LoadException(this, "expected '" + wanted + "'" + (c == -1 ? " before the end" : ""), null);
    }
  }

  private void skipSpace() throws IOException {
    while (peek() == ' ' || peek() == '\t' || peek() == '\r' || peek() == '\n') {
      read();
    }
  }

  private void skipPast(String end) throws IOException {
    int matched = 0;
    while (matched < end.length()) {
      int c = read();
      if (c == -1) {
        throw new LoadException(this, "expected " + end + " before the end", null);
      }
      matched = c == end.charAt(matched) ? matched + 1 : (c == end.charAt(0) ? 1 : 0);
    }
  }

  private String readName() throws IOException {
    StringBuffer name = new StringBuffer();
    int c = peek();
    while (c != -1 && c != '>' && c != '/' && c != '=' && c != ' ' && c != '\t' && c != '\r' && c != '\n') {
      name.append((char) read());
      c = peek();
    }
    if (name.length() == 0) {
      throw new LoadException(this, "name expected", null);
    }
    return name.toString();
  }

  /**
   * Reads up to the stop character with entities decoded. Text stops before it, or at the end of
   * the input; an attribute value consumes it and must find it.
   */
  private String readUntil(int stop, boolean consume) throws IOException {
    StringBuffer text = new StringBuffer();
    while (true) {
      int c = peek();
      if (c == stop) {
        if (consume) {
          read();
        }
        return text.toString();
      }
      if (c == -1) {
        if (consume) {
          throw new LoadException(this, "input ends inside a value", null);
        }
        return text.toString();
      }
      read();
      if (c == '&') {
        StringBuffer entity = new StringBuffer();
        while (peek() != ';' && peek() != -1 && peek() != stop && entity.length() < 10) {
          entity.append((char) read());
        }
        String name = entity.toString();
        if (peek() != ';') {
          text.append('&').append(name);
        } else {
          read();
          text.append(decodeEntity(name));
        }
      } else {
        text.append((char) c);
      }
    }
  }

  private static String decodeEntity(String name) {
    if (name.equals("lt")) return "<";
    if (name.equals("gt")) return ">";
    if (name.equals("amp")) return "&";
    if (name.equals("quot")) return "\"";
    if (name.equals("apos")) return "'";
    try {
      if (name.startsWith("#x") || name.startsWith("#X")) {
        return String.valueOf((char) Integer.parseInt(name.substring(2), 16));
      }
      if (name.startsWith("#")) {
        return String.valueOf((char) Integer.parseInt(name.substring(1)));
      }
    } catch (NumberFormatException ex) {
      // not a character reference: kept as it stands
    }
    return "&" + name + ";";
  }
}
