package com.starmicronics.starmgsio;

class ResponseParser extends SettingParser {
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
        if (5 <= bytes.length - offset) {
            length = 5;
        }
        byte[] subBytes = new byte[length];
        System.arraycopy(bytes, offset, subBytes, 0, subBytes.length);
        int bytesRead = 0;
        Boolean parsedValue = null;
        if (ByteArrayUtils.matchesAt(subBytes, 0, new byte[] {
                (byte)'A', (byte)'0', (byte)'0', (byte)'\r', (byte) '\n'
        })) {
            bytesRead = 5;
            parsedValue = true;
        } else if (ByteArrayUtils.matchesAt(subBytes, 0, new byte[] { 6 })) {
            bytesRead = 1;
            parsedValue = true;
        } else if (ByteArrayUtils.matchesAt(subBytes, 0, new byte[] {
                (byte)'E', (byte)'0', (byte)'1', (byte)'\r', (byte)'\n'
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
            boolean bytesRead = false;
            for (ScaleSetting setting : ScaleSetting.values()) {
                if (getParsedValue(setting) != null) {
                    continue;
                }
                int delta;
                if ((delta = this.parseZeroPointResponse(bytes, index)) > 0) {
                    bytesRead = true;
                    index += delta;
                    break;
                }
            }
            if (!bytesRead) {
                this.handleByte(bytes[index++]);
            }
        }
    }
}
