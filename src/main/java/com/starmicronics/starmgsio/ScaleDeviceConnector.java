/*
 * Lets a connector receive a device-manager callback and be released.
 */
package com.starmicronics.starmgsio;

interface ScaleDeviceConnector {
    void setCallback(StarDeviceManagerCallback callback);
    void release();
}
