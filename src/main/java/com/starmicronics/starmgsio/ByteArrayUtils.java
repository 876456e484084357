/*
 * Compares a byte pattern against a window of a larger array without copying, so a scanner can
 * test fixed sequences at any position.
 */
package com.starmicronics.starmgsio;

class ByteArrayUtils {
    /**
     * @return true if data holds all of pattern starting at offset.
     */
    static boolean matchesAt(byte[] data, int offset, byte[] pattern) {
        // Subtracting instead of adding keeps offset + pattern.length from overflowing. For
        // example, 5 bytes of data, offset 3 and a 3-byte pattern give 2 < 3, so false. An empty
        // pattern matches at any offset from 0 to data.length.
        if (offset < 0 || data.length - offset < pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (data[offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }
}
