/**
 * Buffers input into 4-byte blocks for the subclass. finish appends 128 and then zeros to the
 * block boundary before passing the bit length. For example, 5 bytes give 40 bits, then a pad byte
 * and two zeros.
 */
public abstract class BlockDigest {
	
	/** Used to buffer remainder of data */
    private byte[] block = new byte[4];
    
    /** Number of bytes in the buffer */
    private int blockOffset = 0;
    
    /** Count of data processed */
    private long byteCount;

    protected BlockDigest() {
        // no code needed
    }

    private void pushByte(byte b) {
        block[blockOffset++] = b;
        if (blockOffset == block.length) {
            processBlock(block, 0);
            blockOffset = 0;
        }
        byteCount++;
    }

    public final void update(byte[] in, int off, int len) {
        // wait to fill the block
        while (blockOffset != 0  &&  len > 0) {
            pushByte(in[off++]);
            len--;
        }
        // process whole blocks
        while (len > block.length) {
            processBlock(in, off);
            off += block.length;
            len -= block.length;
            byteCount += block.length;
        }
        // cache any leftovers
        while (len > 0) {
            pushByte(in[off++]);
            len--;
        }
    }

    public final void finish() {
        // The length is taken before padding, because pushByte counts the pad bytes too. finish
        // does not reset.
        long bitCount = (byteCount << 3);
        // add the pad bit
        pushByte((byte) 128);
        // pad the block with zeros
        while (blockOffset != 0) {
            pushByte((byte) 0);
        }
        processLength(bitCount);
        processBuffer();
    }

    public void reset() {
        byteCount = 0;
        blockOffset = 0;
        for (int i = 0;  i < block.length;  i++) {
            block[i] = 0;
        }
    }

    /**
     * Called with each 32-bit block of input data.
     * At the end, the padded final block is processed before processLength is called.
     */
    protected abstract void processBlock(byte[] b, int offset);
    /**
     * Called with the message length in bits.
     */
    protected abstract void processLength(long len);
    /**
     * Processes the words the subclass has buffered; finish calls it last, after processLength.
     */
    protected abstract void processBuffer();
    
    
}
