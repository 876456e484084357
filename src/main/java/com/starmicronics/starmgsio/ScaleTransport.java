/*
 * Moves bytes to and from a scale and reports which settings and commands it supports.
 */
package com.starmicronics.starmgsio;

public interface ScaleTransport {
    void writeBytes(byte[] bytes);
    byte[] readBytes();
    Boolean isSettingSupported(ScaleSetting setting);
    Boolean isCommandSupported(String command);
}
