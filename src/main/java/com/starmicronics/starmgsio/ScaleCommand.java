/*
 * Subclasses compute the command bytes and store them with setBytes. build returns that same
 * array, and isReady rejects both null and an empty array.
 */
package com.starmicronics.starmgsio;

/**
 * Holds the bytes of one command to the scale. A case that sets no bytes leaves it not ready.
 */
public abstract class ScaleCommand implements ScaleCommandBuilder {
    private byte[] bytes = null;

    void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] build() {
        return bytes;
    }

    @Override
    public boolean isReady() {
        return bytes != null && bytes.length > 0;
    }
}
