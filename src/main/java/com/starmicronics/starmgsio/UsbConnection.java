/*
 * Opens a scale over USB host. open starts a thread that looks the device up by name, asks for
 * permission, picks the first interface with both a bulk IN and a bulk OUT endpoint, claims it,
 * and reports to the Listener from that thread. openDevice, close, isConnected, read and write all
 * take this object's lock, which guards the stored connection and endpoints, so a close waits for
 * a transfer in progress to finish or time out.
 */
package com.starmicronics.starmgsio;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * A DeviceConnection over Android's USB host API: bulk transfers on the first interface that has
 * a bulk IN and a bulk OUT endpoint.
 */
class UsbConnection implements DeviceConnection {
    private final Context context;
    private final ConnectionInfo connectionInfo;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    UsbConnection(Context context, ConnectionInfo connectionInfo) {
        this.context = context;
        this.connectionInfo = connectionInfo;
    }

    @Override
    public void open(final Listener listener) {
        // Asking for permission may wait, so the device is opened on its own thread.
        new Thread() {
            @Override
            public void run() {
                // The Listener runs on this background thread, not on the thread that called open.
                listener.onResult(UsbConnection.this, openDevice());
            }
        }.start();
    }

    private synchronized Result openDevice() {
        // A second open while connected reports RESULT_ALREADY_OPENED and leaves the existing link
        // as it is.
        if (connection != null) {
            return Result.RESULT_ALREADY_OPENED;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The device list is keyed by device name.
        UsbDevice device = usbManager.getDeviceList().get(connectionInfo.getIdentifier());
        if (device == null) {
            return Result.RESULT_FAILURE;
        }
        if (!new UsbPermissionHelper(context).requestPermission(device)) {
            return Result.RESULT_NOT_GRANTED_PERMISSION;
        }
        // Interfaces are tried in order and the first with both endpoint kinds wins; within it,
        // the last bulk endpoint of each direction is kept.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                // Control, interrupt and isochronous endpoints are ignored.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                // Any bulk endpoint whose direction is not IN is taken as OUT.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in == null || out == null) {
                continue;
            }
            UsbDeviceConnection opened = usbManager.openDevice(device);
            if (opened == null) {
                // A failed openDevice ends the attempt instead of trying the later interfaces.
                return Result.RESULT_FAILURE;
            }
            // Passing true lets Android detach a kernel driver that holds the interface. If the
            // claim still fails, the handle just opened is closed before failure is reported.
            if (!opened.claimInterface(candidate, true)) {
                opened.close();
                return Result.RESULT_FAILURE;
            }
            // The state is assigned only after the claim succeeds, so a failure leaves connection
            // null and a later open can try again.
            connection = opened;
            usbInterface = candidate;
            endpointIn = in;
            endpointOut = out;
            return Result.RESULT_SUCCESS;
        }
        // Reached when the device is found and permitted but no interface has both a bulk IN and a
        // bulk OUT endpoint.
        return Result.RESULT_FAILURE;
    }

    @Override
    public void close(Listener listener) {
        synchronized (this) {
            // The interface is released before the handle is closed, and clearing connection means
            // a second close skips this block.
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
        }
        // Success is reported even when nothing was open, and the Listener runs on the caller's
        // thread after the lock is released.
        listener.onResult(this, Result.RESULT_SUCCESS);
    }

    @Override
    public synchronized boolean isConnected() {
        return connection != null;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length, int timeoutMillis) {
        // A closed link gives -1, the same negative result a failed transfer gives.
        if (connection == null) {
            return -1;
        }
        // bulkTransfer blocks for up to timeoutMillis while holding the lock, so a write or close
        // on another thread waits for it.
        return connection.bulkTransfer(endpointIn, buffer, offset, length, timeoutMillis);
    }

    @Override
    public synchronized int write(byte[] buffer, int offset, int length, int timeoutMillis) {
        if (connection == null) {
            return -1;
        }
        return connection.bulkTransfer(endpointOut, buffer, offset, length, timeoutMillis);
    }
}
