/*
 * Subclasses implement parse to decode incoming bytes, record each answer through notifySetting
 * and pass bytes they don't recognise to handleByte. Answers are stored under names, with a
 * ScaleSetting stored under its enum name, so isSettingSupported and isCommandSupported read from
 * one key space.
 */
package com.starmicronics.starmgsio;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the scale's replies to setting commands. Each answer is kept by the name of the setting
 * or command it answers; bytes that no reply claims are kept for the next read.
 */
abstract class SettingParser implements ScaleTransport {
    /**
     * A missing key gives null, so callers can tell "no answer yet" apart from false. A second
     * answer for the same name overwrites the first.
     */
    private final Map<String, Boolean> parsedValues = new HashMap<>();
    private final Map<String, byte[]> rawValues = new HashMap<>();
    private final ByteArrayOutputStream unknownBytes = new ByteArrayOutputStream();

    public abstract void parse(byte[] bytes);

    void notifySetting(ScaleSetting setting, Boolean value) {
        notifySetting(setting.name(), value);
    }

    void notifySetting(ScaleSetting setting, byte[] rawValue) {
        notifySetting(setting.name(), rawValue);
    }

    void notifySetting(String command, Boolean value) {
        parsedValues.put(command, value);
    }

    void notifySetting(String command, byte[] rawValue) {
        rawValues.put(command, rawValue);
    }

    Boolean getParsedValue(ScaleSetting setting) {
        return parsedValues.get(setting.name());
    }

    void handleByte(byte b) {
        unknownBytes.write(b);
    }

    /**
     * writeBytes hands its bytes straight to the subclass's parse.
     */
    @Override
    public void writeBytes(byte[] bytes) {
        parse(bytes);
    }

    /**
     * Returns a fresh copy of every unclaimed byte so far. Nothing here clears the buffer, so
     * repeated calls return a growing array.
     */
    @Override
    public byte[] readBytes() {
        return unknownBytes.toByteArray();
    }

    @Override
    public Boolean isSettingSupported(ScaleSetting setting) {
        return getParsedValue(setting);
    }

    @Override
    public Boolean isCommandSupported(String command) {
        return parsedValues.get(command);
    }
}
