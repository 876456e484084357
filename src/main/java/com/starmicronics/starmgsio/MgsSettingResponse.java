/*
 * Recognises the scale's short replies to setting commands. ResponseBuffer.feed scans one chunk
 * from its start, and parseFrame tries each position against two five-byte replies and two
 * single-byte replies. Each match becomes an MgsSettingResponse whose valid flag says whether the
 * reply was positive, and the scan resumes right after it. last then gives the final reply found
 * in that chunk.
 */
package com.starmicronics.starmgsio;

import java.util.ArrayList;
import java.util.List;

class MgsSettingResponse {
    private String header;
    /**
     * Starts false, and only parseFrame sets it, according to which reply matched.
     */
    private Boolean valid = false;

    Boolean isValid() {
        return valid;
    }

    static class ResponseBuffer {
        private List<MgsSettingResponse> frames = new ArrayList<>();
        byte[] remainder = new byte[0];

        void feed(byte[] bytes) {
            // Both are reset on every call, so bytes left from an earlier chunk are not joined to
            // this one, and a chunk with no reply leaves remainder empty.
            frames.clear();
            remainder = new byte[0];
            int pos = 0;
            while(pos < bytes.length) {
                MgsSettingResponse frame = null;
                if((frame = parseFrame(bytes, pos)) != null) {
                    frames.add(frame);
                    // parseFrame has just set remainder to the bytes after the frame, so this
                    // moves pos to the frame's end. For example, {'x', 6,
                    // 'A','0','0','\r','\n','y'} yields the 6 at index 1, then A00 at index 2, and
                    // leaves remainder as {'y'}.
                    pos = bytes.length - remainder.length;
                } else {
                    pos++;
                }
            }
        }

        MgsSettingResponse last() {
            // Returns null when the latest feed found no reply.
            if(frames.size() <= 0) {
                return null;
            }
            return frames.get(frames.size() - 1);
        }

        MgsSettingResponse parseFrame(byte[] bytes, int pos) {
            // A pos equal to bytes.length passes this check but then matches nothing, since
            // matchesAt needs the whole pattern inside the array.
            if(pos < 0 || bytes.length < pos) {
                return null;
            }

            if(bytes.length < 1) {
                return null;
            }

            MgsSettingResponse frame = new MgsSettingResponse();

            int length = 0;
            if(ByteArrayUtils.matchesAt(bytes, pos, new byte[] {'A', '0', '0', '\r', '\n'})) {
                frame.valid = true;
                frame.header = new String(bytes).substring(pos,
                        pos + 3);
                length = 5;
            } else if(ByteArrayUtils.matchesAt(bytes, pos, new byte[] {6})) {
                frame.valid = true;
                length = 1;
            } else if(ByteArrayUtils.matchesAt(bytes, pos, new byte[] {'E', '0', '1', '\r', '\n'})) {
                frame.valid = false;
                frame.header = new String(bytes).substring(pos,
                        pos + 1);
                length = 5;
            } else if(ByteArrayUtils.matchesAt(bytes, pos, new byte[] {21})) {
                frame.valid = false;
                length = 1;
            } else {
                return null;
            }

            // Keep the bytes after the parsed frame for the next round.
            int frameEnd = length + pos;
            remainder = new byte[bytes.length - frameEnd];
            System.arraycopy(bytes, frameEnd, remainder, 0, remainder.length);

            return frame;
        }
    }
}
