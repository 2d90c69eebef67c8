import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A one-line text field: draws its text clipped to a width with a blinking cursor while it is
 * active, moves the cursor with LEFT/RIGHT and gives its text URL-encoded for a search URL.
 */
class BaseItem {
  /** Time of the last key release; the cursor stays on while keys come in. */
  static long lastKeyTime;

  String text = "";
  String label = "";
  /** "|" while the blinking cursor is shown, "" while it is hidden. */
  String status = "";
  /** Text not yet confirmed, drawn after text. */
  String extra = "";

  private int cursor = 0;
  /** The text last drawn; new text puts the cursor after its end. */
  private String drawnText = "";
  private int width, height;

  BaseItem(final Image image, final String title, final String url, final int x, final int y) {
    this.label = title;
  }

  public void setActive(final boolean active) {
  }

  public boolean isStarted() {
    return false;
  }

  /**
   * Blinks the cursor; called every 200 ms while the field is active.
   */
  final void refresh() {
    if (System.currentTimeMillis() - lastKeyTime < 600 || status.length() == 0) {
      status = "|";
    } else {
      status = "";
    }
  }

  final void setSize(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  final void setText(final String text) {
    this.text = text;
    cursor = text.length();
  }

  /**
   * Moves the cursor: -3 (LEFT) one character back, -4 (RIGHT) one forward.
   */
  final void handleKey(final int keyCode) {
    if (keyCode == -3 && cursor > 0) {
      cursor--;
    } else if (keyCode == -4 && cursor < text.length()) {
      cursor++;
    }
    lastKeyTime = System.currentTimeMillis();
    status = "|";
  }

  /**
   * The text URL-encoded (UTF-8, space as '+') to append to the search URL prefix.
   */
  final String buildUrl() {
    StringBuffer url = new StringBuffer();
    byte[] bytes;
    try {
      bytes = text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      bytes = text.getBytes();
    }
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xFF;
      if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '~') {
        url.append((char) b);
      } else if (b == ' ') {
        url.append('+');
      } else {
        url.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 0xF));
      }
    }
    return url.toString();
  }

  /**
   * Draws the text from x, y clipped to width, scrolled so that the cursor stays in view; the
   * cursor shows while the field is active.
   */
  final void draw(final Graphics g, final int x, final int y, final int width) {
    if (text != drawnText) {
      drawnText = text;
      cursor = text.length();
    }
    int cursorX = g.getFont().stringWidth(text.substring(0, cursor));
    int offset = cursorX > width - 4 ? cursorX - (width - 4) : 0;
    g.setClip(x, y, width, g.getFont().getHeight());
    g.setColor(0, 0, 0);
    g.drawString(text + extra, x - offset, y, Graphics.TOP | Graphics.LEFT);
    if (isStarted() && status.length() > 0) {
      g.drawLine(x + cursorX - offset, y, x + cursorX - offset, y + g.getFont().getHeight() - 2);
    }
    g.setClip(0, 0, this.width, this.height);
  }
}
