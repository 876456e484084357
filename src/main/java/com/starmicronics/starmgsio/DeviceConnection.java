/*
 * Abstracts the byte link to a scale. open and close finish through a Listener, which may run on
 * another thread, while read and write block up to a timeout and return a byte count.
 */
package com.starmicronics.starmgsio;

/**
 * A byte link to a scale. open and close report on the Listener.
 */
interface DeviceConnection {
    /**
     * These are the codes passed to Listener.onResult; UsbConnection's close always passes
     * RESULT_SUCCESS.
     */
    enum Result {
        RESULT_SUCCESS,
        RESULT_NOW_CONNECTING,
        RESULT_ALREADY_OPENED,
        RESULT_NOT_GRANTED_PERMISSION,
        RESULT_FAILURE
    }

    interface Listener {
        void onResult(DeviceConnection conn, Result result);
    }

    void open(Listener listener);
    void close(Listener listener);
    boolean isConnected();

    /**
     * @return the number of bytes read, or a negative number on failure.
     */
    int read(byte[] buffer, int offset, int length, int timeoutMillis);

    /**
     * @return the number of bytes written, or a negative number on failure.
     */
    int write(byte[] buffer, int offset, int length, int timeoutMillis);
}
