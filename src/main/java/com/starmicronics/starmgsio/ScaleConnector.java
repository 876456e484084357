/*
 * Builds the Scale for a connection: BLE info yields a BluetoothScaleConnection, and USB info
 * wraps a UsbConnection in a StarGsioScaleImpl.
 */
package com.starmicronics.starmgsio;

import android.content.Context;

import androidx.annotation.NonNull;

public class ScaleConnector {
    public static Scale create(Context context,
                                          @NonNull ConnectionInfo connectionInfo) {
        Scale scale = null;
        switch(connectionInfo.getInterfaceType()) {
            case BLE:
                scale = new BluetoothScaleConnection(connectionInfo.getIdentifier(), context, connectionInfo.getScaleType());
                break;
            case USB:
                scale = new StarGsioScaleImpl(new UsbConnection(context, connectionInfo));
                break;
            // Any other interface type falls through here, so create returns null and callers must
            // check for it.
            default:
                break;
        }
        return scale;
    }
}
