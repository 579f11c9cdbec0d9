/*
 * Rewrites relative branch targets in machine code to absolute addresses when encoding, and back
 * again when decoding, for several instruction sets. Each subclass's convert scans a byte range,
 * rewrites matching instruction patterns in place from the stream position pos plus the offset
 * within the range, and returns how many leading bytes it finished. The caller keeps any
 * unfinished tail and offers it again with more data. code wraps convert and advances pos, so
 * calls must cover the stream in order without gaps. forXzId picks the subclass from a numeric
 * filter id.
 */
package com.branevik.utils.compress.compressors.xz;

/**
 * Branch / call / jump filters used by the XZ BCJ filters (x86, PowerPC,
 * IA-64, ARM, ARMThumb, SPARC, ARM64).
 *
 * These filters convert relative branches to absolute in order to improve the
 * chance for similar instruction sequences to occur.
 */
public abstract class BranchFilter {
    /**
     * Current position tracked across consecutive {@link #code} calls.
     */
    protected int pos;

    protected BranchFilter(int startOffset) {
        this.pos = startOffset;
    }

    /**
     * Runs the filter on {@code buf[off..off+len)}, transforms addresses in
     * place and returns the number of bytes processed at the start of the range.
     *
     * @param buf the buffer to filter
     * @param off offset of the first byte
     * @param len number of bytes to try filtering
     * @param encoding true if called from the encoder side
     * @return the number of bytes processed
     */
    protected abstract int convert(byte[] buf, int off, int len, boolean encoding);

    public final int code(byte[] buf, int off, int len, boolean encoding) {
        // pos moves only by the bytes convert finished, so a tail left behind is re-offered at the
        // same stream position on the next call.
        final int done = convert(buf, off, len, encoding);
        this.pos += done;
        return done;
    }

    /**
     * Ids 4 to 10 map to one filter each; any other id yields null, which callers must check.
     */
    public static BranchFilter forXzId(long filterId, final int startOffset) {
        if (filterId == 4L) {
            return new X86(startOffset);
        } if (filterId == 5L) {
            return new PowerPC(startOffset);
        } if (filterId == 6L) {
            return new IA64(startOffset);
        } if (filterId == 7L) {
            return new Arm(startOffset);
        } if (filterId == 8L) {
            return new ArmThumb(startOffset);
        } if (filterId == 9L) {
            return new Sparc(startOffset);
        } if (filterId == 10L) {
            return new Arm64(startOffset);
        } else {
            return null;
        }
    }

    public static final class X86 extends BranchFilter {
        // branch, call, and jump instructions
        private static final boolean[] ALLOWED = {true, true, true, false, true, false, false, false};
        /**
         * Maps prevMask >>> 1 to the byte of dest that the re-check loop tests.
         */
        private static final int[] BIT_NUMBER = {0, 1, 2, 2, 3, 3, 3, 3};

        /**
         * History of recent unconverted candidates: bit 0 marks one, bit 4 marks one whose top
         * operand byte was 0x00 or 0xFF, and shifts age the bits by distance.
         */
        private int prevMask = 0;
        /**
         * Starting 5 behind the start offset makes the first candidate look 5 bytes away from any
         * previous one.
         */
        private int prevPos = -5;

        public X86(final int startOffset) {
            super(startOffset);
            this.prevPos = startOffset - 5;
        }

        private static boolean msb(final int b) {
            return b == 0x00 || b == 0xFF;
        }

        @Override
        protected int convert(final byte[] buf, final int off,
                final int len, final boolean encoding) {
            // With fewer than 5 bytes no opcode plus 4-byte operand fits, so nothing is finished
            // and the caller must supply more.
            if (len < 5) {
                return 0;
            }
            // If more than 5 bytes passed since the last candidate, prevPos is pulled to pos - 5;
            // the unsigned compare also catches a difference that has wrapped.
            if (Integer.compareUnsigned(pos - prevPos, Integer.BYTES + 1) > 0) {
                prevPos = pos - 5;
            }

            // limit keeps i + 4 inside the range, so the operand reads never pass its end.
            final int limit = off + len - 5;
            int i = off;

            while (i <= limit) {
                int b = buf[i] & 0xFF;
                if (b != 0xE8 && b != 0xE9) {
                    i++;
                    continue;
                }

                // offset is the distance from the previous candidate; a distance over 5 clears the
                // history, otherwise prevMask is aged once per byte of distance.
                final int offset = pos + (i - off) - prevPos;
                prevPos = pos + (i - off);
                if (Integer.compareUnsigned(offset, 5) > 0) {
                    prevMask = 0;
                } else {
                    for (int k = 0; k < offset; ++k) {
                        prevMask &= 0x77;
                        prevMask <<= 1;
                    }
                }

                b = buf[i + 4] & 0xFF;
                // Converts only when the operand's top byte is 0x00 or 0xFF, a displacement that
                // fits in 25 signed bits, and the recent history allows it.
                if (msb(b) && ALLOWED[prevMask >>> 1 & 7] && (prevMask >>> 1) < 16) {
                    int src = b << 24 | (buf[i + 3] & 0xFF) << 16
                            | (buf[i + 2] & 0xFF) << 8
                            | (buf[i + 1] & 0xFF);
                    int dest;
                    while (true) {
                        // at is the stream address just past this 5-byte instruction, e.g.
                        // pos=0x1000 and i-off=0x10 give 0x1015; encoding adds it and decoding
                        // subtracts it.
                        final int at = pos + (i - off) + 5;
                        dest = encoding ? src + at : src - at;
                        if (prevMask == 0) {
                            break;
                        }
                        // With nonzero history, the chosen byte of dest must not be 0x00 or 0xFF;
                        // if it is, the bits below it are flipped and the sum is redone until it
                        // is not.
                        final int idx = BIT_NUMBER[prevMask >>> 1];
                        b = dest >>> 24 - idx * 8 & 0xFF;
                        if (!msb(b)) {
                            break;
                        }
                        src = dest ^ (1 << (32 - idx * 8)) - 1;
                    }

                    // Writes the top byte from bit 24 of dest: bit 1 gives ~0 = 0xFF and bit 0
                    // gives ~(-1) = 0x00.
                    buf[i + 4] = (byte) ~((dest >>> 24 & 1) - 1);
                    buf[i + 3] = (byte) (dest >>> 16);
                    buf[i + 2] = (byte) (dest >>> 8);
                    buf[i + 1] = (byte) dest;
                    // Skips the rewritten operand so its bytes are not scanned as new candidates.
                    i += 5;
                    prevMask = 0;
                } else {
                    // Unconverted: step one byte and record the candidate in bit 0, plus bit 4
                    // when its top operand byte was 0x00 or 0xFF.
                    i++;
                    prevMask |= 1;
                    if (msb(b)) {
                        prevMask |= 0x10;
                    }
                }
            }
            // Up to the last 4 bytes stay for the next call, because an instruction starting there
            // could run past the range.
            return i - off;
        }
    }

    public static final class Arm extends BranchFilter {
        public Arm(final int startOffset) {
            super(startOffset);
        }

        @Override
        protected int convert(final byte[] buf, final int off, final int len,
                final boolean encoding) {
            int i;
            // Steps over 4-byte words aligned to off; a trailing 1 to 3 bytes are left for the
            // next call.
            for (i = 0; i + Integer.BYTES <= len; i += Integer.BYTES) {
                final int p = off + i;
                // Words with top byte 0xEB carry a 24-bit little-endian word offset that the shift
                // scales to bytes. at is the word's stream address plus 8, e.g. encoding at pos +
                // i = 0x100 with field 0x10 gives (0x40 + 0x108) >>> 2 = 0x52.
                if ((buf[p + 3] & 0xFF) == 0xEB) {
                    int src = (buf[p + 2] & 0xFF) << 16 | (buf[p + 1] & 0xFF) << 8
                            | (buf[p] & 0xFF);
                    src <<= 2;
                    final int at = pos + i + 8;
                    final int dest = (encoding ? src + at : src - at) >>> 2;
                    buf[p + 2] = (byte) (dest >>> 16);
                    buf[p + 1] = (byte) (dest >>> 8);
                    buf[p] = (byte) dest;
                }
            }
            return i;
        }
    }

    public static final class ArmThumb extends BranchFilter {
        public ArmThumb(final int startOffset) {
            super(startOffset);
        }

        @Override
        protected int convert(final byte[] buf, final int off, final int len,
                final boolean encoding) {
            int i;
            // Scans every 2 bytes for two 16-bit halves whose high bits are 11110 and 11111; a
            // 22-bit halfword offset is split 11 and 11 bits across them.
            for (i = 0; i + Integer.BYTES <= len; i += Short.BYTES) {
                final int p = off + i;
                if ((buf[p + 1] & 0xF8) == 0xF0
                        && (buf[p + 3] & 0xF8) == 0xF8) {
                    int src = ((buf[p + 1] & 0x07) << 19) | ((buf[p] & 0xFF) << 11)
                            | ((buf[p + 3] & 0x07) << 8) | (buf[p + 2] & 0xFF);
                    src <<= 1;
                    // at is the pair's stream address plus 4; the result is shifted back to
                    // halfword units, and the 11110 and 11111 marks are restored on write.
                    final int at = pos + i + 4;
                    final int dest = (encoding ? src + at : src - at) >>> 1;

                    buf[p + 1] = (byte) (0xF0 | (dest >>> 19 & 0x07));
                    buf[p] = (byte) (dest >>> 11);
                    buf[p + 3] = (byte) (0xF8 | (dest >>> 8 & 0x07));
                    buf[p + 2] = (byte) dest;
                    // Together with the loop step this skips the whole 4-byte pair after a
                    // conversion.
                    i += Short.BYTES;
                }
            }
            return i;
        }
    }

    public static final class PowerPC extends BranchFilter {
        public PowerPC(final int startOffset) {
            super(startOffset);
        }

        @Override
        protected int convert(final byte[] buf, final int off, final int len,
                final boolean encoding) {
            int i;
            for (i = 0; i + Integer.BYTES <= len; i += Integer.BYTES) {
                final int p = off + i;
                // Matches big-endian words with top 6 bits 0x12 and low 2 bits 01; bits 2 to 25
                // hold a byte offset that is already a multiple of 4.
                if ((buf[p] & 0xFF) >>> 2 == 0x12
                        && (buf[p + 3] & 3) == 1) {
                    final int src = (buf[p] & 3) << 24
                            | (buf[p + 1] & 0xFF) << 16
                            | (buf[p + 2] & 0xFF) << 8
                            | (buf[p + 3] & 0xFC);
                    int dest;
                    // Unlike Arm, at is the word's own stream address with no extra bias.
                    final int at = pos + i;
                    dest = encoding ? src + at : src - at;
                    // 0x48 restores the top 6 bits, and the low 2 bits of the last byte are kept
                    // before dest is ORed in.
                    buf[p] = (byte) (0x48 | (dest >>> 24 & 0x3));
                    buf[p + 1] = (byte) (dest >>> 16);
                    buf[p + 2] = (byte) (dest >>> 8);
                    buf[p + 3] &= 0x03;
                    buf[p + 3] |= dest;
                }
            }
            return i;
        }
    }

    public static final class Sparc extends BranchFilter {
        public Sparc(final int startOffset) {
            super(startOffset);
        }

        @Override
        protected int convert(final byte[] buf, final int off, final int len,
                final boolean encoding) {
            int i;
            for (i = 0; i + Integer.BYTES <= len; i += Integer.BYTES) {
                final int p = off + i;
                final int b0 = buf[p] & 0xFF;
                final int b1 = buf[p + 1] & 0xFF;
                // Matches big-endian words that start with 0x40 followed by bits 00, or with 0x7F
                // followed by bits 11, so bits 22 to 29 of the word all equal its sign.
                if ((b0 == 0x40 && (b1 & 0xC0) == 0x00)
                        || (b0 == 0x7F && (b1 & 0xC0) == 0xC0)) {
                    int src = b0 << 24 | b1 << 16 | (buf[p + 2] & 0xFF) << 8
                            | (buf[p + 3] & 0xFF);
                    // The shift drops the top 2 bits and scales the word offset to bytes.
                    src <<= 2;

                    final int at = pos + i;
                    int dest = (encoding ? src + at : src - at) >>> 2;
                    // Re-extends bit 22 of the result through bit 29 and sets 0x40000000, so the
                    // output again matches the pattern above.
                    dest = (0 - (dest >>> 22 & 1) << 22) & 0x3FFFFFFF
                            | (dest & 0x3FFFFF) | 0x40000000;
                    buf[p] = (byte) (dest >>> 24);
                    buf[p + 1] = (byte) (dest >>> 16);
                    buf[p + 2] = (byte) (dest >>> 8);
                    buf[p + 3] = (byte) dest;
                }
            }
            return i;
        }
    }

    public static final class IA64 extends BranchFilter {
        /**
         * Indexed by the low 5 bits of a bundle's first byte; each value is a bit mask of the
         * three 41-bit slots to examine.
         */
        private static final int[] BRANCH_TABLE = {0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                4, 4, 6, 6, 0, 0, 7, 7,
                4, 4, 0, 0, 4, 4, 0, 0};

        public IA64(final int startOffset) {
            super(startOffset);
        }

        @Override
        protected int convert(final byte[] buf, final int off, final int len,
                final boolean encoding) {
            int i;
            // Works on whole 16-byte bundles; a trailing partial bundle is left for the next call.
            for (i = 0; i + 16 <= len; i += 16) {
                final int p = off + i;
                final int mask = BRANCH_TABLE[buf[p] & 0x1F];

                int slot = 0;
                // Slots begin at bit 5, after the template bits, and are 41 bits apart.
                int bitPos = 5;

                for (; slot < 3; ++slot, bitPos += 41) {
                    if (((mask >>> slot) & 1) == 0) {
                        continue;
                    }

                    final int bytePos = bitPos >>> 3;
                    final int bitRes = bitPos & 7;
                    long instr = 0;
                    // Loads 6 little-endian bytes that cover the slot; shifting by bitRes then
                    // places the slot at bit 0 of norm.
                    for (int j = 0; j < 6; ++j) {
                        instr |= (buf[p + j + bytePos] & 0xFFL) << (8 * j);
                    }

                    long norm = instr >>> bitRes;

                    // Only slots whose bits 37 to 40 equal 5 and whose bits 9 to 11 are zero are
                    // converted.
                    if (((norm >>> 37) & 0x0F) != 0x05 || ((norm >>> 9) & 0x07) != 0x00) {
                        continue;
                    }

                    // The 20-bit field at bit 13 and the sign at bit 36 form a 21-bit bundle
                    // offset, which the shift by 4 turns into bytes; at is the bundle's stream
                    // address.
                    int src = (int) (norm >>> 13) & 0xFFFFF;
                    src |= ((int) (norm >>> 36) & 1) << 20;

                    src <<= 4;

                    final int at = pos + i;
                    int dest = (encoding ? src + at : src - at) >>> 4;
                    // 0x8FFFFF << 13 covers bits 13 to 32 and bit 36, clearing both fields before
                    // the new value is inserted.
                    norm &= ~(0x8FFFFFL << 13);
                    norm |= (dest & 0xFFFFFL) << 13;
                    norm |= (dest & 0x100000L) << (36 - 20);

                    // Bits below bitRes belong to preceding data and are kept from the loaded
                    // bytes; bits above the slot ride along unchanged in norm.
                    instr &= (1L << bitRes) - 1;
                    instr |= norm << bitRes;

                    for (int j = 0; j < 6; ++j) {
                        buf[p + j + bytePos] = (byte) (instr >>> (8 * j));
                    }

                }
            }
            return i;
        }
    }

    public static final class Arm64 extends BranchFilter {
        public Arm64(final int startOffset) {
            super(startOffset);
        }

        @Override
        protected int convert(final byte[] buf, final int off, final int len,
                final boolean encoding) {
            int i;
            for (i = 0; i + Integer.BYTES <= len; i += Integer.BYTES) {
                final int p = off + i;
                final int pc = pos + i;
                int instr = buf[p] & 0xFF
                        | ((buf[p + 1] & 0xFF) << 8)
                        | ((buf[p + 2] & 0xFF) << 16)
                        | ((buf[p + 3] & 0xFF) << 24);
                // With top 6 bits 0x25, the low 26 bits are a word offset adjusted by pc >>> 2
                // (negated when decoding) modulo 2^26, and 0x94000000 re-sets the top bits.
                if (instr >>> 26 == 0x25) {
                    final int src = instr;
                    instr = 0x94000000;

                    int pc2 = pc >>> 2;
                    if (!encoding) {
                        pc2 = -pc2;
                    }
                    instr |= (src + pc2) & 0x03FFFFFF;
                } else if ((instr & 0x9F000000) == 0x90000000) {
                    // Builds a 21-bit value from instruction bits 29 and 30 as its low 2 bits and
                    // bits 5 to 23 as the rest.
                    int src = ((instr >>> 29) & 3) | ((instr >>> 3) & 0x001FFFFC);

                    // Only values from -0x20000 to 0x1FFFF, read as signed 21-bit numbers, leave
                    // bits 18 to 20 of src + 0x20000 clear; any other word is left untouched.
                    if (((src + 0x00020000) & 0x001C0000) != 0) {
                        continue;
                    }

                    instr &= 0x9000001F;

                    // This form adjusts in 4096-byte units, hence pc >>> 12.
                    int pc2 = pc >>> 12;
                    if (!encoding) {
                        pc2 = -pc2;
                    }

                    final int dest = src + pc2;
                    instr |= (dest & 3) << 29;
                    instr |= (dest & 0x0003FFFC) << (5 - 2);
                    // Bit 17 of dest is sign-extended into instruction bits 21 to 23, which hold
                    // the top three bits of the value.
                    instr |= (0 - (dest & 0x00020000)) & 0x00E00000;
                } else {
                    continue;
                }
                buf[p] = (byte) instr;
                buf[p + 1] = (byte) (instr >>> 8);
                buf[p + 2] = (byte) (instr >>> 16);
                buf[p + 3] = (byte) (instr >>> 24);
            }
            return i;
        }
    }
}
