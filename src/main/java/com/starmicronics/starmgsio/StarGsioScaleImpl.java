/*
 * Drives a scale over one DeviceConnection. connect() opens the device through ConnectListener,
 * which starts a ReadThread on success. That thread polls the device, parses each frame with
 * MgsFrameParser and posts it to the callback on the main thread. Setting updates build their
 * command with DefaultScaleCommand and run a WriteThread, which writes the bytes, waits for one
 * reply and hands a ResultCode to a result handler; the handler posts a numeric code. Both threads
 * lock the device object, so a write and its reply are never interleaved with the read loop's
 * reads.
 */
package com.starmicronics.starmgsio;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

class StarGsioScaleImpl extends Scale {
    /**
     * The WriteThread below produces SUCCESS, ERROR_NOT_CONNECTED, ERROR_WRITE,
     * ERROR_REQUEST_REJECTED and ERROR_TIMEOUT, and the result handlers turn these into numeric
     * codes.
     */
    enum ResultCode {
        SUCCESS,
        ERROR_ALREADY_CONNECTED,
        ERROR_NOT_AVAILABLE,
        ERROR_NOT_SUPPORTED,
        ERROR_NOT_CONNECTED,
        ERROR_WRITE,
        ERROR_ILLEGAL_PARAMETER,
        ERROR_UNEXPECTED,
        ERROR_REQUEST_REJECTED,
        ERROR_TIMEOUT
    }
    /**
     * It is an inner class, so subclasses need an enclosing scale instance, which is why the
     * handlers call scale.super().
     */
    abstract class ResultListener {
        abstract void onResult(@NonNull ResultCode resultCode);
    }
    /**
     * It becomes true before the open finishes, so a second connect() during an open is caught.
     * disconnect() and failed opens clear it.
     */
    boolean connected = false;
    ScaleCallback callback = null;
    /**
     * This is also the monitor that ReadThread and WriteThread synchronize on.
     */
    private final DeviceConnection device;
    private StoppableThread readThread = null;
    private StoppableThread writeThread = null;
    StarGsioScaleImpl(DeviceConnection device) {
        this.device = device;
    }
    /**
     * It halts and drops any earlier read thread before starting a new one, so this method never
     * leaves two running.
     */
    final void startReadThread() {
        if (this.readThread != null) {
            this.readThread.halt();
            this.readThread = null;
        }
        this.readThread = new ReadThread();
        this.readThread.start();
    }
    /**
     * When the scale is already connected, the new callback is not stored; the existing one
     * receives the RESULT_NOW_CONNECTING result.
     */
    @Override
    public void connect(ScaleCallback callback) {
        ConnectListener listener = new ConnectListener(this);
        if (this.connected) {
            listener.onResult(this.device, DeviceConnection.Result.RESULT_NOW_CONNECTING);
            return;
        }
        this.connected = true;
        this.callback = callback;
        this.device.open(listener);
    }
    /**
     * It halts both worker threads before closing the device, and DisconnectListener reports the
     * close result.
     */
    @Override
    public void disconnect() {
        if (this.readThread != null) {
            this.readThread.halt();
            this.readThread = null;
        }
        if (this.writeThread != null) {
            this.writeThread.halt();
            this.writeThread = null;
        }
        DeviceConnection.Listener listener = new DisconnectListener(this);
        this.connected = false;
        this.device.close(listener);
    }
    @Override
    public void updateSetting(final ScaleSetting setting) {
        // Only one write runs at a time. A request made while one is alive gets code 110 posted
        // instead of being queued.
        if (this.writeThread != null && this.writeThread.isAlive()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onUpdateSetting(StarGsioScaleImpl.this, setting, 110);
                    }
                }
            });
            return;
        }
        ResultListener listener = new UpdateSettingResultHandler(this, setting);
        // In DefaultScaleCommand, only ZeroPointAdjustment sets command bytes.
        byte[] requestBytes = new DefaultScaleCommand().withSetting(setting).build();
        // The 10000 ms value is used both as the write timeout and as the longest silence allowed
        // while waiting for the reply.
        this.writeThread = new WriteThread(10000, requestBytes, listener);
        this.writeThread.start();
    }
    @Override
    public void updateOutputConditionSetting(final ScaleOutputConditionSetting setting) {
        // Output-condition updates share the same single-writer rule and the same busy code, 110.
        if (this.writeThread != null && this.writeThread.isAlive()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onUpdateOutputConditionSetting(StarGsioScaleImpl.this, setting, 110);
                    }
                }
            });
            return;
        }
        ResultListener listener = new UpdateOutputConditionResultHandler(this, setting);
        byte[] requestBytes = new DefaultScaleCommand().withOutputCondition(setting).build();
        this.writeThread = new WriteThread(10000, requestBytes, listener);
        this.writeThread.start();
    }

    /**
     * Each pass takes the device lock and reads into a fresh 128-byte buffer. Bytes left unparsed
     * when the pass ends are dropped.
     */
    class ReadThread extends StoppableThread {
        @Override
        public void run() {
            while (!stopRequested) {
                synchronized (device) {
                    int bytesRead = 0;
                    byte[] buffer = new byte[128];
                    long lastReadAt = System.currentTimeMillis();
                    // Collect bytes until one frame parses, reading stalls for 500 ms or the buffer is full
                    while (!stopRequested && bytesRead < buffer.length) {
                        try {
                            Thread.sleep(25);
                        } catch (InterruptedException e) {
                            // An interrupt ends only the current pass; the outer loop keeps going
                            // until a stop is requested.
                            break;
                        }
                        int readCount = device.read(
                                buffer,
                                bytesRead,
                                buffer.length - bytesRead,
                                50
                        );
                        if (readCount > 0) {
                            bytesRead += readCount;
                            lastReadAt = System.currentTimeMillis();
                            // After every read, the whole prefix gathered so far is re-parsed with
                            // a new parser, so a frame split over two reads is parsed from its
                            // first byte.
                            byte[] bytes = new byte[bytesRead];
                            System.arraycopy(buffer, 0, bytes, 0, bytes.length);
                            FrameParser parser = new MgsScaleParsers.MgsFrameParser();
                            parser.setBytes(bytes);
                            final ScaleData data = parser.getScaleData();
                            // A prefix that does not yet form a frame keeps the pass reading.
                            if (data == null) {
                                continue;
                            }
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onReadScaleData(StarGsioScaleImpl.this, data);
                                    }
                                }
                            });
                            // Bytes that arrived after the parsed frame in this buffer are
                            // discarded, and the next pass starts empty.
                            break;
                        } else if (500 < System.currentTimeMillis() - lastReadAt) {
                            break;
                        }
                    }
                }
                // This sleep is outside the lock, which gives a waiting WriteThread the chance to
                // take the device.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }
    class WriteThread extends StoppableThread {
        private int timeoutMillis;
        private byte[] requestBytes;
        private ResultListener resultCallback;
        WriteThread(int timeoutMillis, byte[] requestBytes, ResultListener resultCallback) {
            this.timeoutMillis = timeoutMillis;
            this.requestBytes = requestBytes;
            this.resultCallback = resultCallback;
        }
        @Override
        public void run() {
            // It holds the device lock for the whole exchange, so the read loop cannot consume the
            // reply.
            synchronized (device) {
                if (!device.isConnected()) {
                    resultCallback.onResult(ResultCode.ERROR_NOT_CONNECTED);
                    return;
                }
                int writeResult = device.write(
                        requestBytes,
                        0,
                        requestBytes.length,
                        timeoutMillis
                );
                // A negative count from write is reported as ERROR_WRITE, and nothing is read.
                if (writeResult < 0) {
                    resultCallback.onResult(ResultCode.ERROR_WRITE);
                    return;
                }

                int bytesRead = 0;
                byte[] buffer = new byte[128];
                long lastReadAt = System.currentTimeMillis();
                // Wait for one complete reply and report it once
                while (!stopRequested && bytesRead < buffer.length) {
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        // An interrupt returns without reporting, as does a stop request or a full
                        // buffer ending the loop; in these cases no result reaches the app.
                        return;
                    }
                    int readCount = device.read(
                            buffer,
                            bytesRead,
                            buffer.length - bytesRead,
                            50
                    );
                    if (readCount > 0) {
                        bytesRead += readCount;
                        lastReadAt = System.currentTimeMillis();
                        // A fresh ResponseBuffer is fed the whole prefix after each read, and only
                        // its last complete response counts.
                        MgsSettingResponse.ResponseBuffer parser = new MgsSettingResponse.ResponseBuffer();
                        byte[] bytes = new byte[bytesRead];
                        System.arraycopy(buffer, 0, bytes, 0, bytes.length);
                        parser.feed(bytes);
                        MgsSettingResponse response = parser.last();
                        if (response == null) {
                            continue;
                        }
                        ResultCode responseResultCode = ResultCode.ERROR_REQUEST_REJECTED;
                        if (response.isValid()) {
                            responseResultCode = ResultCode.SUCCESS;
                        }
                        // The result is reported on this worker thread, and the handler then moves
                        // it to the main thread.
                        resultCallback.onResult(responseResultCode);
                        return;
                    } else if (timeoutMillis < System.currentTimeMillis() - lastReadAt) {
                        resultCallback.onResult(ResultCode.ERROR_TIMEOUT);
                        return;
                    }
                }
            }
        }
    }
}
