/*
 * Checks AesCipher.expandKey for AES-128: the key and the expected schedule are hex strings turned
 * into a byte array and 32-bit words, and a 24-byte key must be refused.
 */
package com.norlanex.mdt.cipher.dex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** AesCipher's key schedule against FIPS-197 appendix A.1 (AES-128 key expansion). */
public class AesCipherTest {

    private static final String KEY = "2b7e151628aed2a6abf7158809cf4f3c";

    /**
     * There are 44 words: 11 round keys of four words each for 10 rounds, the first being the key
     * itself.
     */
    private static final String ROUND_KEYS = KEY
            + "a0fafe1788542cb123a339392a6c7605" + "f2c295f27a96b9435935807a7359f67f"
            + "3d80477d4716fe3e1e237e446d7a883b" + "ef44a541a8525b7fb671253bdb0bad00"
            + "d4d1c6f87c839d87caf2b8bc11f915bc" + "6d88a37a110b3efddbf98641ca0093fd"
            + "4e54f70e5f5fc9f384a64fb24ea6dc4f" + "ead27321b58dbad2312bf5607f8d292f"
            + "ac7766f319fadc2128d12941575c006e" + "d014f9a8c9ee2589e13f0cc8b6630ca6";

    @Test
    public void expandKeyGivesTheStandardRoundKeys() {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            // The byte cast wraps pairs above 7f into negative values with the same bits.
            key[i] = (byte) Integer.parseInt(KEY.substring(2 * i, 2 * i + 2), 16);
        }
        int[] expected = new int[44];
        for (int i = 0; i < 44; i++) {
            // Parsed as a long because words with the top bit set exceed int's range; the cast
            // keeps the same 32 bits.
            expected[i] = (int) Long.parseLong(ROUND_KEYS.substring(8 * i, 8 * i + 8), 16);
        }
        assertArrayEquals(expected, AesCipher.expandKey(key, 10));
        try {
            AesCipher.expandKey(new byte[24], 12);
            fail("only 16-byte keys");
        } catch (IllegalArgumentException expectedRefusal) {
            // AES-128 only
        }
    }
}
