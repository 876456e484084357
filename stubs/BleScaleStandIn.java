// Stand-in for a BLE weighing scale, for the tests and the example; not a part of the library.
package com.starmicronics.starmgsio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A scale at a BLE address, on Robolectric's Bluetooth shadows. It offers one GATT service with a
 * write and notify characteristic, brings the link up when the library connects, answers every
 * write, and sends in notifications of at most 20 bytes, as BLE does without a larger MTU.
 */
class BleScaleStandIn extends ScaleStandIn {
    private static final int NOTIFICATION_SIZE = 20;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic characteristic;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback library;
    private boolean failNextLink = false;

    BleScaleStandIn(String address, ScaleType protocol) {
        super(protocol);
        this.address = address;
        boolean mgts = protocol == ScaleType.MGTS;
        service = new BluetoothGattService(
                UUID.fromString(mgts ? "cc3bf907-ffaf-4f78-a44e-f1fb0f932df8" : "3e52d631-478b-45d2-a270-baeefa930834"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(mgts ? "900b9a2e-fbad-4eb5-9b5c-f5531ca4664f" : "8f1f9fa8-666f-4eb4-be77-ab4985d27fa7"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                CLIENT_CHARACTERISTIC_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        gatt = newGatt;
        library = shadowGatt.getGattCallback();
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        // Android calls back later, never from inside the call that caused it: so does this wrapper.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // These callbacks are posted to the main looper; Android by default delivers GATT
                // callbacks on a binder thread unless connectGatt was given a Handler.
                mainHandler.post(() -> library.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mainHandler.post(() -> library.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                mainHandler.post(() -> library.onDescriptorWrite(gatt, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                byte[] command = written.getValue().clone();
                mainHandler.post(() -> {
                    library.onCharacteristicWrite(gatt, written, status);
                    receive(command);
                });
            }
        });
        if (failNextLink) {
            failNextLink = false;
            mainHandler.post(() -> library.onConnectionStateChange(
                    newGatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        // The link comes up once connectGatt has returned to the library.
        mainHandler.post(() -> shadowGatt.notifyConnection(address));
    }

    @Override
    void send(byte[] bytes) {
        // Each chunk reaches the library's callback at once, on the thread that called sendWeight
        // or, for a reply, inside the posted write callback; on Android, notifications come from
        // the Bluetooth stack on its own thread, never from inside a call of the app.
        for (int start = 0; start < bytes.length; start += NOTIFICATION_SIZE) {
            characteristic.setValue(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + NOTIFICATION_SIZE)));
            library.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /**
     * Makes the next link attempt fail, as a link that does not come up does on Android.
     */
    void failNextLink() {
        failNextLink = true;
    }

    /**
     * Drops the link, as a scale that is switched off or goes out of range.
     */
    void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }
}
