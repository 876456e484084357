/*
 * Holds a buffer of received bytes and pulls weight frames out of it. getScaleData slides a start
 * index along the buffer and asks the subclass's parse for a frame there; on success it cuts that
 * frame out, so the next call finds the one after it. setBytes replaces the buffer rather than
 * appending, and parse must record the accepted frame's size before returning.
 */
package com.starmicronics.starmgsio;

/**
 * Finds one weight frame in the bytes received. The bytes around it are kept for getBytes.
 */
abstract class FrameParser implements ScaleResponse {
    private byte[] bytes = new byte[0];

    abstract int getMinLength();

    /**
     * @return the length of the frame that parse accepted last.
     */
    abstract int getFrameSize();

    /**
     * @return the frame that starts at frameIndex, or null if none does.
     */
    protected abstract ScaleData parse(byte[] value, int frameIndex);

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void setBytes(byte[] responseBytes) {
        bytes = responseBytes;
    }

    @Override
    public ScaleData getScaleData() {
        // Start indexes with fewer than getMinLength bytes left are never tried, so an empty or
        // short buffer returns null at once.
        for (int index = 0; index + getMinLength() <= bytes.length; index++) {
            ScaleData data = parse(bytes, index);
            if (data != null) {
                // getFrameSize is read right after parse, so it describes this match. For example,
                // 20 bytes with a 15-byte frame at index 3 leave 5 bytes: the 3 before it and the
                // 2 after.
                int end = index + getFrameSize();
                byte[] rest = new byte[bytes.length - getFrameSize()];
                System.arraycopy(bytes, 0, rest, 0, index);
                System.arraycopy(bytes, end, rest, index, bytes.length - end);
                bytes = rest;
                return data;
            }
        }
        return null;
    }

    /**
     * @param str a signed decimal number, such as "+001.250".
     * @return its value and number of decimals; the builder's default if it is not a number.
     */
    ScaleValue parseValue(String str) {
        ScaleValue.ScaleValueBuilder builder = new ScaleValue.ScaleValueBuilder();
        String number = str.trim();
        try {
            builder.withValue(Double.parseDouble(number));
        } catch (NumberFormatException e) {
            return builder.build();
        }
        // Decimals are counted from the text. "+001.250" parses to 1.25, and with the point at
        // index 4 of 8 characters it gives 8 - 4 - 1 = 3. Text without a point gives 0.
        int point = number.indexOf('.');
        return builder.withDecimals(point < 0 ? 0 : number.length() - point - 1).build();
    }
}
