package com.starmicronics.starmgsio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the operations rest on: the checksum, the weight frames and lines, and the setting replies.
 */
public class ProtocolParsersTest {
    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static String describe(ScaleData data) {
        return data.getWeight() + " " + data.getNumberOfDecimalPlaces() + " " + data.getUnit() + " "
                + data.getStatus() + " " + data.getDataType() + " " + data.getRawString();
    }

    private static ScaleData read(FrameParser parser, byte[] bytes) {
        parser.setBytes(bytes);
        return parser.getScaleData();
    }

    @Test
    public void checksumIsCrc16XmodemHighByteFirst() {
        byte[] errorFrame = {(byte) 0xa8, (byte) 0xfe, (byte) 0x80, (byte) 0xff, 0x00};
        assertArrayEquals(new byte[] {0x2d, (byte) 0xfb}, Checksum.compute(errorFrame, errorFrame.length));
        // Only the first length bytes count.
        assertArrayEquals(Checksum.compute(errorFrame, 3), Checksum.compute(new byte[] {(byte) 0xa8, (byte) 0xfe, (byte) 0x80}, 3));
    }

    @Test
    public void mgtsWeightFramesParseAndKeepTheBytesAround() {
        FrameParser parser = new ScaleFrame.ScaleFrameParser();
        byte[] frame = ScaleStandIn.mgtsFrame(0x00, 0x02, ascii("ST,GS:+001.250kg"));
        byte[] reply = ScaleStandIn.mgtsFrame(0x00, 0x03, new byte[0]);
        assertEquals("1.25 3 KG STABLE GROSS ST,GS:+001.250kg", describe(read(parser, concat(reply, frame))));
        assertArrayEquals(reply, parser.getBytes());

        ScaleData net = read(new ScaleFrame.ScaleFrameParser(), ScaleStandIn.mgtsFrame(0x00, 0x04, ascii("US,NT:-0012.5oz")));
        assertEquals("-12.5 1 OZ UNSTABLE NET US,NT:-0012.5oz", describe(net));
        ScaleData lb = read(new ScaleFrame.ScaleFrameParser(), ScaleStandIn.mgtsFrame(0x00, 0x02, ascii("ST,GS:+0000003lb")));
        assertEquals("3.0 0 LB STABLE GROSS ST,GS:+0000003lb", describe(lb));
    }

    @Test
    public void mgtsFramesThatAreBrokenOrShortAreNotReadings() {
        byte[] frame = ScaleStandIn.mgtsFrame(0x00, 0x02, ascii("ST,GS:+001.250kg"));
        byte[] badChecksum = frame.clone();
        badChecksum[badChecksum.length - 1] ^= 1;
        FrameParser parser = new ScaleFrame.ScaleFrameParser();
        assertNull(read(parser, badChecksum));
        assertArrayEquals(badChecksum, parser.getBytes());
        byte[] firstPart = Arrays.copyOf(frame, 20);
        assertNull(read(parser, firstPart));
        assertArrayEquals(firstPart, parser.getBytes());
        assertNull(read(parser, ScaleStandIn.mgtsFrame(0x00, 0x02, ascii("ST,GS:+001.250g "))));
    }

    @Test
    public void overAndUnderLoadReadingsHaveStatusError() {
        assertEquals(ScaleData.Status.ERROR,
                read(new ScaleFrame.ScaleFrameParser(), ScaleStandIn.mgtsFrame(0x00, 0x02, ascii("ST,GS:  --OL--kg"))).getStatus());
        assertEquals(ScaleData.Status.ERROR,
                read(new MgsScaleParsers.MgsFrameParser(), ascii("US,GS:- --UL--kg\r\n")).getStatus());
    }

    @Test
    public void mgsLinesParseOnlyWhenComplete() {
        FrameParser parser = new MgsScaleParsers.MgsFrameParser();
        assertEquals("0.25 2 LB UNSTABLE NET US,NT:+0000.25lb",
                describe(read(parser, ascii("A00\r\nUS,NT:+0000.25lb\r\nST"))));
        assertArrayEquals(ascii("A00\r\nST"), parser.getBytes());

        assertNull(read(parser, ascii("ST,GS:+001.250kg")));
        assertArrayEquals(ascii("ST,GS:+001.250kg"), parser.getBytes());
        assertNull(read(parser, ascii("ST,GS:+0x1.250kg\r\n")));
    }

    private static SettingParser mgtsReply(int flags, int command, byte... data) {
        SettingParser parser = new SettingResponseParser();
        parser.writeBytes(ScaleStandIn.mgtsFrame(flags, command, data));
        return parser;
    }

    @Test
    public void mgtsSettingRepliesAnswerTheirCommand() {
        assertEquals(Boolean.TRUE, mgtsReply(0x00, 0x03).isSettingSupported(ScaleSetting.ZeroPointAdjustment));
        assertNull(mgtsReply(0x00, 0x03).isCommandSupported("OutputConditionSetting"));
        assertEquals(Boolean.FALSE, mgtsReply(0xc0, 0x03, (byte) 0x01).isSettingSupported(ScaleSetting.ZeroPointAdjustment));
        assertEquals(Boolean.TRUE, mgtsReply(0x00, 0x4f).isCommandSupported("OutputConditionSetting"));
        assertEquals(Boolean.FALSE, mgtsReply(0xc0, 0x4f).isCommandSupported("OutputConditionSetting"));
        assertEquals(Boolean.TRUE, mgtsReply(0x00, 0x4d).isCommandSupported("SetProtocolMode"));
        assertEquals(Boolean.FALSE, mgtsReply(0xc0, 0x4d).isCommandSupported("SetProtocolMode"));
    }

    @Test
    public void mgtsSettingParserKeepsBytesNoReplyClaims() {
        byte[] partial = Arrays.copyOf(ScaleStandIn.mgtsFrame(0x00, 0x03, new byte[0]), 5);
        SettingParser parser = new SettingResponseParser();
        parser.writeBytes(concat(ScaleStandIn.mgtsFrame(0x80, 0xff, new byte[0]), partial));
        assertNull(parser.isSettingSupported(ScaleSetting.ZeroPointAdjustment));
        assertEquals(Boolean.FALSE, parser.isCommandSupported("ParserError"));
        assertArrayEquals(partial, parser.readBytes());
    }

    @Test
    public void mgsRepliesReadAlikeByBothParsers() {
        String[] replies = {"A00\r\n", "\u0006", "E01\r\n", "\u0015"};
        boolean[] accepted = {true, true, false, false};
        for (int i = 0; i < replies.length; i++) {
            SettingParser parser = new ResponseParser();
            parser.writeBytes(ascii("ST" + replies[i]));
            assertEquals(replies[i], accepted[i], parser.isSettingSupported(ScaleSetting.ZeroPointAdjustment));
            assertArrayEquals(ascii("ST"), parser.readBytes());

            MgsSettingResponse.ResponseBuffer buffer = new MgsSettingResponse.ResponseBuffer();
            buffer.feed(ascii("ST,GS:+001.250kg\r\n" + replies[i]));
            assertEquals(replies[i], accepted[i], buffer.last().isValid());
        }
        MgsSettingResponse.ResponseBuffer partial = new MgsSettingResponse.ResponseBuffer();
        partial.feed(ascii("A00\r"));
        assertNull(partial.last());
    }
}
