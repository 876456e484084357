/*
 * Adds package-private setters to ConnectionInfo, so that discovery code can fill in fields that
 * the public type only exposes for reading. Its builder adds the BLE or USB identifier first and
 * then sets the device name.
 */
package com.starmicronics.starmgsio;

class MutableConnectionInfo extends ConnectionInfo {
    void setInterfaceType(InterfaceType interfaceType) {
        this.interfaceType = interfaceType;
    }
    void setBleAddress(String address) {
        bleAddress = address;
    }
    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    void setPort(int port) {
        this.port = port;
    }
    void setModelName(String modelName) {
        this.modelName = modelName;
    }
    void setScaleType(ScaleType type) {
        scaleType = type;
    }

    static class MutableConnectionInfoBuilder extends ConnectionInfo.Builder {
        MutableConnectionInfoBuilder withBleInfo(String address, String name, ScaleType type) {
            super.setBleInfo(address);
            // A null or INVALID type leaves whatever scale type the info already holds.
            if (type != null && type != ScaleType.INVALID) {
                info.setScaleType(type);
            }
            // The name is always overwritten, even with null.
            info.setDeviceName(name);
            return this;
        }
        MutableConnectionInfoBuilder withUsbInfo(String identifier, String modelName) {
            super.setUsbInfo(identifier);
            info.setDeviceName(modelName);
            return this;
        }
        /**
         * It returns the builder's info object as it is, without copying it.
         */
        @Override
        public MutableConnectionInfo build() {
            return info;
        }
    }
}
