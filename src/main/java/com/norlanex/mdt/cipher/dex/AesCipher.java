/*
 * Builds AES-128 lookup tables once at class load and turns a 16-byte key into either the
 * encryption round-key schedule or the matching equivalent-inverse schedule used for decryption.
 * The static initializer must run buildSBox first, because the inverse S-box and the four
 * decryption tables are all indexed by S-box outputs. It also fills the round constants that
 * expandKey consumes. expandDecryptKey chains expandKey into toDecryptKeys, and toBitPairs is a
 * standalone helper that splits an int into 2-bit fields.
 */
package com.norlanex.mdt.cipher.dex;

public class AesCipher {
    static final byte[] sBox = new byte[256];
    static final byte[] invSBox = new byte[256];
    static final int[] decTable0 = new int[256];
    static final int[] decTable1 = new int[256];
    static final int[] decTable2 = new int[256];
    static final int[] decTable3 = new int[256];
    /**
     * Holds the AES round constants 01, 02, 04 ... 80, 1B, 36 in the top byte. The ten entries
     * cover 10 rounds because expandKey takes one per four words, so larger round counts run past
     * the end of the array.
     */
    static final int[] roundConstants = new int[10];

    /**
     * Generates the S-box by walking every nonzero field element. p runs through the powers of 3,
     * which reach all 255 nonzero values, while q tracks the multiplicative inverse of p, so each
     * p receives the affine transform of its inverse. The loop stops when p comes back to 1.
     */
    private static void buildSBox() {
        byte p = 1, q = 1;
        do {
            // multiply p by 3
            p = (byte) (p ^ (p << 1) ^ (((p & 0x80) != 0) ? 0x1B : 0));

            // divide q by 3 (equals multiplication by 0xf6)
            q ^= q << 1;
            q ^= q << 2;
            q ^= q << 4;
            q ^= (((q & 0x80) != 0) ? 0x09 : 0);

            // compute the affine transformation
            byte xformed = (byte) ((q ^ 0x63) ^ rotateByte(q, 1)
                    ^ rotateByte(q, 2) ^ rotateByte(q, 3) ^ rotateByte(q, 4));
            sBox[p & 0xFF] = xformed;
        } while ((p & 0xFF) != 1);

        // Zero has no inverse and the walk never reaches it, so its entry is set to the affine
        // constant directly.
        sBox[0] = 0x63;
    }

    /**
     * Bits shifted above bit 7 stay in the int. The byte cast at the caller drops them, which
     * leaves a true 8-bit rotate.
     */
    private static int rotateByte(byte x, int count) {
        return ((x & 0xff) << count) | ((x & 0xff) >> (8 - count));
    }

    /**
     * Doubles x repeatedly and reduces by the given polynomial. After 0x80 the doubling gives
     * 0x100, and XOR with 0x11B turns that into 0x1B, then 0x36.
     */
    private static void initRoundConstants(int polynomial) {
        int x = 1;
        roundConstants[0] = (x << 24);

        for (int i = 1; i < 10; i++) {
            x <<= 1;
            if (x >= 0x100) {
                x ^= polynomial;
            }
            roundConstants[i] = (x << 24);
        }
    }

    /**
     * Accepts only 16-byte keys. The result holds 4 words per round plus the initial key, so 10
     * rounds give 44 words. Word i is word i-4 XOR a transformed copy of word i-1.
     */
    static int[] expandKey(byte[] key, int numberOfRounds) {
        if (key.length != 16) throw new IllegalArgumentException();

        int[] w = new int[4 * (numberOfRounds + 1)];

        for (int i = 0, r = 0; r < 4; r++, i += 4) {
            // Packs the key big-endian. The sign extension of the unmasked top byte is shifted out
            // by << 24.
            w[r] = ((key[i] << 24)
                    | ((key[i + 1] & 0xFF) << 16)
                    | ((key[i + 2] & 0xFF) << 8)
                    | (key[i + 3] & 0xFF)
            );
        }

        for (int i = 4, r = 0, wordsLeft = 0; i < w.length; i++) {
            int temp = w[i - 1];
            // rotate, substitute and add the round constant once every 4 words
            if (wordsLeft == 0) {
                // Applies RotWord, then SubWord. The byte from bits 16-23 moves to the top and the
                // old top byte moves to the bottom, and each byte passes through the S-box.
                temp = ((sBox[(temp >>> 16) & 0xFF] << 24)
                        | ((sBox[(temp >>> 8) & 0xFF] & 0xFF) << 16)
                        | ((sBox[temp & 0xFF] & 0xFF) << 8)
                        | (sBox[temp >>> 24] & 0xFF))
                        ^ roundConstants[r++];
                wordsLeft = 4;
            }

            w[i] = w[i - 4] ^ temp;
            wordsLeft--;
        }
        return w;
    }

    static int[] expandDecryptKey(byte[] key, int numberOfRounds) {
        int[] w = expandKey(key, numberOfRounds);
        return toDecryptKeys(key, w, numberOfRounds);
    }

    /**
     * Produces the equivalent inverse cipher schedule: the round keys in reverse order, with
     * InvMixColumns applied to every key except the first and the last.
     */
    private static int[] toDecryptKeys(byte[] key, int[] w, final int N_ROUNDS) {
        if (key.length != 16) throw new IllegalArgumentException();

        int[] wd = new int[4 * (N_ROUNDS + 1)];

        int w_src = 4 * N_ROUNDS;
        int w_dest = 0;
        wd[w_dest++] = w[w_src++];
        wd[w_dest++] = w[w_src++];
        wd[w_dest++] = w[w_src++];
        wd[w_dest++] = w[w_src];
        // After the last round key is copied, w_src sits at 4N+3. Subtracting 7 moves it to the
        // start of the previous round key, for example from 43 to 36 for 10 rounds.
        w_src -= 7;

        for (int i = 1; i < N_ROUNDS; i++) {
            int a = w[w_src++];
            int b = w[w_src++];
            int c = w[w_src++];
            int d = w[w_src];
            w_src -= 7;

            // Each decTable entry stored at index sBox[i] holds the InvMixColumns multiples of i.
            // Looking up sBox[x] therefore yields the column contribution of x itself, which
            // applies InvMixColumns with no S-box effect.
            wd[w_dest++] = (
                    decTable0[sBox[a >>> 24] & 0xFF]
                            ^ decTable1[sBox[(a >>> 16) & 0xFF] & 0xFF]
                            ^ decTable2[sBox[(a >>> 8) & 0xFF] & 0xFF]
                            ^ decTable3[sBox[a & 0xFF] & 0xFF]
            );
            wd[w_dest++] = (
                    decTable0[sBox[b >>> 24] & 0xFF]
                            ^ decTable1[sBox[(b >>> 16) & 0xFF] & 0xFF]
                            ^ decTable2[sBox[(b >>> 8) & 0xFF] & 0xFF]
                            ^ decTable3[sBox[b & 0xFF] & 0xFF]
            );
            wd[w_dest++] = (
                    decTable0[sBox[c >>> 24] & 0xFF]
                            ^ decTable1[sBox[(c >>> 16) & 0xFF] & 0xFF]
                            ^ decTable2[sBox[(c >>> 8) & 0xFF] & 0xFF]
                            ^ decTable3[sBox[c & 0xFF] & 0xFF]
            );
            wd[w_dest++] = (
                    decTable0[sBox[d >>> 24] & 0xFF]
                            ^ decTable1[sBox[(d >>> 16) & 0xFF] & 0xFF]
                            ^ decTable2[sBox[(d >>> 8) & 0xFF] & 0xFF]
                            ^ decTable3[sBox[d & 0xFF] & 0xFF]
            );
        }

        // The round 0 key, with w_src now at 0, is copied unchanged as the final decryption key.
        wd[w_dest++] = w[w_src++];
        wd[w_dest++] = w[w_src++];
        wd[w_dest++] = w[w_src++];
        wd[w_dest] = w[w_src];
        return wd;
    }

    static {
        // The S-box must be complete before this loop, because every table is indexed through it.
        buildSBox();
        for (int i = 0; i < 256; i++) {
            int index = sBox[i] & 0xFF;
            invSBox[index] = (byte) i;

            // multiply by 2 in GF(2^8)
            int times2 = (i << 1);
            if (times2 >= 0x100) {
                // XOR with the AES polynomial keeps the product inside one byte.
                times2 ^= 0x11B;
            }

            // multiply by 4 in GF(2^8)
            int times4 = (times2 << 1);
            if (times4 >= 0x100) {
                times4 ^= 0x11B;
            }

            // multiply by 8 in GF(2^8)
            int times8 = (times4 << 1);
            if (times8 >= 0x100) {
                times8 ^= 0x11B;
            }

            // multiply by 9 in GF(2^8)
            int times9 = times8 ^ i;

            // column of factors 0E, 09, 0D, 0B applied to i
            int sFused = ((times8 ^ times4 ^ times2) << 24) | (times9 << 16) | ((times9 ^ times4) << 8) | (times9 ^ times2);
            decTable0[index] = sFused;
            // Each further table holds the same word rotated right by one more byte. For i = 1,
            // sFused is 0x0E090D0B and decTable1 holds 0x0B0E090D.
            decTable1[index] = (sFused >>> 8) | (sFused << 24);
            decTable2[index] = (sFused >>> 16) | (sFused << 16);
            decTable3[index] = (sFused << 8) | (sFused >>> 24);
        }
        initRoundConstants(0x11B);
    }

    /**
     * Splits x into its four bytes, least significant first, and each byte into four 2-bit values
     * from the low bits to the high bits. For x = 0xE4, bp[0] is {0, 1, 2, 3} and the other rows
     * are all zeros. Using >> instead of >>> on the upper fields makes no difference, because the
     * & 0x03 mask drops any sign bits.
     */
    public static byte[][] toBitPairs(int x) {
        int[] shifts = {0, 8, 16, 24};
        byte[][] bp = new byte[4][];
        for (int j = 0; j < 4; j++) {
            byte r1 = (byte) ((x >>> shifts[j]) & 0x03);
            byte r2 = (byte) ((x >> (2 + shifts[j])) & 0x03);
            byte r3 = (byte) ((x >> (4 + shifts[j])) & 0x03);
            byte r4 = (byte) ((x >> (6 + shifts[j])) & 0x03);
            bp[j] = new byte[]{r1, r2, r3, r4};
        }

        return bp;
    }
}
