/*
 * Describes a scale link as either a BLE address or a USB device name, set through the nested
 * Builder, plus a scale type that starts as INVALID. The fields are package-visible, so code in
 * this package can read and fill them directly.
 */
package com.starmicronics.starmgsio;

/**
 * Says which scale to connect to and over which interface. Made with a Builder.
 */
public class ConnectionInfo {
    public enum InterfaceType {
        BLE,
        USB
    }

    InterfaceType interfaceType;
    String bleAddress;
    String deviceName;
    int port;
    String modelName;
    ScaleType scaleType = ScaleType.INVALID;

    public InterfaceType getInterfaceType() {
        return interfaceType;
    }

    /**
     * @return the BLE address, or the USB device name.
     */
    public String getIdentifier() {
        // If no interface type was ever set, interfaceType is null and the USB device name is
        // returned.
        return interfaceType == InterfaceType.BLE ? bleAddress : deviceName;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public static class Builder {
        /**
         * build hands back this same instance, so every build on one Builder returns the same
         * object, and later setter calls go to that object too.
         */
        MutableConnectionInfo info = new MutableConnectionInfo();

        public Builder setBleInfo(String address) {
            // Calling both setBleInfo and setUsbInfo keeps both values; whichever is called last
            // decides the type, and with it what getIdentifier returns.
            info.setInterfaceType(InterfaceType.BLE);
            info.setBleAddress(address);
            return this;
        }

        /**
         * @param identifier the USB device name (UsbDevice.getDeviceName()).
         */
        public Builder setUsbInfo(String identifier) {
            info.setInterfaceType(InterfaceType.USB);
            info.setDeviceName(identifier);
            return this;
        }

        public ConnectionInfo build() {
            return info;
        }
    }
}
