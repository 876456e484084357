/*
 * Maps the result of closing the device to 0 on success or 200 otherwise, and posts it to the main
 * thread. The connected flag is left alone, because disconnect() has already cleared it.
 */
package com.starmicronics.starmgsio;

import android.os.Handler;
import android.os.Looper;

class DisconnectListener implements DeviceConnection.Listener {
    final StarGsioScaleImpl scale;
    DisconnectListener(StarGsioScaleImpl scale) {
        this.scale = scale;
    }
    @Override
    public void onResult(DeviceConnection conn, DeviceConnection.Result result) {
        int code;
        switch (result) {
            case RESULT_SUCCESS:
                code = 0;
                break;
            default:
                code = 200;
                break;
        }
        new Handler(Looper.getMainLooper()).post(new DisconnectRunnable(this, code));
    }
}
