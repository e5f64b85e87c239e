package com.nortatra.mandalabreeze;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Bound service that holds the GATT link to one saved device and talks to its serial
 * characteristic. Screens learn what happens either through a BleCallback (on the main thread) or
 * through the com.example.bluetooth.le broadcasts, sent to this app only.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * The devices' serial service and its one characteristic, used for writes, reads and
     * notifications (the common BLE serial pair).
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Bytes in one write; longer frames go through writeChunked.
     */
    private static final int CHUNK_SIZE = 20;

    public interface BleCallback {
        void onConnected();

        void onDisconnected();

        void onServicesDiscovered();

        void onDataAvailable(byte[] data);
    }

    public interface WriteCallback {
        void onWriteComplete();

        void onWriteFailed(int status);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private String gattAddress;
    private BleCallback bleCallback;

    // The frame that writeChunked is sending, the next byte to send and whom to tell at the end.
    private byte[] chunkedData;
    private int chunkedOffset;
    private WriteCallback chunkedCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        closeGatt();
        return super.onUnbind(intent);
    }

    public void setBleCallback(BleCallback callback) {
        bleCallback = callback;
    }

    /**
     * Finds the Bluetooth adapter; false when the device has none.
     */
    public boolean initialize() {
        if (bluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = manager == null ? null : manager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    public boolean isBluetoothReady() {
        return initialize() && bluetoothAdapter.isEnabled();
    }

    /**
     * Opens the link to address, or reopens the link already made to it. An address that is not
     * a Bluetooth address is reported as a disconnection.
     */
    public boolean connect(String address) {
        if (!initialize() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            reportDisconnected();
            return false;
        }
        if (bluetoothGatt != null && address.equals(gattAddress)) {
            return bluetoothGatt.connect();
        }
        closeGatt();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        gattAddress = address;
        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        return bluetoothGatt != null;
    }

    public void setHighPriorityConnection() {
        if (bluetoothGatt != null) {
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /**
     * Asks the device for the value of its characteristic; the reply comes as
     * ACTION_DATA_AVAILABLE.
     */
    public boolean readCustomCharacteristic() {
        BluetoothGattCharacteristic characteristic = serialCharacteristic();
        return characteristic != null && bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes data in one write; false when there is no link or the write is refused.
     */
    public boolean write(byte[] data) {
        BluetoothGattCharacteristic characteristic = serialCharacteristic();
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Writes data in pieces of CHUNK_SIZE bytes, each after the device confirmed the one before.
     * callback hears once: after the last piece, or with the status of the piece that failed.
     */
    public void writeChunked(byte[] data, WriteCallback callback) {
        chunkedData = data;
        chunkedOffset = 0;
        chunkedCallback = callback;
        writeNextChunk();
    }

    private void writeNextChunk() {
        int end = Math.min(chunkedOffset + CHUNK_SIZE, chunkedData.length);
        byte[] chunk = Arrays.copyOfRange(chunkedData, chunkedOffset, end);
        chunkedOffset = end;
        if (!write(chunk)) {
            finishChunked(BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * Ends the chunked write and tells its callback; status GATT_SUCCESS means complete.
     */
    private void finishChunked(int status) {
        WriteCallback callback = chunkedCallback;
        chunkedCallback = null;
        if (callback == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onWriteComplete();
        } else {
            callback.onWriteFailed(status);
        }
    }

    private BluetoothGattCharacteristic serialCharacteristic() {
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
    }

    private void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
            gattAddress = null;
        }
    }

    private void broadcast(String action, String data) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    /**
     * Runs on the main thread, where the screens' callbacks expect to be.
     */
    private void notifyCallback(Consumer<BleCallback> event) {
        mainHandler.post(() -> {
            if (bleCallback != null) {
                event.accept(bleCallback);
            }
        });
    }

    private void reportDisconnected() {
        broadcast(ACTION_GATT_DISCONNECTED, null);
        notifyCallback(BleCallback::onDisconnected);
    }

    private void dataReceived(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null) {
            return;
        }
        broadcast(ACTION_DATA_AVAILABLE, new String(value, StandardCharsets.UTF_8));
        notifyCallback(callback -> callback.onDataAvailable(value));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, null);
                notifyCallback(BleCallback::onConnected);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                reportDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // The device reports its state changes as notifications of the serial characteristic.
            BluetoothGattCharacteristic characteristic = serialCharacteristic();
            if (characteristic != null && gatt.setCharacteristicNotification(characteristic, true)) {
                BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                if (config != null) {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);
                }
            }
            broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
            notifyCallback(BleCallback::onServicesDiscovered);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dataReceived(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dataReceived(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (chunkedCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && chunkedOffset < chunkedData.length) {
                writeNextChunk();
            } else {
                finishChunked(status);
            }
        }
    };
}
