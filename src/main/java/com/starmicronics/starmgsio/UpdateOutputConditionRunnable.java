/*
 * Runs on the main thread and delivers the output-condition result code, together with the setting
 * that was requested, to the scale's callback. The callback is read when it runs, and the call is
 * skipped when it is null.
 */
package com.starmicronics.starmgsio;

class UpdateOutputConditionRunnable implements Runnable {
    final UpdateOutputConditionResultHandler handler;
    final int resultCode;
    UpdateOutputConditionRunnable(UpdateOutputConditionResultHandler handler, int resultCode) {
        this.handler = handler;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        if (handler.scale.callback != null) {
            handler.scale.callback.onUpdateOutputConditionSetting(
                    handler.scale,
                    handler.setting,
                    resultCode
            );
        }
    }
}
