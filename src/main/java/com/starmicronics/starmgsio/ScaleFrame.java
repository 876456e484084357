/*
 * Decodes weight frames from a byte buffer into ScaleFrame objects. ScaleFrameParser.parse checks
 * the frame at frameIndex: its length, its length byte, its leading bytes and its trailing
 * two-byte checksum. parseFrame then copies out the payload and fills in status, data type, unit
 * and measurement. Error-status frames are returned as they are, and every other frame must pass
 * isValid or parse returns null. The parser keeps the last accepted frame length in frameSize,
 * which both getFrameSize and parseFrame read.
 */
package com.starmicronics.starmgsio;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class ScaleFrame extends ScaleDataBase {

    /**
     * A frame counts as valid only if its raw payload has at least 7 bytes, every decoded field
     * has moved off INVALID, and it reports a non-negative number of decimal places.
     */
    boolean isValid() {
        return rawBytes != null
                && rawBytes.length >= 7
                && unit != ScaleData.Unit.INVALID
                && dataType != ScaleData.DataType.INVALID
                && status != ScaleData.Status.INVALID
                && getNumberOfDecimalPlaces() >= 0;
    }

    static class ScaleFrameParser extends FrameParser {
        /**
         * Starts at the 7-byte minimum and is overwritten by parse with each frame's full length,
         * so it carries state from one call to the next.
         */
        private int frameSize = 7;

        @Override
        int getMinLength() {
            return 7;
        }

        @Override
        int getFrameSize() {
            return frameSize;
        }

        private ScaleFrame parseFrame(byte[] value, int payloadLength) {
            if (value.length < frameSize) {
                return null;
            }

            byte[] payload = new byte[payloadLength];
            // The payload follows five header bytes: two fixed bytes, two checked bytes and the
            // length byte. For example, a length byte of 9 copies frame bytes 5 to 13.
            System.arraycopy(value, 5, payload, 0, payload.length);
            // Fixed bytes must sit at payload offsets 2 and 5, or the frame is not decoded at all.
            if (payload[2] != 0x2c || payload[5] != 0x3a) {
                return null;
            }

            ScaleFrame scaleFrame = new ScaleFrame();
            scaleFrame.setRawBytes(payload);
            scaleFrame.setStatus(parseStatus(payload, payloadLength));
            // An error frame carries no usable type, unit or weight, so only its status and raw
            // bytes are set.
            if (scaleFrame.getStatus() == ScaleData.Status.ERROR) {
                return scaleFrame;
            }
            scaleFrame.setDataType(parseDataType(payload, payloadLength));
            ScaleData.Unit unit = parseUnit(payload, payloadLength);
            // With an unknown unit, the frame is returned without a unit or measurement, and parse
            // then decides through isValid whether to keep it.
            if (unit == ScaleData.Unit.INVALID) {
                return scaleFrame;
            }
            scaleFrame.setUnit(unit);
            scaleFrame.setMeasurement(parseWeight(payload, payloadLength));
            return scaleFrame;
        }

        private ScaleData.Status parseStatus(@NotNull byte[] data, int length) {
            ScaleData.Status result = ScaleData.Status.INVALID;
            if (data.length < length) {
                return result;
            }

            // Error status takes priority: either of two fixed 8-byte patterns at payload offset 6
            // marks an error. Otherwise the first two bytes select STABLE or UNSTABLE, and
            // anything else stays INVALID.
            if (ByteArrayUtils.matchesAt(data, 6, new byte[]{0x2d, 0x20, 0x2d, 0x2d, 0x55, 0x4c, 0x2d, 0x2d})
                    || ByteArrayUtils.matchesAt(data, 6, new byte[]{0x20, 0x20, 0x2d, 0x2d, 0x4f, 0x4c, 0x2d, 0x2d})) {
                result = ScaleData.Status.ERROR;
            } else if (ByteArrayUtils.matchesAt(data, 0, new byte[] {0x53, 0x54})) {
                result = ScaleData.Status.STABLE;
            } else if (ByteArrayUtils.matchesAt(data, 0, new byte[] {0x55, 0x53})) {
                result = ScaleData.Status.UNSTABLE;
            }
            return result;
        }

        private ScaleData.DataType parseDataType(@NotNull byte[] data, int length) {
            ScaleData.DataType result = ScaleData.DataType.INVALID;
            if (data.length < length) {
                return result;
            }

            if (ByteArrayUtils.matchesAt(data, 3, new byte[] {0x4e, 0x54})) {
                result = ScaleData.DataType.NET;
            } else if (ByteArrayUtils.matchesAt(data, 3, new byte[] {0x47, 0x53})) {
                result = ScaleData.DataType.GROSS;
            }
            return result;
        }

        private ScaleValue parseWeight(@NotNull byte[] data, int length) {
            if (data.length < length) {
                return new ScaleValue.ScaleValueBuilder().build();
            }
            // The weight text lies between payload offset 6 and the two trailing unit bytes, and
            // is decoded with the platform default charset before parseValue reads it.
            String str = new String(Arrays.copyOfRange(data, 6, data.length - 2));
            return parseValue(str);
        }

        private ScaleData.Unit parseUnit(@NotNull byte[] data, int length) {
            ScaleData.Unit result = ScaleData.Unit.INVALID;
            if (data.length < length) {
                return result;
            }

            // The unit comes from the last two payload bytes; three patterns map to KG, LB and OZ.
            if (ByteArrayUtils.matchesAt(data, data.length - 2, new byte[] {0x6b, 0x67})) {
                result = ScaleData.Unit.KG;
            } else if (ByteArrayUtils.matchesAt(data, data.length - 2, new byte[] {0x6c, 0x62})) {
                result = ScaleData.Unit.LB;
            } else if (ByteArrayUtils.matchesAt(data, data.length - 2, new byte[] {0x6f, 0x7a})) {
                result = ScaleData.Unit.OZ;
            }

            return result;
        }

        @Override
        protected ScaleData parse(byte[] value, int frameIndex) {
            // This test lets frameIndex equal the buffer length, which the next check then rejects
            // as too short.
            if (value == null || frameIndex < 0 || value.length < frameIndex) {
                return null;
            }

            if (value.length - frameIndex < 7) {
                return null;
            }

            // The byte at offset 4 is the payload length. Because byte is signed, values above 127
            // read as negative and fail the minimum of 9.
            byte payloadLength = value[frameIndex + 4];
            if (payloadLength < 9) {
                return null;
            }

            // Five header bytes and two checksum bytes surround the payload, so a payload length
            // of 9 gives a 16-byte frame, and a buffer holding only part of it yields null.
            int frameLength = payloadLength + 7;
            if (value.length - frameIndex < frameLength) {
                return null;
            }
            // frameSize changes before the header and checksum tests, so even a frame rejected
            // below changes what getFrameSize reports.
            frameSize = frameLength;

            byte[] frame = new byte[frameSize];
            System.arraycopy(value, frameIndex, frame, 0, frame.length);

            if (!ByteArrayUtils.matchesAt(frame, 0, new byte[] {(byte)0xa8, (byte)0xfe})) {
                return null;
            }

            if (frame[2] != 0x00) {
                return null;
            }

            if (frame[3] != 0x02 && frame[3] != 0x04) {
                return null;
            }

            // The checksum covers every frame byte except the last two, and is compared with those
            // two bytes.
            byte[] forChecksum = new byte[frameSize - 2];
            System.arraycopy(value, frameIndex, forChecksum, 0, forChecksum.length);

            byte[] myChecksum = Checksum.compute(forChecksum, forChecksum.length);
            if (!ByteArrayUtils.matchesAt(frame, (frameSize - 2), myChecksum)) {
                return null;
            }

            ScaleFrame scaleFrame = parseFrame(frame, payloadLength);
            if (scaleFrame == null) {
                return null;
            }
            // Error frames skip isValid because their unit and type were never set.
            if (scaleFrame.getStatus() == ScaleData.Status.ERROR) {
                return scaleFrame;
            }
            if (!scaleFrame.isValid()) {
                return null;
            }

            return scaleFrame;
        }
    }
}
