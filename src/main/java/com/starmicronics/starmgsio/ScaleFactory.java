/*
 * Supplies the helpers that match one scale type, fixed at construction. For MGS or MGTS, each
 * method returns a new frame parser, setting-response parser or command object.
 */
package com.starmicronics.starmgsio;

public class ScaleFactory {
    private ScaleType scaleType;

    ScaleFactory(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ScaleResponse createParser() {
        FrameParser parser = null;
        // Any ScaleType other than MGS or MGTS leaves the result null. A null scaleType makes the
        // switch throw NullPointerException; the other two methods behave the same way.
        switch (scaleType) {
            case MGS:
                parser = new MgsScaleParsers.MgsFrameParser();
                break;
            case MGTS:
                parser = new ScaleFrame.ScaleFrameParser();
                break;
        }
        return parser;
    }

    public ScaleTransport createSettingParser() {
        SettingParser parser = null;
        switch (scaleType) {
            case MGS:
                parser = new ResponseParser();
                break;
            case MGTS:
                parser = new SettingResponseParser();
                break;
        }
        return parser;
    }

    public ScaleCommandBuilder createCommandSender() {
        ScaleCommand sender = null;
        switch (scaleType) {
            case MGS:
                sender = new DefaultScaleCommand();
                break;
            case MGTS:
                sender = new ZeroPointSettingCommand();
                break;
        }
        return sender;
    }
}
