/*
 * Passes a setting-update result code and its setting to the scale's callback on the main thread.
 * If the callback is null when the runnable runs, nothing is called.
 */
package com.starmicronics.starmgsio;

class UpdateSettingRunnable implements Runnable {
    final UpdateSettingResultHandler handler;
    final int resultCode;
    UpdateSettingRunnable(UpdateSettingResultHandler handler, int resultCode) {
        this.handler = handler;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        if (handler.scale.callback != null) {
            handler.scale.callback.onUpdateSetting(
                    handler.scale,
                    handler.setting,
                    resultCode
            );
        }
    }
}
