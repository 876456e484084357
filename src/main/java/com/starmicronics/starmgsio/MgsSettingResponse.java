package com.starmicronics.starmgsio;

import java.util.ArrayList;
import java.util.List;

class MgsSettingResponse {
    private String header;
    private Boolean valid = false;

    Boolean isValid() {
        return valid;
    }

    static class ResponseBuffer {
        private List<MgsSettingResponse> frames = new ArrayList<>();
        byte[] remainder = new byte[0];

        void feed(byte[] i) {
            frames.clear();
            remainder = new byte[0];
            int pos = 0;
            while(pos < i.length) {
                MgsSettingResponse frame = null;
                if((frame = parseFrame(i, pos)) != null) {
                    frames.add(frame);
                    pos = i.length - remainder.length;
                } else {
                    pos++;
                }
            }
        }

        MgsSettingResponse last() {
            if(frames.size() <= 0) {
                return null;
            }
            return frames.get(frames.size() - 1);
        }

        MgsSettingResponse parseFrame(byte[] i, int ii) {
            if(ii < 0 || i.length < ii) {
                return null;
            }

            if(i.length < 1) {
                return null;
            }

            int pos = ii;
            int modLength = 0;
            MgsSettingResponse frame = new MgsSettingResponse();

            int length = 0;
            if(ByteArrayUtils.matchesAt(i, pos, new byte[] {(byte)'A', (byte)'0', (byte)'0', (byte)'\r', (byte)'\n'})) {
                frame.valid = true;
                frame.header = new String(i).substring(pos,
                        pos + 3);
                length = 5;
            } else if(ByteArrayUtils.matchesAt(i, pos, new byte[] {6})) {
                frame.valid = true;
                length = 1;
            } else if(ByteArrayUtils.matchesAt(i, pos, new byte[] {(byte)'E', (byte)'0', (byte)'1', (byte)'\r', (byte)'\n'})) {
                frame.valid = false;
                frame.header = new String(i).substring(pos,
                        pos + 1);
                length = 5;
            } else if(ByteArrayUtils.matchesAt(i, pos, new byte[] {21})) {
                frame.valid = false;
                length = 1;
            } else {
                return null;
            }

            // Keep the bytes after the parsed frame for the next round.
            modLength = length + pos;
            remainder = new byte[i.length - modLength];
            System.arraycopy(i, modLength, remainder, 0, remainder.length);

            return frame;
        }
    }
}
