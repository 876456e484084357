/*
 * Five no-op hooks, one per kind of result. onConnect and onDisconnect carry a status,
 * onReadScaleData carries a reading, and the two update hooks return the setting that was asked
 * for along with its status.
 */
package com.starmicronics.starmgsio;

/**
 * Receives a scale's results on the main thread. A result code of 0 is success.
 * Every method does nothing by default; override the ones you need.
 */
public abstract class ScaleCallback {
    public void onConnect(Scale scale, int status) {
    }

    public void onDisconnect(Scale scale, int status) {
    }

    public void onReadScaleData(Scale scale, ScaleData scaleData) {
    }

    public void onUpdateSetting(Scale scale, ScaleSetting scaleSetting, int status) {
    }

    public void onUpdateOutputConditionSetting(Scale scale, ScaleOutputConditionSetting setting, int status) {
    }
}
