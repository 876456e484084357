/*
 * Scans a reply buffer from its start, taking a zero-point acknowledgement or refusal wherever one
 * begins and handing every other byte to handleByte one at a time. The outcome is reported through
 * notifySetting, both as a Boolean and as the raw slice that was examined.
 */
package com.starmicronics.starmgsio;

class ResponseParser extends SettingParser {
    /**
     * It returns the number of bytes consumed, or 0 when nothing at the offset matches; in that
     * case parsedValue stays null.
     */
    private int parseZeroPointResponse(byte[] bytes, int offset) {
        if (bytes == null) {
            return 0;
        }
        if (offset < 0 || bytes.length < offset) {
            return 0;
        }
        if (bytes.length < 1) {
            return 0;
        }
        int length = 1;
        // With fewer than five bytes left, only one byte is copied, so the five-byte replies are
        // checked against a one-byte slice.
        if (5 <= bytes.length - offset) {
            length = 5;
        }
        byte[] subBytes = new byte[length];
        System.arraycopy(bytes, offset, subBytes, 0, subBytes.length);
        int bytesRead = 0;
        Boolean parsedValue = null;
        if (ByteArrayUtils.matchesAt(subBytes, 0, new byte[] {
                'A', '0', '0', '\r', '\n'
        })) {
            bytesRead = 5;
            parsedValue = true;
        } else if (ByteArrayUtils.matchesAt(subBytes, 0, new byte[] { 6 })) {
            bytesRead = 1;
            parsedValue = true;
        } else if (ByteArrayUtils.matchesAt(subBytes, 0, new byte[] {
                'E', '0', '1', '\r', '\n'
        })) {
            bytesRead = 5;
            parsedValue = false;
        } else if (ByteArrayUtils.matchesAt(subBytes, 0, new byte[] { 21 })) {
            bytesRead = 1;
            parsedValue = false;
        }
        notifySetting(ScaleSetting.ZeroPointAdjustment, parsedValue);
        notifySetting(ScaleSetting.ZeroPointAdjustment, subBytes);
        return bytesRead;
    }
    @Override
    public void parse(byte[] bytes) {
        int index = 0;
        while (index < bytes.length) {
            boolean parsed = false;
            // It tries the zero-point reply once for the first setting whose parsed value is still
            // null. For example, "A00\r\n" at index 0 returns 5 and moves the index to the end.
            for (ScaleSetting setting : ScaleSetting.values()) {
                if (getParsedValue(setting) != null) {
                    continue;
                }
                int delta;
                if ((delta = this.parseZeroPointResponse(bytes, index)) > 0) {
                    parsed = true;
                    index += delta;
                    break;
                }
            }
            // If no setting is left unparsed, or nothing matched, the byte goes to handleByte and
            // the scan moves on by one.
            if (!parsed) {
                this.handleByte(bytes[index++]);
            }
        }
    }
}
