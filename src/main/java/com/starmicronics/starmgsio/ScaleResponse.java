/*
 * Holds a reply's bytes and exposes the ScaleData parsed from them.
 */
package com.starmicronics.starmgsio;

public interface ScaleResponse {
    byte[] getBytes();
    void setBytes(byte[] responseBytes);
    ScaleData getScaleData();
}
