// Stand-in for a weighing scale device, for the tests and the example; not a part of the library.
package com.starmicronics.starmgsio;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The scale's side of both protocols: it sends readings of the load put on it, relative to its
 * last zero point, and answers each command written to it (applies, refuses, or does not know it).
 * MGTS speaks binary frames (a8 fe flags command count data checksum); MGS speaks ASCII lines
 * ending CR LF. A transport subclass carries the bytes.
 */
abstract class ScaleStandIn {
    private static final Pattern MGS_COMMAND = Pattern.compile("(Z|C[0-7])\r\n");
    private static final int ZERO_POINT = 0x03;
    private static final int OUTPUT_CONDITION = 0x4f;
    private static final int SET_PROTOCOL_MODE = 0x4d;

    private final ScaleType protocol;
    private double load = 0;
    private double zero = 0;
    private volatile boolean refusing = false;

    ScaleStandIn(ScaleType protocol) {
        this.protocol = protocol;
    }

    /**
     * Sends bytes from the scale to the library.
     */
    abstract void send(byte[] bytes);

    /**
     * From now on, refuses every command it knows.
     */
    void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    /**
     * Puts a load on the scale and sends its reading, gross, relative to the last zero point.
     */
    synchronized void sendWeight(double load, int decimals, ScaleData.Unit unit, boolean stable) {
        this.load = load;
        String weight = String.format(Locale.ROOT, "%+08." + decimals + "f", load - zero);
        String payload = (stable ? "ST" : "US") + ",GS:" + weight + unit.name().toLowerCase(Locale.ROOT);
        byte[] text = payload.getBytes(StandardCharsets.US_ASCII);
        send(protocol == ScaleType.MGTS ? mgtsFrame(0x00, 0x02, text) : (payload + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Answers bytes written to the scale.
     */
    synchronized void receive(byte[] command) {
        send(protocol == ScaleType.MGTS ? answerMgts(command) : answerMgs(command));
    }

    private byte[] answerMgts(byte[] command) {
        boolean wellFormed = command.length >= 7
                && ByteArrayUtils.matchesAt(command, 0, new byte[] {(byte) 0xa8, (byte) 0xff, (byte) 0x80})
                && ByteArrayUtils.matchesAt(command, command.length - 2, Checksum.compute(command, command.length - 2));
        int code = wellFormed ? command[3] : -1;
        if (code != ZERO_POINT && code != OUTPUT_CONDITION && code != SET_PROTOCOL_MODE) {
            return mgtsFrame(0x80, 0xff, new byte[0]);
        }
        if (refusing) {
            // A refused zero point carries a reason byte.
            return mgtsFrame(0xc0, code, code == ZERO_POINT ? new byte[] {0x01} : new byte[0]);
        }
        if (code == ZERO_POINT) {
            zero = load;
        }
        return mgtsFrame(0x00, code, new byte[0]);
    }

    private byte[] answerMgs(byte[] command) {
        String text = new String(command, StandardCharsets.US_ASCII);
        if (!MGS_COMMAND.matcher(text).matches()) {
            return new byte[] {21};
        }
        if (refusing) {
            return "E01\r\n".getBytes(StandardCharsets.US_ASCII);
        }
        if (text.startsWith("Z")) {
            zero = load;
        }
        return "A00\r\n".getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * @return an MGTS frame from the scale, with its checksum.
     */
    static byte[] mgtsFrame(int flags, int command, byte[] data) {
        byte[] frame = new byte[7 + data.length];
        frame[0] = (byte) 0xa8;
        frame[1] = (byte) 0xfe;
        frame[2] = (byte) flags;
        frame[3] = (byte) command;
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        System.arraycopy(Checksum.compute(frame, frame.length - 2), 0, frame, frame.length - 2, 2);
        return frame;
    }
}
