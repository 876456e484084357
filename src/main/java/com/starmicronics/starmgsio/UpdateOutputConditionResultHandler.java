/*
 * Turns a WriteThread result for an output-condition update into a numeric code and posts it to
 * the main thread with the setting it belongs to.
 */
package com.starmicronics.starmgsio;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.starmicronics.starmgsio.StarGsioScaleImpl.ResultCode;
import com.starmicronics.starmgsio.StarGsioScaleImpl.ResultListener;

import java.util.HashMap;

class UpdateOutputConditionResultHandler extends ResultListener {
    final StarGsioScaleImpl scale;
    final ScaleOutputConditionSetting setting;
    UpdateOutputConditionResultHandler(StarGsioScaleImpl scale, ScaleOutputConditionSetting setting) {
        // ResultListener is an inner class of the scale, so it must be built against that scale
        // instance.
        scale.super();
        this.scale = scale;
        this.setting = setting;
    }

    @Override
    void onResult(@NonNull final ResultCode resultCode) {
        // The map is rebuilt on every call. Codes with no entry, such as ERROR_WRITE, get null
        // here and become 200 below.
        Integer lookupResult = new HashMap<ResultCode, Integer>() {{
            put(ResultCode.SUCCESS, 0);
            put(ResultCode.ERROR_NOT_CONNECTED, 102);
            put(ResultCode.ERROR_TIMEOUT, 105);
            put(ResultCode.ERROR_REQUEST_REJECTED, 103);
            put(ResultCode.ERROR_UNEXPECTED, 200);
        }}.get(resultCode);
        int code = lookupResult != null ? lookupResult : 200;
        // onResult runs on the WriteThread, and posting moves the app callback onto the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new UpdateOutputConditionRunnable(this, code));
    }
}
