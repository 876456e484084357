/*
 * Runs on the main thread and passes the disconnect code to the scale's callback. The callback is
 * read when the runnable runs, and the call is skipped if it is null.
 */
package com.starmicronics.starmgsio;

class DisconnectRunnable implements Runnable {
    final DisconnectListener listener;
    final int resultCode;
    DisconnectRunnable(DisconnectListener listener, int resultCode) {
        this.listener = listener;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        if (listener.scale.callback != null) {
            listener.scale.callback.onDisconnect(
                    listener.scale,
                    resultCode
            );
        }
    }
}
