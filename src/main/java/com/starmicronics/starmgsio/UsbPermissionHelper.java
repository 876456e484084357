/*
 * Requests permission to use a USB device and polls UsbManager.hasPermission until it is granted,
 * cancel() is called, or the timeout passes. A static receiver map keyed by device name and a
 * static last-request time are shared by all instances, and both are guarded by synchronizing on
 * the map. A new system request goes out only when more than 3000 ms have passed since the last
 * one; a call that sends no request returns the current permission without waiting.
 */
package com.starmicronics.starmgsio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;

/**
 * Helper class for USB permission requests.
 */
class UsbPermissionHelper {
    private Context context;
    /**
     * Volatile so that cancel() from another thread is seen by the polling loop.
     */
    private volatile boolean cancelled = false;
    private long timeoutMillis;

    /**
     * Shared by every instance; its monitor also guards lastRequestTime.
     */
    private static final HashMap<String, BroadcastReceiver> pendingReceivers = new HashMap<>();

    /**
     * A value of 0 lets the next request go out at once, because any current time is more than
     * 3000 ms past it.
     */
    private static long lastRequestTime = 0L;

    /**
     * Constructor.
     *
     * @param context Context.
     */
    UsbPermissionHelper(Context context) {
        // Default wait is 5000 ms.
        this(context, 5000);
    }

    /**
     * Constructor.
     *
     * @param context       Context.
     * @param timeoutMillis Maximum time to wait for permission.
     */
    UsbPermissionHelper(Context context, int timeoutMillis) {
        this.context = context;
        this.timeoutMillis = timeoutMillis;

        // A negative timeout is clamped to 0, so the loop stops after its first 100 ms sleep
        // unless permission arrives.
        if (this.timeoutMillis < 0) {
            this.timeoutMillis = 0;
        }
    }

    /**
     * Requests USB permission.
     *
     * @param device USB device.
     * @return boolean - True if the permission has granted, otherwise false.
     */
    boolean requestPermission(UsbDevice device) {
        // Reset so that a cancel from an earlier request does not end this one.
        cancelled = false;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            return false;
        }

        // A device that already has permission skips both the request and the wait.
        if ((device != null) && (!usbManager.hasPermission(device))) {
            boolean requested = false;

            synchronized (pendingReceivers) {

                PendingIntent pendingIntent;

                // From Android 12 (API 31, S) a PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is used there; older versions pass no flags.
                if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {

                    pendingIntent = PendingIntent.getBroadcast(
                            this.context,
                            0,
                            new Intent("com.starmicronics.starmgsio.USB_PERMISSION"),
                            PendingIntent.FLAG_IMMUTABLE
                    );
                } else {
                    pendingIntent = PendingIntent.getBroadcast(
                            this.context,
                            0,
                            new Intent("com.starmicronics.starmgsio.USB_PERMISSION"),
                            0
                    );
                }

                // With no entry for this device, a request is sent only if the last one is more
                // than 3000 ms old. Example: a request 1000 ms ago gives no new request; requested
                // becomes true, and the call returns the current permission without polling.
                if (pendingReceivers.get(device.getDeviceName()) == null) {
                    if (3000L < (System.currentTimeMillis() - lastRequestTime)) {
                        lastRequestTime = System.currentTimeMillis();
                        usbManager.requestPermission(device, pendingIntent);
                    } else {
                        requested = true;
                    }
                } else {
                    // With an existing entry, entries older than 3000 ms are dropped: every
                    // receiver is unregistered and the map cleared. Either way this call does not
                    // wait.
                    if (3000L < (System.currentTimeMillis() - lastRequestTime)) {
                        lastRequestTime = 0L;
                        for (BroadcastReceiver pendingReceiver : pendingReceivers.values()) {
                            context.unregisterReceiver(pendingReceiver);
                        }
                        pendingReceivers.clear();
                    }
                    requested = true;
                }
            }

            long startTime = System.currentTimeMillis();

            // Polls every 100 ms until permission is granted, cancel() is called, the thread is
            // interrupted, or the timeout passes.
            while (true) {
                if (usbManager.hasPermission(device)) {
                    break;
                }

                // Only a call that sent its own request goes on to poll.
                if (requested) {
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Ends the wait as cancel() does, and keeps the interrupt for the caller.
                    Thread.currentThread().interrupt();
                    this.cancelled = true;
                }

                // Keeps polling while not cancelled, not granted and within the timeout. With 5000
                // ms that is about 50 polls of 100 ms.
                if ((!this.cancelled) &&
                        (!usbManager.hasPermission(device)) &&
                        (this.timeoutMillis >= (System.currentTimeMillis() - startTime))) {
                    continue;
                }

                synchronized (pendingReceivers) {
                    // Once permission is granted, the throttle resets so the next request can go
                    // out at once.
                    if (usbManager.hasPermission(device)) {
                        lastRequestTime = 0L;
                    }
                    pendingReceivers.remove(device.getDeviceName());
                }

                break;
            }
        }

        // The answer is always re-read from UsbManager, so a grant that lands just after a timeout
        // or cancel still returns true.
        return usbManager.hasPermission(device);
    }

    /**
     * Cancels the permission request.
     */
    void cancel() {
        // The loop reads this flag after each sleep, so the wait ends within about 100 ms.
        this.cancelled = true;
    }
}
