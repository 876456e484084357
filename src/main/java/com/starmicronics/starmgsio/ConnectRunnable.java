/*
 * Delivers a connect result code to the scale's callback on the main thread, reading the callback
 * when it runs and skipping it if it is null.
 */
package com.starmicronics.starmgsio;

class ConnectRunnable implements Runnable {
    final ConnectListener listener;
    final int resultCode;
    ConnectRunnable(ConnectListener listener, int resultCode) {
        this.listener = listener;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        if (listener.scale.callback != null) {
            listener.scale.callback.onConnect(
                    listener.scale,
                    resultCode
            );
        }
    }
}
