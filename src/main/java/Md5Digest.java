/**
 * Computes MD5 digests as a BlockDigest subclass. processBlock packs four bytes from inOff into
 * one little-endian word of x, and once 16 words are collected processBuffer runs four rounds of
 * 16 steps and adds the result into the chaining values a to d. processLength places the 64-bit
 * bit count in the last two words. digest calls the inherited finish, writes a to d as 16
 * little-endian bytes and then resets, so the same instance can hash another message.
 */
public final class Md5Digest extends BlockDigest
{
  /**
   * Chaining values carried from block to block and written out by digest.
   */
  private int a;
  private int b;
  private int c;
  private int d;
  /**
   * Current 64-byte block held as 16 words; xOff counts the words filled so far.
   */
  private int[] x = new int[16];
  private int xOff;
  
  public Md5Digest()
  {
    reset();
  }
  
  protected final void processBlock(byte[] in, int inOff)
  {
    // Little-endian packing: bytes 01 02 03 04 give 0x04030201. The & 0xFF stops negative bytes
    // from sign-extending into the higher bits.
    this.x[(this.xOff++)] = ((in[inOff] & 0xFF) | (in[(inOff + 1)] & 0xFF) << 8 | (in[(inOff + 2)] & 0xFF) << 16 | (in[(inOff + 3)] & 0xFF) << 24);
    if (this.xOff == 16) {
      processBuffer();
    }
  }
  
  /**
   * xOff can only be 15 here at most, because processBlock empties the buffer at 16. If word 14 is
   * taken, the block is hashed first so the bit count goes at the end of a fresh zeroed block, low
   * 32 bits in word 14 and high bits in word 15.
   */
  protected final void processLength(long bitLength) {
    if (this.xOff > 14) {
      processBuffer();
    }
    
    this.x[14] = ((int)bitLength);
    this.x[15] = ((int)(bitLength >>> 32));
  }
  
  private static void writeIntLE(int i, byte[] out, int off) {
    out[off] = ((byte)i);
    out[(off + 1)] = ((byte)(i >>> 8));
    out[(off + 2)] = ((byte)(i >>> 16));
    // Using >> rather than >>> changes nothing, because the cast keeps only the low 8 bits.
    out[(off + 3)] = ((byte)(i >> 24));
  }
  
  // the result is written to out from outOff
  public final int digest(byte[] out, int outOff) {
    finish();
    
    writeIntLE(this.a, out, outOff);
    writeIntLE(this.b, out, outOff + 4);
    writeIntLE(this.c, out, outOff + 8);
    writeIntLE(this.d, out, outOff + 12);
    
    // Resetting after output prepares the instance for a new message.
    reset();
    
    return 16;
  }
  
  public final void reset() {
    super.reset();
    
    // The MD5 initial chaining values, written in decimal.
    this.a = 1732584193;
    this.b = -271733879;
    this.c = -1732584194;
    this.d = 271733878;
    
    this.xOff = 0;
    for (int i = 0; i != this.x.length; i++) {
      this.x[i] = 0;
    }
  }
  
  private static int rotateLeft(int x, int n) {
    // For the shifts used here (4 to 23), >>> 32 - n brings the top n bits down to the bottom with
    // zero fill.
    return x << n | x >>> 32 - n;
  }
  
  private static int funcF(int x, int y, int z) {
    // x ^ 0xFFFFFFFF is bitwise NOT, so each bit comes from y where x has a 1 and from z where x
    // has a 0.
    return x & y | (x ^ 0xFFFFFFFF) & z;
  }
  
  private static int funcG(int x, int y, int z) {
    // Each bit comes from x where z has a 1 and from y where z has a 0.
    return x & z | y & (z ^ 0xFFFFFFFF);
  }
  

  protected final void processBuffer()
  {
    int AA = this.a;
    int BB = this.b;
    int CC = this.c;
    int DD = this.d;
    
    // Round 1 uses funcF, rotations 7, 12, 17 and 22, and words 0 to 15 in order. Names lag one
    // register behind: each line's b value is the new a, a is the new d, d is the new c and c is
    // the new b.
    int b1 = rotateLeft(AA + funcF(BB, CC, DD) + this.x[0] + -680876936, 7) + BB;int a1 = rotateLeft(DD + funcF(b1, BB, CC) + this.x[1] + -389564586, 12) + b1;int d1 = rotateLeft(CC + funcF(a1, b1, BB) + this.x[2] + 606105819, 17) + a1;int c1 = rotateLeft(BB + funcF(d1, a1, b1) + this.x[3] + -1044525330, 22) + d1;
    int b2 = rotateLeft(b1 + funcF(c1, d1, a1) + this.x[4] + -176418897, 7) + c1;int a2 = rotateLeft(a1 + funcF(b2, c1, d1) + this.x[5] + 1200080426, 12) + b2;int d2 = rotateLeft(d1 + funcF(a2, b2, c1) + this.x[6] + -1473231341, 17) + a2;int c2 = rotateLeft(c1 + funcF(d2, a2, b2) + this.x[7] + -45705983, 22) + d2;
    int b3 = rotateLeft(b2 + funcF(c2, d2, a2) + this.x[8] + 1770035416, 7) + c2;int a3 = rotateLeft(a2 + funcF(b3, c2, d2) + this.x[9] + -1958414417, 12) + b3;int d3 = rotateLeft(d2 + funcF(a3, b3, c2) + this.x[10] + -42063, 17) + a3;int c3 = rotateLeft(c2 + funcF(d3, a3, b3) + this.x[11] + -1990404162, 22) + d3;
    int b4 = rotateLeft(b3 + funcF(c3, d3, a3) + this.x[12] + 1804603682, 7) + c3;int a4 = rotateLeft(a3 + funcF(b4, c3, d3) + this.x[13] + -40341101, 12) + b4;int d4 = rotateLeft(d3 + funcF(a4, b4, c3) + this.x[14] + -1502002290, 17) + a4;int c4 = rotateLeft(c3 + funcF(d4, a4, b4) + this.x[15] + 1236535329, 22) + d4;
    





    // Round 2 uses funcG, rotations 5, 9, 14 and 20, and word (1 + 5i) mod 16 for step i, giving
    // 1, 6, 11, 0, 5 and so on.
    int b5 = rotateLeft(b4 + funcG(c4, d4, a4) + this.x[1] + -165796510, 5) + c4;int a5 = rotateLeft(a4 + funcG(b5, c4, d4) + this.x[6] + -1069501632, 9) + b5;int d5 = rotateLeft(d4 + funcG(a5, b5, c4) + this.x[11] + 643717713, 14) + a5;int c5 = rotateLeft(c4 + funcG(d5, a5, b5) + this.x[0] + -373897302, 20) + d5;
    int b6 = rotateLeft(b5 + funcG(c5, d5, a5) + this.x[5] + -701558691, 5) + c5;int a6 = rotateLeft(a5 + funcG(b6, c5, d5) + this.x[10] + 38016083, 9) + b6;int d6 = rotateLeft(d5 + funcG(a6, b6, c5) + this.x[15] + -660478335, 14) + a6;int c6 = rotateLeft(c5 + funcG(d6, a6, b6) + this.x[4] + -405537848, 20) + d6;
    int b7 = rotateLeft(b6 + funcG(c6, d6, a6) + this.x[9] + 568446438, 5) + c6;int a7 = rotateLeft(a6 + funcG(b7, c6, d6) + this.x[14] + -1019803690, 9) + b7;int d7 = rotateLeft(d6 + funcG(a7, b7, c6) + this.x[3] + -187363961, 14) + a7;int c7 = rotateLeft(c6 + funcG(d7, a7, b7) + this.x[8] + 1163531501, 20) + d7;
    int b8 = rotateLeft(b7 + funcG(c7, d7, a7) + this.x[13] + -1444681467, 5) + c7;int a8 = rotateLeft(a7 + funcG(b8, c7, d7) + this.x[2] + -51403784, 9) + b8;int d8 = rotateLeft(d7 + funcG(a8, b8, c7) + this.x[7] + 1735328473, 14) + a8;int c8 = rotateLeft(c7 + funcG(d8, a8, b8) + this.x[12] + -1926607734, 20) + d8;
    






    // Round 3 XORs the three values, uses rotations 4, 11, 16 and 23, and word (5 + 3i) mod 16: 5,
    // 8, 11, 14, 1 and so on.
    int b9 = rotateLeft(b8 + (c8 ^ d8 ^ a8) + this.x[5] + -378558, 4) + c8;int a9 = rotateLeft(a8 + (b9 ^ c8 ^ d8) + this.x[8] + -2022574463, 11) + b9;int d9 = rotateLeft(d8 + (a9 ^ b9 ^ c8) + this.x[11] + 1839030562, 16) + a9;int c9 = rotateLeft(c8 + (d9 ^ a9 ^ b9) + this.x[14] + -35309556, 23) + d9;
    int b10 = rotateLeft(b9 + (c9 ^ d9 ^ a9) + this.x[1] + -1530992060, 4) + c9;int a10 = rotateLeft(a9 + (b10 ^ c9 ^ d9) + this.x[4] + 1272893353, 11) + b10;int d10 = rotateLeft(d9 + (a10 ^ b10 ^ c9) + this.x[7] + -155497632, 16) + a10;int c10 = rotateLeft(c9 + (d10 ^ a10 ^ b10) + this.x[10] + -1094730640, 23) + d10;
    int b11 = rotateLeft(b10 + (c10 ^ d10 ^ a10) + this.x[13] + 681279174, 4) + c10;int a11 = rotateLeft(a10 + (b11 ^ c10 ^ d10) + this.x[0] + -358537222, 11) + b11;int d11 = rotateLeft(d10 + (a11 ^ b11 ^ c10) + this.x[3] + -722521979, 16) + a11;int c11 = rotateLeft(c10 + (d11 ^ a11 ^ b11) + this.x[6] + 76029189, 23) + d11;
    int b12 = rotateLeft(b11 + (c11 ^ d11 ^ a11) + this.x[9] + -640364487, 4) + c11;int a12 = rotateLeft(a11 + (b12 ^ c11 ^ d11) + this.x[12] + -421815835, 11) + b12;int d12 = rotateLeft(d11 + (a12 ^ b12 ^ c11) + this.x[15] + 530742520, 16) + a12;int c12 = rotateLeft(c11 + (d12 ^ a12 ^ b12) + this.x[2] + -995338651, 23) + d12;
    






    // Round 4 computes y ^ (x | ~z); ^ binds tighter than |, so the NOT applies to the third value
    // alone. Rotations are 6, 10, 15 and 21, and the word is 7i mod 16: 0, 7, 14, 5 and so on.
    int b13 = rotateLeft(b12 + (d12 ^ (c12 | a12 ^ 0xFFFFFFFF)) + this.x[0] + -198630844, 6) + c12;int a13 = rotateLeft(a12 + (c12 ^ (b13 | d12 ^ 0xFFFFFFFF)) + this.x[7] + 1126891415, 10) + b13;int d13 = rotateLeft(d12 + (b13 ^ (a13 | c12 ^ 0xFFFFFFFF)) + this.x[14] + -1416354905, 15) + a13;int c13 = rotateLeft(c12 + (a13 ^ (d13 | b13 ^ 0xFFFFFFFF)) + this.x[5] + -57434055, 21) + d13;
    int b14 = rotateLeft(b13 + (d13 ^ (c13 | a13 ^ 0xFFFFFFFF)) + this.x[12] + 1700485571, 6) + c13;int a14 = rotateLeft(a13 + (c13 ^ (b14 | d13 ^ 0xFFFFFFFF)) + this.x[3] + -1894986606, 10) + b14;int d14 = rotateLeft(d13 + (b14 ^ (a14 | c13 ^ 0xFFFFFFFF)) + this.x[10] + -1051523, 15) + a14;int c14 = rotateLeft(c13 + (a14 ^ (d14 | b14 ^ 0xFFFFFFFF)) + this.x[1] + -2054922799, 21) + d14;
    int b15 = rotateLeft(b14 + (d14 ^ (c14 | a14 ^ 0xFFFFFFFF)) + this.x[8] + 1873313359, 6) + c14;int a15 = rotateLeft(a14 + (c14 ^ (b15 | d14 ^ 0xFFFFFFFF)) + this.x[15] + -30611744, 10) + b15;int d15 = rotateLeft(d14 + (b15 ^ (a15 | c14 ^ 0xFFFFFFFF)) + this.x[6] + -1560198380, 15) + a15;int c15 = rotateLeft(c14 + (a15 ^ (d15 | b15 ^ 0xFFFFFFFF)) + this.x[13] + 1309151649, 21) + d15;
    int b16 = rotateLeft(b15 + (d15 ^ (c15 | a15 ^ 0xFFFFFFFF)) + this.x[4] + -145523070, 6) + c15;int a16 = rotateLeft(a15 + (c15 ^ (b16 | d15 ^ 0xFFFFFFFF)) + this.x[11] + -1120210379, 10) + b16;int d16 = rotateLeft(d15 + (b16 ^ (a16 | c15 ^ 0xFFFFFFFF)) + this.x[2] + 718787259, 15) + a16;int c16 = rotateLeft(c15 + (a16 ^ (d16 | b16 ^ 0xFFFFFFFF)) + this.x[9] + -343485551, 21) + d16;
    

    // Because of the lagging names, a takes b16, b takes c16, c takes d16 and d takes a16; int
    // addition wraps modulo 2^32.
    this.a += b16;
    this.b += c16;
    this.c += d16;
    this.d += a16;
    

    // Zeroing x gives processBlock an empty block to fill and leaves zeros in the words that
    // padding and processLength do not write.
    this.xOff = 0;
    for (int i = 0; i != this.x.length; i++) {
      this.x[i] = 0;
    }
  }
}
