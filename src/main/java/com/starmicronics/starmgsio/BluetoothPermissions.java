/*
 * One static check that combines the adapter's state with the Android 12 runtime permission. The
 * adapter is checked first, so a missing or disabled adapter fails before any permission lookup.
 */
package com.starmicronics.starmgsio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

class BluetoothPermissions {
    /**
     * @return true if the adapter is there and on, and BLUETOOTH_CONNECT is granted where Android
     * asks for it (12 and later).
     */
    static boolean hasConnectPermission(Context context, BluetoothAdapter adapter) {
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        // Below VERSION_CODES.S (API 31) the || short-circuits, so checkSelfPermission is never
        // called there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
    }
}
