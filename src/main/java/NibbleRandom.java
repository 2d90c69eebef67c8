import java.util.Random;

public final class NibbleRandom extends Random {
  /**
   * Returns a value between 0 and 15; the arguments are not used.
   */
  public final int nextNibble(final int min, final int max) {
    // next(15) gives 0 to 32767; retries draw 7 bits until at most 15.
    int nibble = super.next(15);
    while ((nibble < 0 || nibble > 0xF)) {
      nibble = super.next(7);
    }
    return nibble;
  }
}
