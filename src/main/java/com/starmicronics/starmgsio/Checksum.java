/*
 * Computes a 16-bit CRC bit by bit, XORing each byte into the high half of the register and
 * returning the register as two bytes.
 */
package com.starmicronics.starmgsio;

class Checksum {
    /**
     * CRC-16/XMODEM (polynomial 0x1021, initial value 0, no reflection, no final xor) of the first
     * length bytes.
     *
     * @return the two checksum bytes, high byte first.
     */
    static byte[] compute(byte[] bytes, int length) {
        // Starting from 0 means an input of length 0 yields {0, 0}. length must not exceed
        // bytes.length, or the loop throws.
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Only bit 15 is tested and only bits 0 to 15 are returned, so bits shifted above
                // bit 15 never affect the result.
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
        }
        return new byte[] {(byte) (crc >> 8), (byte) crc};
    }
}
