// Stand-in for a USB weighing scale, for the tests and the example; not a part of the library.
package com.starmicronics.starmgsio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * An MGS scale on USB: a device with one interface with a bulk IN and a bulk OUT endpoint, listed
 * in Robolectric's UsbManager with or without permission. It sends in IN packets of at most
 * MAX_PACKET_SIZE bytes, so a weight line takes five reads and a reply to a command two.
 * Tests that use it name ConnectionShadow in their Robolectric config.
 */
class UsbScaleStandIn extends ScaleStandIn {
    private static final Map<UsbEndpoint, UsbScaleStandIn> SCALES = new ConcurrentHashMap<>();
    private static final int MAX_PACKET_SIZE = 4;

    private final BlockingDeque<byte[]> packets = new LinkedBlockingDeque<>();

    UsbScaleStandIn(Context context, String deviceName, boolean permitted) {
        super(ScaleType.MGS);
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(deviceName, 0x1234, 0x5678, 0, 0, 0, "Scale stand-in",
                "USB scale", "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        SCALES.put(in, this);
        SCALES.put(out, this);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
    }

    @Override
    void send(byte[] bytes) {
        for (int start = 0; start < bytes.length; start += MAX_PACKET_SIZE) {
            packets.add(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + MAX_PACKET_SIZE)));
        }
    }

    /**
     * @return how many packets the scale has sent that nobody has read.
     */
    int unreadPackets() {
        return packets.size();
    }

    /**
     * Robolectric's own shadow sends every bulk transfer, IN included, to one outgoing pipe. This
     * one goes by the endpoint's direction: OUT to the scale, IN from it, waiting at most the timeout.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ConnectionShadow extends ShadowUsbDeviceConnection {
        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (offset < 0 || length < 0 || buffer.length < offset + length) {
                // As the real bulkTransfer does.
                throw new IllegalArgumentException("Buffer start or length out of bounds.");
            }
            UsbScaleStandIn scale = SCALES.get(endpoint);
            // OUT transfers ignore the timeout and always report every byte as written; the real
            // bulkTransfer applies the timeout to OUT transfers too and can return a negative
            // count.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                scale.receive(Arrays.copyOfRange(buffer, offset, offset + length));
                return length;
            }
            byte[] packet;
            try {
                packet = scale.packets.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            if (packet == null) {
                return -1;
            }
            int count = Math.min(length, packet.length);
            System.arraycopy(packet, 0, buffer, offset, count);
            if (count < packet.length) {
                scale.packets.addFirst(Arrays.copyOfRange(packet, count, packet.length));
            }
            return count;
        }
    }
}
