public final class Crc32 {
  int crc = 0;
  int polynomial = 0xEDB88320;

  public final void update(byte[] buf) {
    // Undoes the final inversion of the last call, so each call goes on from the bytes before.
    crc = crc ^ 0xFFFFFFFF;
    for (int n = 0; n < buf.length; n++) {
      // Masking drops the byte's sign extension and keeps only the low eight bits of crc.
      int c = (crc ^ buf[n]) & 0x000000FF;
      for (int k = 0; k < 8; k++) {
        if ((c & 1) == 1) {
          c = polynomial ^ (c >>> 1);
        } else {
          c = c >>> 1;
        }
      }
      crc = (crc >>> 8) ^ c;
    }
    crc = crc ^ 0xFFFFFFFF;
  }
}
