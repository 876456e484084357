/*
 * Turns the result of opening the device into a numeric connect code, posts it to the scale's
 * callback on the main thread, and then either starts the scale's read thread or tears the
 * connection down. StarGsioScaleImpl.connect passes it to DeviceConnection.open.
 */
package com.starmicronics.starmgsio;

import android.os.Handler;
import android.os.Looper;

/**
 * It holds the scale it reports for, so the posted runnable can reach the scale's callback through
 * it.
 */
class ConnectListener implements DeviceConnection.Listener {
    final StarGsioScaleImpl scale;
    ConnectListener(StarGsioScaleImpl scale) {
        this.scale = scale;
    }
    @Override
    public void onResult(DeviceConnection conn, DeviceConnection.Result result) {
        int code;
        switch (result) {
            case RESULT_SUCCESS:
                code = 0;
                break;
            case RESULT_NOW_CONNECTING:
                code = 108;
                break;
            case RESULT_ALREADY_OPENED:
                code = 101;
                break;
            case RESULT_NOT_GRANTED_PERMISSION:
                code = 107;
                break;
            default:
                code = 105;
                break;
        }
        // Any failure other than these three results clears the scale's connected flag at once,
        // before the callback is posted.
        if (result != DeviceConnection.Result.RESULT_SUCCESS
            && result != DeviceConnection.Result.RESULT_ALREADY_OPENED
            && result != DeviceConnection.Result.RESULT_NOW_CONNECTING)
        {
            this.scale.connected = false;
        }
        // Posting returns at once, so the read thread may start before the app's onConnect runs.
        new Handler(Looper.getMainLooper()).post(new ConnectRunnable(this, code));
        if (result == DeviceConnection.Result.RESULT_SUCCESS) {
            this.scale.startReadThread();
        } else {
            this.scale.disconnect();
        }
    }
}
