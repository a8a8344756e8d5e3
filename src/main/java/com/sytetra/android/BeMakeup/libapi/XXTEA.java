/*
 * Base64-decodes the text, uses the key's UTF-8 bytes cut or padded to 16 bytes, and reverses
 * XXTEA on little-endian 32-bit words. It then checks the trailing length word before copying out
 * the plain bytes. Any failed step returns null.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.util.Base64;

// XXTEA block cipher (corrected block TEA, Wheeler & Needham); data is Base64 text,
// its last word holds the length of the plain bytes
public class XXTEA {
    private static final int DELTA = 0x9E3779B9;

    public static String decryptString(String data, String key) {
        try {
            byte[] bytes = decrypt(Base64.decode(data.trim(), Base64.DEFAULT), key.getBytes("UTF-8"));
            if (bytes == null)
                return null;
            return new String(bytes, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static byte[] decrypt(byte[] data, byte[] key) {
        if (data.length == 0 || (data.length & 3) != 0)
            return null;
        int[] v = toIntArray(data);
        // Arrays.copyOf fixes the key at 16 bytes: shorter keys get zero bytes added and longer
        // keys are cut.
        int[] k = toIntArray(java.util.Arrays.copyOf(key, 16));
        int n = v.length - 1;
        if (n >= 1) {
            // Round count example: 16 bytes give 4 words and n = 3, so rounds = 6 + 52 / 4 = 19.
            // sum starts at 19 * DELTA and drops by DELTA each round, wrapping as int arithmetic,
            // so it ends at 0.
            int rounds = 6 + 52 / (n + 1);
            int sum = rounds * DELTA;
            int y = v[0];
            int z;
            while (rounds-- > 0) {
                int e = (sum >>> 2) & 3;
                int p;
                // Walks the words from last to first, the reverse of the encryption order.
                for (p = n; p > 0; p--) {
                    z = v[p - 1];
                    y = v[p] -= mx(sum, y, z, p, e, k);
                }
                z = v[n];
                y = v[0] -= mx(sum, y, z, 0, e, k);
                sum -= DELTA;
            }
        }
        int len = v[n];
        int max = v.length << 2;
        // The plain bytes must end in the word just before the length word. For 16 bytes, max is
        // 16, so len must be 9 to 12; anything else means a wrong key or damaged data.
        if (len < max - 7 || len > max - 4)
            return null;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++)
            out[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
        return out;
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        // The XXTEA mix: p and e together choose which of the four key words enters.
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private static int[] toIntArray(byte[] data) {
        int[] v = new int[data.length >>> 2];
        for (int i = 0; i < data.length; i++)
            v[i >>> 2] |= (data[i] & 0xff) << ((i & 3) << 3);
        return v;
    }
}
