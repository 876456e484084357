/*
 * Scans incoming bytes for setting-response frames and reports each one it recognizes through
 * notifySetting; any other byte goes to handleByte one at a time. parseSetting examines the frame
 * at a given index. The byte at offset 4 gives a data count of 0 or 1, which fixes the frame
 * length at 7 or 8 bytes. The leading bytes are then matched against known patterns and the
 * trailing two-byte checksum is verified. On a match it notifies a flag and then the raw frame
 * under the same key and returns the frame length; a return of 0 means nothing was recognized at
 * that index.
 */
package com.starmicronics.starmgsio;

public class SettingResponseParser extends SettingParser {
    SettingResponseParser() {}

    /**
     * Returns the number of bytes consumed, or 0 when the data is null, too short, has an
     * unexpected data count, or matches no known frame with a correct checksum.
     */
    private int parseSetting(byte[] data, int startIndex) {
        if (data == null || startIndex < 0 || data.length < startIndex) {
            return 0;
        }

        int frameSize = 7;
        if (data.length - startIndex < frameSize) {
            return 0;
        }

        byte dataCount = data[startIndex + 4];
        if (dataCount != 0 && dataCount != 1) {
            return 0;
        }

        // For example, a data count of 1 gives an 8-byte frame: six pattern bytes followed by two
        // checksum bytes.
        frameSize = (dataCount == 0) ? 7 : 8;
        // A response with one data byte is one byte longer; wait until it is complete.
        if (data.length - startIndex < frameSize) {
            return 0;
        }
        byte[] frame = new byte[frameSize];
        System.arraycopy(data, startIndex, frame, 0, frame.length);

        if (dataCount == 0) {
            byte[] matchPatternZeroPointAdjustment = {(byte) 0xa8, (byte) 0xfe, (byte) 0x00, (byte) 0x03, (byte) 0x00};
            if (ByteArrayUtils.matchesAt(frame, 0, matchPatternZeroPointAdjustment)) {
                // The checksum is computed over the five pattern bytes, which in a 7-byte frame
                // are all the bytes before the last two.
                byte[] myChecksum = Checksum.compute(frame, matchPatternZeroPointAdjustment.length);
                if (ByteArrayUtils.matchesAt(frame, frame.length - 2, myChecksum)) {
                    // The flag is notified first and the raw frame second, so listeners receive
                    // both under the same key in that order.
                    notifySetting(ScaleSetting.ZeroPointAdjustment, true);
                    notifySetting(ScaleSetting.ZeroPointAdjustment, frame);
                    return frameSize;
                }
            } else {
                byte[] matchPatternOutputCondition = {(byte) 0xa8, (byte) 0xfe, (byte) 0x00, (byte) 0x4f, (byte) 0x00};
                // The refused variant differs only in the third byte and reports false instead of
                // true.
                byte[] matchPatternOutputConditionRefused = {(byte) 0xa8, (byte) 0xfe, (byte) 0xc0, (byte) 0x4f, (byte) 0x00};
                if (ByteArrayUtils.matchesAt(frame, 0, matchPatternOutputCondition)) {
                    byte[] myChecksum = Checksum.compute(frame, matchPatternOutputCondition.length);
                    if (ByteArrayUtils.matchesAt(frame, frame.length - 2, myChecksum)) {
                        notifySetting("OutputConditionSetting", true);
                        notifySetting("OutputConditionSetting", frame);
                        return frameSize;
                    }
                } else if(ByteArrayUtils.matchesAt(frame, 0, matchPatternOutputConditionRefused)) {
                    byte[] myChecksum = Checksum.compute(frame, matchPatternOutputConditionRefused.length);
                    if (ByteArrayUtils.matchesAt(frame, frame.length - 2, myChecksum)) {
                        notifySetting("OutputConditionSetting", false);
                        notifySetting("OutputConditionSetting", frame);
                        return frameSize;
                    }
                } else {
                    byte[] matchPatternProtocolMode = {(byte) 0xa8, (byte) 0xfe, (byte) 0x00, (byte) 0x4d, (byte) 0x00};
                    byte[] matchPatternProtocolModeRefused = {(byte) 0xa8, (byte) 0xfe, (byte) 0xc0, (byte) 0x4d, (byte) 0x00};
                    if (ByteArrayUtils.matchesAt(frame, 0, matchPatternProtocolMode)) {
                        byte[] myChecksum = Checksum.compute(frame, matchPatternProtocolMode.length);
                        if (ByteArrayUtils.matchesAt(frame, frame.length - 2, myChecksum)) {
                            notifySetting("SetProtocolMode", true);
                            notifySetting("SetProtocolMode", frame);
                            return frameSize;
                        }
                    } else if (ByteArrayUtils.matchesAt(frame, 0, matchPatternProtocolModeRefused)) {
                        byte[] myChecksum = Checksum.compute(frame, matchPatternProtocolModeRefused.length);
                        if (ByteArrayUtils.matchesAt(frame, frame.length - 2, myChecksum)) {
                            notifySetting("SetProtocolMode", false);
                            notifySetting("SetProtocolMode", frame);
                            return frameSize;
                        }
                    } else {
                        // This pattern is matched across all seven bytes, including the checksum
                        // positions, so no separate checksum test is made.
                        byte[] matchPatternError = {(byte)0xa8, (byte)0xfe, (byte)0x80, (byte)0xff, (byte)0x00, (byte)0x2d, (byte)0xfb};
                        if (ByteArrayUtils.matchesAt(frame, 0, matchPatternError)) {
                            notifySetting("ParserError", false);
                            notifySetting("ParserError", frame);
                            return frameSize;
                        }
                    }
                }
            }
        } else if (dataCount == 1) {
            byte[] matchPatternAckFrame = {(byte) 0xa8, (byte) 0xfe, (byte) 0xc0, (byte) 0x03, (byte) 0x01, (byte) 0x00};
            byte[] matchPatternNakFrame = {(byte) 0xa8, (byte) 0xfe, (byte) 0xc0, (byte) 0x03, (byte) 0x01, (byte) 0x01};

            // The two variants differ only in their last data byte, and the checksum is computed
            // over six bytes (the ack pattern's length), which covers either frame.
            if (ByteArrayUtils.matchesAt(frame, 0, matchPatternAckFrame) ||
                ByteArrayUtils.matchesAt(frame, 0, matchPatternNakFrame)) {
                byte[] myChecksum = Checksum.compute(frame, matchPatternAckFrame.length);
                if (ByteArrayUtils.matchesAt(frame, frame.length - 2, myChecksum)) {
                    // Both variants report false here, while the data-count-0 response reports
                    // true.
                    notifySetting(ScaleSetting.ZeroPointAdjustment, false);
                    notifySetting(ScaleSetting.ZeroPointAdjustment, frame);
                    return frameSize;
                }
            }
        }

        return 0;
    }

    @Override
    public void parse(byte[] bytes) {
        int pos = 0;
        // A recognized frame is skipped whole; otherwise one byte goes to handleByte and scanning
        // resumes at the next index. For example, with one stray byte before a 7-byte frame,
        // handleByte gets byte 0 and parseSetting consumes bytes 1 to 7.
        while(pos < bytes.length) {
            int frameLength = parseSetting(bytes, pos);
            if(frameLength > 0) {
                pos += frameLength;
                continue;
            }
            handleByte(bytes[pos++]);
        }
    }
}
