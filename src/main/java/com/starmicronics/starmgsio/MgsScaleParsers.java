/*
 * Recognises MGS weight lines in the received bytes. For each start index, parse decodes the rest
 * of the buffer as ASCII, takes the text up to the first CR LF and requires the whole line to
 * match LINE. A match becomes a ScaleFrame that carries the line's bytes, and frameSize records
 * how many bytes, CR LF included, getScaleData must cut.
 */
package com.starmicronics.starmgsio;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsers for the MGS protocol. An MGS scale sends each reading as one ASCII line ending CR LF,
 * with the fields of an MGTS frame's payload:
 * <pre>
 *   SS,TT:WWWWWWWWUU CR LF      e.g. "ST,GS:+001.250kg\r\n"
 * </pre>
 * SS is the status (ST stable, US unstable), TT the data type (GS gross, NT net), W... the signed
 * weight with its decimals, UU the unit (kg, lb, oz). A weight of "  --OL--" (over load) or
 * "- --UL--" (under load) makes the reading's status ERROR.
 */
class MgsScaleParsers {
    static class MgsFrameParser extends FrameParser {
        /**
         * Group 3 takes everything between the colon and the unit. Because matches() anchors both
         * ends, the unit must be the last thing on the line.
         */
        private static final Pattern LINE = Pattern.compile("(ST|US),(GS|NT):(.+)(kg|lb|oz)");
        private static final Pattern OUT_OF_RANGE = Pattern.compile("  --OL--|- --UL--");
        private int frameSize = 0;

        @Override
        int getMinLength() {
            // "ST,GS:0kg\r\n"
            return 11;
        }

        @Override
        int getFrameSize() {
            return frameSize;
        }

        @Override
        protected ScaleData parse(byte[] value, int frameIndex) {
            // Only the first CR LF after frameIndex counts, so an index inside a damaged or
            // partial line fails, and the scan moves to the next index.
            String text = new String(value, frameIndex, value.length - frameIndex, StandardCharsets.US_ASCII);
            int end = text.indexOf("\r\n");
            if (end < 0) {
                return null;
            }
            String line = text.substring(0, end);
            Matcher matcher = LINE.matcher(line);
            if (!matcher.matches()) {
                return null;
            }
            ScaleFrame frame = new ScaleFrame();
            frame.setRawBytes(line.getBytes(StandardCharsets.US_ASCII));
            // An over-load or under-load weight sets only the status and the raw bytes, and skips
            // the isValid check.
            if (OUT_OF_RANGE.matcher(matcher.group(3)).matches()) {
                frame.setStatus(ScaleData.Status.ERROR);
            } else {
                frame.setStatus(matcher.group(1).equals("ST") ? ScaleData.Status.STABLE : ScaleData.Status.UNSTABLE);
                frame.setDataType(matcher.group(2).equals("GS") ? ScaleData.DataType.GROSS : ScaleData.DataType.NET);
                // The unit is upper-cased in the root locale so it matches the Unit constant
                // names; "kg" becomes KG.
                frame.setUnit(ScaleData.Unit.valueOf(matcher.group(4).toUpperCase(Locale.ROOT)));
                frame.setMeasurement(parseValue(matcher.group(3)));
                if (!frame.isValid()) {
                    return null;
                }
            }
            // For "ST,GS:+001.250kg\r\n", end is 16, so 18 bytes are removed from the buffer.
            frameSize = end + 2;
            return frame;
        }
    }
}
