import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 encoding and decoding, used to keep binary data as strings in the record store.
 */
public final class Base64 {
  private static char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  /**
   * Encodes a byte array into BASE64 using ALPHABET, breaking the line after every 15 groups.
   */
  public static String encode(byte[] rawData) {
    int numBytes = rawData.length;
    int currentByte;
    int value;
    // The capacity is only an estimate; StringBuffer grows as output needs.
    StringBuffer result = new StringBuffer(rawData.length * 3 / 2);
    int counter = 0;
    for (currentByte = 0; currentByte <= numBytes - 3; currentByte += 3) {
      value = ((rawData[currentByte] & 0xFF) << 16) | ((rawData[currentByte + 1] & 0xFF) << 8) | (rawData[currentByte + 2] & 0xFF);
      result.append((ALPHABET[(value >> 18) & 0x3F]));
      result.append((ALPHABET[(value >> 12) & 0x3F]));
      result.append((ALPHABET[(value >> 6) & 0x3F]));
      result.append((ALPHABET[(value) & 0x3F]));
      // Inserts CRLF after every 15 groups, which is 60 characters or 45 input bytes per line.
      if (counter++ >= 14) {
        counter = 0;
        result.append("\r\n");
      }
    }
    // With two bytes left the output gets three characters and "="; with one byte left it gets two
    // and "==". No leftover adds nothing, so empty input gives "".
    if (currentByte == numBytes + 0 - 2) {
      value = ((rawData[currentByte] & 0xFF) << 16) | ((rawData[currentByte + 1] & 0xFF) << 8);
      result.append((ALPHABET[(value >> 18) & 0x3F]));
      result.append((ALPHABET[(value >> 12) & 0x3F]));
      result.append((ALPHABET[(value >> 6) & 0x3F]));
      result.append("=");
    } else if (currentByte == numBytes + 0 - 1) {
      value = ((rawData[currentByte] & 0xFF) << 16);
      result.append((ALPHABET[(value >> 18) & 0x3F]));
      result.append((ALPHABET[(value >> 12) & 0x3F]));
      result.append("==");
    }
    return result.toString();
  }

  private static int decodeChar(char chr) {
    if ((chr >= 'A') && (chr <= 'Z')) {
      return chr - 'A';
    }
    if ((chr >= 'a') && (chr <= 'z')) {
      return chr - 'a' + 26;
    }
    if ((chr >= '0') && (chr <= '9')) {
      return chr - '0' + 26 + 26;
    }
    switch (chr) {
      case '+':
        return 62;
      case '/':
        return 63;
      // Padding decodes as zero so the group still computes; decodeTo stops at it.
      case '=':
        return 0;
      default:
        throw new RuntimeException("unexpected code: " + chr);
    }

  }

  /**
   * Decodes the given Base64 encoded String to a new byte array. The byte array holds the
   * binary representation of the given string.
   */
  public final byte[] decode(String data) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      decodeTo(data, bos);
    }
    catch (IOException e) {
      throw new RuntimeException();
    }
    byte[] decodedBytes = bos.toByteArray();
    try {
      bos.close();
    }
    catch (IOException ex) {
      System.err.println("Error while decoding BASE64: " + ex.toString());
    }
    return decodedBytes;
  }

  /**
   * Decodes Base64 group by group until the end of the string or the first padding character.
   */
  private void decodeTo(String s, OutputStream out) throws IOException {
    int index = 0;
    int length = s.length();
    while (true) {
      // Skipping everything up to ' ' also removes the CRLF that encode inserts between groups.
      while (index < length && s.charAt(index) <= ' ') {
        index++; // skip whitespace
      }
      if (index == length) {
        return;
      }
      // Reads four characters at once, so input without whitespace must be a multiple of 4.
      // Whitespace is skipped only between groups.
      int value = (decodeChar(s.charAt(index)) << 18) + (decodeChar(s.charAt(index + 1)) << 12) + (decodeChar(s.charAt(index + 2)) << 6) + decodeChar(s.charAt(index + 3));
      out.write((value >> 16) & 0xff);
      // Padding in the third position yields one byte and in the fourth yields two. Decoding ends
      // at the first padded group.
      if (s.charAt(index + 2) == '=') {
        return;
      }
      out.write((value >> 8) & 0xff);
      if (s.charAt(index + 3) == '=') {
        return;
      }
      out.write((value) & 0xff);
      index += 4;
    }
  }

}
