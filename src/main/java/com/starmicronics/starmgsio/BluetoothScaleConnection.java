/*
 * Connects to a Bluetooth LE scale over GATT and reports connection, weight data and setting
 * results to a ScaleCallback on the main thread. connect() starts a ConnectThread, which posts
 * connectGatt to the main looper and waits on responseSemaphore while gattCallback advances
 * connectionState: link up to 2, notification descriptor written to 3, descriptor write confirmed
 * to 5. Initialization, setting updates and output-condition updates each run on their own thread:
 * they write one command to the characteristic while holding this object's monitor, then wait on a
 * fresh semaphore outside it. onCharacteristicChanged releases that semaphore once it recognizes a
 * reply, and onCharacteristicWrite releases it when a write fails. Every method that touches the
 * shared fields synchronizes on this instance, except connect, disconnect and the GATT callbacks
 * that do not.
 */
package com.starmicronics.starmgsio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth Scale Connection class.
 */
class BluetoothScaleConnection extends Scale {
    /**
     * Looked up with getRemoteDevice at the start of each connect.
     */
    private String deviceAddress;
    private Context context;
    /**
     * Bound to the main looper: connectGatt and every ScaleCallback call run through it, in the
     * order they were posted.
     */
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The GATT callbacks advance it, and each worker thread refuses to write unless it is 5.
     */
    private int connectionState;        // 0=STATE_INITIAL, 1=STATE_DISCONNECTING, 2=STATE_CONNECTING
                                        // 3=STATE_PREPARED_NOTIFICATION, 4=STATE_PREPARED_MTU, 5=STATE_CONNECTED
    private BluetoothGatt gatt;
    /**
     * The single characteristic used both for writes and for notifications. onServicesDiscovered
     * sets it only if it supports write; closeGatt clears it.
     */
    private BluetoothGattCharacteristic characteristic;
    /**
     * A new zero-permit semaphore is created before each connection attempt and each write, so a
     * permit left from an earlier exchange is not counted. The callbacks release whichever
     * instance the field holds at that moment.
     */
    private Semaphore responseSemaphore;
    /**
     * Each worker sets it to 1 before writing and, after its wait, treats anything but 0 as a
     * timeout (105). onCharacteristicChanged sets it to 0 when it recognizes a reply.
     */
    private int writeState;             // 0=STATE_SUCCESS, 1=STATE_WRITING, 2=STATE_ERROR
    private ScaleCallback callback;
    /**
     * When true, incoming bytes first go through the ScaleResponse parser so that weight data is
     * pulled out before setting replies are looked for.
     */
    private boolean protocolMode;
    private ScaleType scaleType;
    private ScaleFactory factory;
    /**
     * Received bytes that the parsers have not yet consumed; each notification is appended to it.
     */
    private byte[] receiveBuffer;
    /**
     * Copy of the leftover from the previous notification. If the transport returns those same
     * bytes again at the front of its leftover, they are dropped.
     */
    private byte[] previousBuffer;
    /**
     * Output condition of the write in flight. The reply handler reports it and then clears it.
     */
    private ScaleOutputConditionSetting pendingOutputCondition;

    /**
     * Constructor.
     *
     * @param deviceAddress Device address.
     * @param context Context.
     * @param scaleType Scale type.
     */
    BluetoothScaleConnection(String deviceAddress, Context context, ScaleType scaleType) {
        this.deviceAddress = deviceAddress;
        this.context = context;
        this.scaleType = scaleType;
        this.handler = new Handler(Looper.getMainLooper());
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.callback = null;
        // Starts with no link (0) and writeState 2, the same values closeGatt restores.
        this.connectionState = 0;
        this.writeState = 2;
        this.protocolMode = false;
        this.pendingOutputCondition = null;
    }

    /**
     * BluetoothGattCallback for Bluetooth GATT event callbacks.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Check whether it has succeeded
            if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                // State 2 marks the link as up. discoverServices continues the setup in
                // onServicesDiscovered.
                connectionState = 2;
                // Search services
                BluetoothScaleConnection.this.gatt.discoverServices();
            }
            // Check whether it has failed
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // While an attempt is in progress (states 0, 2, 3 and 4), ConnectThread holds this
                // object's monitor and closes the failed attempt itself once released. Only a link
                // that was up (5) or is being disconnected (1) is lost here.
                responseSemaphore.release();
                if ((connectionState == 5) || (connectionState == 1)) {
                    handleConnectionLost();
                }
            }
            // Check whether the state has changed or not
            else if ((newState == BluetoothProfile.STATE_CONNECTING) || (newState == BluetoothProfile.STATE_DISCONNECTING)) {
            }
            // Unknown event
            else {
                // Releasing here lets ConnectThread stop waiting; since the state is not 5, it
                // closes this attempt and retries.
                responseSemaphore.release();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Results are acted on only while connecting (state 2); a discovery at any other time
            // is ignored.
            if (connectionState != 2) {
                return;
            }

            // Check whether the services has not been found
            if (status != BluetoothGatt.GATT_SUCCESS) {
                responseSemaphore.release();
                return;
            }

            List<BluetoothGattService> services = gatt.getServices();

            for (BluetoothGattService service : services) {
                if ((service != null) && (service.getUuid() != null)) {
                    // Null or INVALID means the service is not a scale service, and the loop moves
                    // on to the next one.
                    ScaleType scaleType = ScaleType.fromUuid(service.getUuid().toString());

                    if ((scaleType != null) && (scaleType != ScaleType.INVALID)) {
                        BluetoothGattCharacteristic characteristic;

                        // scaleType and factory are replaced as soon as a service UUID matches,
                        // even if a later step fails for that service.
                        BluetoothScaleConnection.this.scaleType = scaleType;
                        BluetoothScaleConnection.this.factory = new ScaleFactory(BluetoothScaleConnection.this.scaleType);

                        characteristic = service.getCharacteristic(
                                UUID.fromString(BluetoothScaleConnection.this.scaleType.getCharacteristicUuid())
                        );
                        if (characteristic != null) {
                            // The characteristic must support write and notify, enable
                            // notification locally, and have its notification descriptor written.
                            // If any step fails, control falls through to the next service.
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                                BluetoothScaleConnection.this.characteristic = characteristic;

                                if ((BluetoothScaleConnection.this.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                    if (BluetoothScaleConnection.this.gatt.setCharacteristicNotification(BluetoothScaleConnection.this.characteristic, true)) {
                                        BluetoothGattDescriptor descriptor = BluetoothScaleConnection.this.characteristic.getDescriptor(
                                                UUID.fromString(BluetoothScaleConnection.this.scaleType.getDescriptorUuid())
                                        );
                                        if (descriptor != null) {
                                            if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                                // Default write type is a write with response, so
                                                // onCharacteristicWrite reports a status for every
                                                // command.
                                                BluetoothScaleConnection.this.characteristic.setWriteType(
                                                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                                                );

                                                if (BluetoothScaleConnection.this.gatt.writeDescriptor(descriptor)) {
                                                    // Returns without releasing the semaphore, so
                                                    // ConnectThread keeps waiting for onDescriptorWrite
                                                    // to confirm.
                                                    connectionState = 3;
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The services has not been found
            responseSemaphore.release();
        }

        @Override
        public void onDescriptorWrite(
                BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor,
                int status
        ) {
            // Ignores events for other descriptors and any event outside state 3.
            if (!scaleType.getDescriptorUuid().equalsIgnoreCase(descriptor.getUuid().toString())) {
                return;
            }

            if (connectionState != 3) {
                return;
            }

            // Check whether it has failed
            if (status != BluetoothGatt.GATT_SUCCESS) {
                responseSemaphore.release();
                return;
            }

            // No MTU request is made, so the connection is ready right away
            connectionState = 5;
            // Wakes ConnectThread, which sees state 5 and reports 0.
            responseSemaphore.release();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Completes the connection only in state 4, moving to 5 and waking the waiting thread.
            // In any other state the event is ignored.
            if (connectionState != 4) {
                return;
            }

            connectionState = 5;
            responseSemaphore.release();
        }

        // A successful write does nothing here, because the worker waits for the reply in
        // onCharacteristicChanged. Only a failed write sets writeState to 2 and wakes the worker,
        // which then reports 105 at once.
        @Override
        public void onCharacteristicWrite(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status
        ) {
            synchronized (BluetoothScaleConnection.this) {
                if (!scaleType.getCharacteristicUuid().equalsIgnoreCase(characteristic.getUuid().toString())) {
                    return;
                }

                if (connectionState != 5) {
                    return;
                }

                // Check whether it has failed
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeState = 2;
                    responseSemaphore.release();
                }
            }
        }

        // Main receive path. It appends the chunk, lets the protocol parser take weight data, and
        // then asks the setting transport which reply, if any, the bytes hold. It keeps the
        // unconsumed rest for the next notification.
        @Override
        public void onCharacteristicChanged(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic
        ) {
            synchronized (BluetoothScaleConnection.this) {
                if (!scaleType.getCharacteristicUuid().equalsIgnoreCase(characteristic.getUuid().toString())) {
                    return;
                }

                // Notifications that arrive before the connection reaches state 5 are dropped.
                if (connectionState != 5) {
                    return;
                }

                byte[] received = characteristic.getValue();
                if ((received == null) || (received.length == 0)) {
                    return;
                }

                // Joins the stored leftover and the new chunk. Example: 3 leftover bytes and a
                // 5-byte notification give an 8-byte buffer.
                byte[] buffer = new byte[(receiveBuffer.length + received.length)];
                System.arraycopy(receiveBuffer, 0, buffer, 0, receiveBuffer.length);
                System.arraycopy(received, 0, buffer, receiveBuffer.length, received.length);

                if (protocolMode) {
                    ScaleResponse parser = BluetoothScaleConnection.this.factory.createParser();
                    parser.setBytes(buffer);
                    ScaleData scaleData = parser.getScaleData();
                    if (scaleData != null) {
                        notifyReadScaleData(scaleData);
                    }

                    // From here the setting transport sees what parser.getBytes returned, not the
                    // raw 8-byte buffer.
                    buffer = parser.getBytes();
                }

                ScaleTransport transport = BluetoothScaleConnection.this.factory.createSettingParser();
                transport.writeBytes(buffer);

                boolean processed = false;
                // Applies only to MGTS before protocol mode is on. The SetProtocolMode reply is
                // where an initialized connection's result reaches the ScaleCallback: 0 turns
                // protocol mode on, 200 reports failure. RequestDataThread itself reports only
                // timeouts and failed writes.
                if ((!protocolMode) && (scaleType == ScaleType.MGTS)) {
                    Boolean result = transport.isCommandSupported("SetProtocolMode");
                    if (result != null) {
                        processed = true;

                        if (result) {
                            protocolMode = true;
                            notifyConnect(0);
                        } else {
                            notifyConnect(200);
                        }
                    }
                }

                // Null means the buffer holds no reply for that setting. Because of the break, at
                // most one setting result is reported per notification.
                for (ScaleSetting scaleSetting : ScaleSetting.values()) {
                    Boolean result = transport.isSettingSupported(scaleSetting);
                    if (result != null) {
                        processed = true;

                        if (result) {
                            notifyUpdateSetting(scaleSetting, 0);
                        } else {
                            notifyUpdateSetting(scaleSetting, 103);
                        }

                        break;
                    }
                }

                Boolean result = transport.isCommandSupported("OutputConditionSetting");
                if (result != null) {
                    processed = true;

                    // Reported against the condition stored by UpdateOutputConditionThread, then
                    // cleared so a later reply cannot reuse it.
                    if (result) {
                        notifyUpdateOutputConditionSetting(pendingOutputCondition, 0);
                    } else {
                        notifyUpdateOutputConditionSetting(pendingOutputCondition, 103);
                    }

                    pendingOutputCondition = null;
                }

                receiveBuffer = transport.readBytes();
                // Drops a repeated prefix. Example: previousBuffer {A,B} and readBytes {A,B,C}
                // leave {C}, while readBytes {A,B} leaves an empty array. With an empty
                // previousBuffer the result is the whole leftover whichever branch runs.
                if ((receiveBuffer.length > 0) &&
                        (previousBuffer.length <= receiveBuffer.length) &&
                        (ByteArrayUtils.matchesAt(receiveBuffer, 0, previousBuffer))) {
                    byte[] temporary = new byte[receiveBuffer.length - previousBuffer.length];
                    if (temporary.length > 0) {
                        System.arraycopy(receiveBuffer, previousBuffer.length, temporary, 0, temporary.length);
                    }
                    receiveBuffer = temporary;
                }
                // Copied into a separate array, so previousBuffer keeps the trimmed leftover even
                // if receiveBuffer is replaced later.
                previousBuffer = new byte[receiveBuffer.length];
                System.arraycopy(receiveBuffer, 0, previousBuffer, 0, receiveBuffer.length);

                // Only a recognized reply marks success and wakes the worker; weight data alone
                // does not.
                if (processed) {
                    writeState = 0;
                    responseSemaphore.release();
                }
            }
        }
    };

    /**
     * Handles the loss of connection.
     */
    private void handleConnectionLost() {
        synchronized (this) {
            // Read before closeGatt, which resets the state to 0.
            int previousState = connectionState;
            closeGatt();
            // State 1 means disconnect() asked for this, so the result is 0. A link lost while
            // connected reports 104.
            if (previousState == 1) {
                notifyDisconnect(0);
            } else {
                notifyDisconnect(104);
            }
        }
    }

    /**
     * Closes GATT connection.
     */
    private void closeGatt() {
        // Calls close on gatt directly, so gatt must already be set. Resets the fields to the
        // constructor's values, so a later connect starts from scratch.
        this.gatt.close();
        this.gatt = null;
        this.characteristic = null;
        this.connectionState = 0;
        this.writeState = 2;
    }

    /**
     * Starts the initialization process.
     */
    private void startInitialization() {
        // RequestDataThread calls this only with a non-zero result. The failure is reported and
        // the half-ready link is dropped. Success is reported from onCharacteristicChanged.
        final ConnectCallback callback = new ConnectCallback() {
            @Override
            void onResult(int result) {
                notifyConnect(result);
                if (result != 0) {
                    BluetoothScaleConnection.this.disconnect();
                }
            }
        };

        // The initialization reply must arrive within 10000 ms of the thread starting.
        RequestDataThread thread = new RequestDataThread(10000, callback);
        thread.start();
    }

    /**
     * Notifies connection result.
     *
     * @param connectResult Connection result.
     */
    private void notifyConnect(final int connectResult) {
        // A missing callback means the result is dropped. The posted task reads the callback field
        // when it runs on the main thread, not when it is posted.
        synchronized (this) {
            if (this.callback == null) {
                return;
            }

            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothScaleConnection.this.callback.onConnect(
                            BluetoothScaleConnection.this,
                            connectResult
                    );
                }
            });
        }
    }

    /**
     * Notifies disconnection result.
     *
     * @param disconnectResult Disconnection result.
     */
    private void notifyDisconnect(final int disconnectResult) {
        // Same pattern as notifyConnect: dropped without a callback, otherwise delivered on the
        // main thread.
        synchronized (this) {
            if (this.callback == null) {
                return;
            }

            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothScaleConnection.this.callback.onDisconnect(
                            BluetoothScaleConnection.this,
                            disconnectResult
                    );
                }
            });
        }
    }

    /**
     * Notifies scale data.
     *
     * @param data Scale data.
     */
    private void notifyReadScaleData(final ScaleData data) {
        // Called for each ScaleData the parser extracts, so one notification yields at most one
        // report.
        synchronized (this) {
            if (this.callback == null) {
                return;
            }

            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothScaleConnection.this.callback.onReadScaleData(BluetoothScaleConnection.this, data);
                }
            });
        }
    }

    /**
     * Notifies setting update result.
     *
     * @param setting Setting.
     * @param updateResult Update result.
     */
    private void notifyUpdateSetting(
            final ScaleSetting setting,
            final int updateResult
    ) {
        // Carries both setting results parsed from replies and failures reported by
        // UpdateSettingThread.
        synchronized (this) {
            if (this.callback == null) {
                return;
            }

            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothScaleConnection.this.callback.onUpdateSetting(
                            BluetoothScaleConnection.this,
                            setting,
                            updateResult
                    );
                }
            });
        }
    }

    /**
     * Notifies output condition setting update result.
     *
     * @param outputCondition Output condition setting.
     * @param updateResult Update result.
     */
    private void notifyUpdateOutputConditionSetting(
            final ScaleOutputConditionSetting outputCondition,
            final int updateResult
    ) {
        // outputCondition may be null if a reply arrives with no condition pending.
        synchronized (this) {
            if (this.callback == null) {
                return;
            }

            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothScaleConnection.this.callback.onUpdateOutputConditionSetting(
                            BluetoothScaleConnection.this,
                            outputCondition,
                            updateResult
                    );
                }
            });
        }
    }

    /**
     * ConnectThread for Bluetooth connection.
     */
    private class ConnectThread extends Thread {
        private int timeoutMillis;
        private ConnectCallback callback;

        /**
         * Constructor.
         *
         * @param timeoutMillis Timeout in milliseconds.
         * @param callback ConnectCallback for the connection result.
         */
        ConnectThread(int timeoutMillis, ConnectCallback callback) {
            this.timeoutMillis = timeoutMillis;
            this.callback = callback;
        }

        /**
         * Holds this object's monitor for the whole connection, so worker threads and the
         * synchronized callbacks wait until it ends. Each pass starts fresh at state 0 with a new
         * semaphore and waits only for the time remaining. Example: with 10000 ms, a first attempt
         * that fails after 3000 ms leaves the next one 7000 ms. It ends with 0 on state 5, 100
         * without permission, 101 if already connected, and 105 on interrupt or timeout.
         */
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();

            synchronized (BluetoothScaleConnection.this) {
                if (!BluetoothPermissions.hasConnectPermission(context, bluetoothAdapter)) {
                    callback.onResult(100);
                    return;
                }

                if (connectionState == 5) {
                    callback.onResult(101);
                    return;
                }

                final BluetoothDevice device;

                device = bluetoothAdapter.getRemoteDevice(deviceAddress);

                // Cleared on each connect so that bytes left from an earlier session are not
                // parsed.
                receiveBuffer = new byte[0];
                previousBuffer = new byte[0];

                while (true) {
                    connectionState = 0;
                    responseSemaphore = new Semaphore(0);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread with autoConnect false over LE transport.
                            // gatt is assigned here, and the callbacks use it.
                            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        }
                    });

                    try {
                        // A negative remaining time makes tryAcquire return at once, and the
                        // elapsed-time check below then ends the loop with 105.
                        responseSemaphore.tryAcquire(
                                (timeoutMillis - (System.currentTimeMillis() - startTime)),
                                TimeUnit.MILLISECONDS
                        );
                    } catch (InterruptedException e) {
                        closeGatt();

                        connectionState = 0;

                        callback.onResult(105);
                        break;
                    }

                    if (connectionState == 5) {
                        callback.onResult(0);
                        break;
                    } else {
                        // Closes the failed attempt before retrying, so each pass opens a new GATT
                        // client.
                        closeGatt();

                        connectionState = 0;

                        // Example: with a 10000 ms budget, a failure seen at 10200 ms reports 105,
                        // while one seen at 9000 ms starts another attempt.
                        if (timeoutMillis < (System.currentTimeMillis() - startTime)) {
                            callback.onResult(105);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * RequestDataThread for sending the initialization command.
     */
    private class RequestDataThread extends Thread {
        private int timeoutMillis;
        private ConnectCallback callback;

        /**
         * Constructor.
         *
         * @param timeoutMillis Timeout in milliseconds.
         * @param callback ConnectCallback for the result.
         */
        RequestDataThread(int timeoutMillis, ConnectCallback callback) {
            this.timeoutMillis = timeoutMillis;
            this.callback = callback;
        }

        /**
         * Sends the initialization command and waits for its reply. Success is reported by the
         * reply handler, so this thread calls back only on failure: 200 if the link is not
         * connected, the command is not ready or setValue fails, and 105 on timeout.
         */
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();

            synchronized (BluetoothScaleConnection.this) {
                if (connectionState != 5) {
                    callback.onResult(200);
                    return;
                }

                ScaleCommandBuilder command;

                // Create the command
                command = factory.createCommandSender().initialize();
                if (!command.isReady()) {
                    // Without a ready initialization command, 200 is reported. startInitialization then
                    // disconnects.
                    protocolMode = true;
                    callback.onResult(200);
                    return;
                }

                // Built only after the readiness check, since a command that is not ready ends the
                // thread with 200.
                byte[] data = command.build();

                // Prepare to write the data
                writeState = 1;
                responseSemaphore = new Semaphore(0);

                // Check whether it has failed
                if (!characteristic.setValue(data)) {
                    writeState = 2;
                    callback.onResult(200);
                    return;
                }

                // Written while still holding the monitor, after writeState and responseSemaphore
                // are set up, so the reply handler always sees the new exchange.
                gatt.writeCharacteristic(characteristic);
            }

            // Waits outside the monitor because onCharacteristicChanged and onCharacteristicWrite
            // synchronize on this object; waiting inside would hold them off until the timeout.
            try {
                responseSemaphore.tryAcquire(
                        (timeoutMillis - (System.currentTimeMillis() - startTime)),
                        TimeUnit.MILLISECONDS
                );
            } catch (InterruptedException e) {
                // Nothing to do
            }

            synchronized (BluetoothScaleConnection.this) {
                // Succeeds only if the link is still up and a reply set writeState to 0. A write
                // failure or a lost link both end as 105.
                boolean processed = (connectionState == 5) && (writeState == 0);

                // Check whether it has failed
                if (!processed) {
                    writeState = 2;
                    callback.onResult(105);
                }
            }
        }
    }

    /**
     * UpdateSettingThread for updating a setting.
     */
    private class UpdateSettingThread extends Thread {
        private ScaleSetting setting;
        private int timeoutMillis;
        private ConnectCallback callback;

        /**
         * Constructor.
         *
         * @param setting Setting.
         * @param timeoutMillis Timeout in milliseconds.
         * @param callback ConnectCallback for the result.
         */
        UpdateSettingThread(
                ScaleSetting setting,
                int timeoutMillis,
                ConnectCallback callback
        ) {
            this.setting = setting;
            this.timeoutMillis = timeoutMillis;
            this.callback = callback;
        }

        /**
         * Same write-then-wait pattern as RequestDataThread. It reports 102 if the link is not
         * connected, 200 if setValue fails and 105 on timeout. The setting reply itself comes
         * through notifyUpdateSetting from the receive path.
         */
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();

            synchronized (BluetoothScaleConnection.this) {
                if (connectionState != 5) {
                    callback.onResult(102);
                    return;
                }

                // No readiness check is made here, unlike the other two commands.
                byte[] data = factory.createCommandSender().withSetting(setting).build();

                // Prepare to write the data
                writeState = 1;
                responseSemaphore = new Semaphore(0);

                // Check whether it has failed
                if (!characteristic.setValue(data)) {
                    writeState = 2;
                    callback.onResult(200);
                    return;
                }

                gatt.writeCharacteristic(characteristic);
            }

            try {
                responseSemaphore.tryAcquire(
                        (timeoutMillis - (System.currentTimeMillis() - startTime)),
                        TimeUnit.MILLISECONDS
                );
            } catch (InterruptedException e) {
                // Nothing to do
            }

            synchronized (BluetoothScaleConnection.this) {
                boolean processed = (connectionState == 5) && (writeState == 0);

                // Check whether it has failed
                if (!processed) {
                    writeState = 2;
                    callback.onResult(105);
                }
            }
        }
    }

    /**
     * UpdateOutputConditionThread for updating the output condition setting.
     */
    private class UpdateOutputConditionThread extends Thread {
        private ScaleOutputConditionSetting outputCondition;
        private int timeoutMillis;
        private ConnectCallback callback;

        /**
         * Constructor.
         *
         * @param outputCondition Output condition setting.
         * @param timeoutMillis Timeout in milliseconds.
         * @param callback ConnectCallback for the result.
         */
        UpdateOutputConditionThread(
                ScaleOutputConditionSetting outputCondition,
                int timeoutMillis,
                ConnectCallback callback
        ) {
            this.outputCondition = outputCondition;
            this.timeoutMillis = timeoutMillis;
            this.callback = callback;
        }

        /**
         * Same pattern again, with 106 when the command for this condition is not ready.
         */
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();

            synchronized (BluetoothScaleConnection.this) {
                if (connectionState != 5) {
                    callback.onResult(102);
                    return;
                }

                ScaleCommandBuilder command;

                command = factory.createCommandSender().withOutputCondition(outputCondition);
                if (!command.isReady()) {
                    writeState = 2;
                    callback.onResult(106);
                    return;
                }

                byte[] data = command.build();

                // Prepare to write the data
                writeState = 1;
                responseSemaphore = new Semaphore(0);

                // Check whether it has failed
                if (!characteristic.setValue(data)) {
                    writeState = 2;
                    callback.onResult(200);
                    return;
                }

                // Set only after setValue succeeds, so the reply handler reports against the
                // condition actually sent.
                pendingOutputCondition = outputCondition;

                gatt.writeCharacteristic(characteristic);
            }

            try {
                responseSemaphore.tryAcquire(
                        (timeoutMillis - (System.currentTimeMillis() - startTime)),
                        TimeUnit.MILLISECONDS
                );
            } catch (InterruptedException e) {
                // Nothing to do
            }

            synchronized (BluetoothScaleConnection.this) {
                boolean processed = (connectionState == 5) && (writeState == 0);

                // Check whether it has failed
                if (!processed) {
                    // Cleared on failure, so a late reply is not reported against this condition.
                    pendingOutputCondition = null;
                    writeState = 2;
                    callback.onResult(105);
                }
            }
        }
    }

    @Override
    public void connect(final ScaleCallback callback) {
        // Stored before the thread starts, because every notify method drops events while it is
        // null.
        this.callback = callback;

        ConnectCallback connectResultCallback = new ConnectCallback() {
            @Override
            void onResult(int result) {
                // When the scale type needs no initialization, protocol mode is turned on and 0 is
                // reported straight away. Otherwise the result waits for the initialization reply.
                if (result == 0) {
                    if (scaleType.isInitializationRequired()) {
                        startInitialization();
                    } else {
                        protocolMode = true;
                        notifyConnect(result);
                    }
                } else {
                    notifyConnect(result);
                }
            }
        };

        // Connection must finish within 10000 ms, counting every retry.
        ConnectThread thread = new ConnectThread(10000, connectResultCallback);
        thread.start();
    }

    @Override
    public void disconnect() {
        // Without a GATT client nothing is connected, so 102 is reported at once.
        if (gatt == null) {
            notifyDisconnect(102);
            return;
        }

        // State 1 makes the coming disconnect event go through handleConnectionLost and report 0
        // rather than 104.
        this.connectionState = 1;
        gatt.disconnect();
    }

    @Override
    public void updateSetting(final ScaleSetting setting) {
        ConnectCallback connectResultCallback = new ConnectCallback() {
            @Override
            void onResult(int result) {
                notifyUpdateSetting(setting, result);
            }
        };

        // Each call starts its own thread. Concurrent calls take turns on this object's monitor,
        // and each gets its own 10000 ms budget.
        UpdateSettingThread thread = new UpdateSettingThread(setting, 10000, connectResultCallback);
        thread.start();
    }

    @Override
    public void updateOutputConditionSetting(final ScaleOutputConditionSetting outputCondition) {
        ConnectCallback connectResultCallback = new ConnectCallback() {
            @Override
            void onResult(int result) {
                notifyUpdateOutputConditionSetting(outputCondition, result);
            }
        };

        // Results arrive through notifyUpdateOutputConditionSetting, either from the reply handler
        // or from the thread's own failure path.
        UpdateOutputConditionThread thread = new UpdateOutputConditionThread(outputCondition, 10000, connectResultCallback);
        thread.start();
    }
}
