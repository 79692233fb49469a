/*
 * Scans for Bluetooth Low Energy devices and keeps one GATT connection to a chosen device, over
 * which text is sent and received. startScan passes each scan result to the ScanListener and ends
 * the scan after SCAN_PERIOD. connect opens a GATT client whose callback sets isConnected and
 * starts service discovery. Discovery then picks the first writable and the first notifying
 * characteristic and turns on notifications for the notifying one. sendMessage works only after
 * both connection and discovery have finished, and connection changes and received text reach the
 * MessageListener on the main thread.
 */
package com.bluetooth.communication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BLEManager {
    private static final String TAG = "BLEManager";

    // Client Characteristic Configuration descriptor, used to enable notifications
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final long SCAN_PERIOD = 10000; // 10 seconds

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    private BluetoothGatt bluetoothGatt;
    private Context context;
    /**
     * Bound to the main looper; it runs the scan timeout and moves MessageListener calls off the
     * GATT callback thread, so listeners can touch the UI.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ScanListener scanListener;
    private MessageListener messageListener;

    /**
     * Holds the most recent timeout so the next startScan can cancel it with removeCallbacks.
     */
    private Runnable scanTimeout;
    private boolean isScanning = false;
    /**
     * Set only by onConnectionStateChange and cleared by disconnect; sendMessage checks it before
     * every write.
     */
    private boolean isConnected = false;

    // Store found characteristics
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Both are filled by onServicesDiscovered with the first match across all services, and both
     * are cleared by disconnect.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * onDeviceFound fires once per scan result, so one device can be reported several times in a
     * scan; onScanComplete comes only from the timeout, not from stopScan or a failed scan.
     */
    public interface ScanListener {
        void onDeviceFound(BluetoothDevice device);
        void onScanComplete();
    }

    /**
     * Both methods are posted to the main-thread handler, never called on the GATT thread.
     */
    public interface MessageListener {
        void onMessageReceived(String message);
        void onConnectionStatusChanged(boolean connected);
    }

    /**
     * The scanner is fetched only once; if the adapter gives null here, startScan and stopScan do
     * nothing for the life of this object.
     */
    public BLEManager(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.bluetoothAdapter = adapter;
        this.bleScanner = adapter.getBluetoothLeScanner();
    }

    public void setScanListener(ScanListener listener) {
        this.scanListener = listener;
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    @SuppressLint("MissingPermission")
    public void startScan() {
        // A call made while a scan is running is ignored, so it does not restart the 10-second
        // window.
        if (isScanning || bleScanner == null) {
            return;
        }

        // Stop scanning after SCAN_PERIOD. A timeout left by an earlier scan is removed first, so
        // it can't end this one early.
        handler.removeCallbacks(scanTimeout);
        // The timeout checks isScanning, so a scan already ended by stopScan or onScanFailed does
        // not also report onScanComplete.
        scanTimeout = () -> {
            if (isScanning) {
                stopScan();
                if (scanListener != null) {
                    scanListener.onScanComplete();
                }
            }
        };
        handler.postDelayed(scanTimeout, SCAN_PERIOD);

        isScanning = true;
        bleScanner.startScan(scanCallback);
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        // The pending timeout is left in place; it finds isScanning false and does nothing, and
        // the next startScan removes it.
        if (isScanning && bleScanner != null) {
            isScanning = false;
            bleScanner.stopScan(scanCallback);
        }
    }

    /**
     * autoConnect is false, so this makes one direct connection attempt. The characteristics are
     * only filled in later, by onServicesDiscovered. An earlier GATT client is released first,
     * with its characteristics.
     */
    @SuppressLint("MissingPermission")
    public void connect(BluetoothDevice device) {
        disconnect();
        // isConnected stays false until the callback reports STATE_CONNECTED, so sendMessage
        // called right after connect only logs.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

    @SuppressLint("MissingPermission")
    public void sendMessage(String message) {
        // If any of the three conditions fails, the message is logged and dropped; there is no
        // queue or retry.
        if (bluetoothGatt != null && writeCharacteristic != null && isConnected) {
            Log.i(TAG, "Sending: " + message);
            // getBytes and the new String in onCharacteristicChanged both use the platform default
            // charset, so sent and received text are encoded the same way.
            writeCharacteristic.setValue(message.getBytes());
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
        } else {
            Log.w(TAG, "Cannot send - GATT: " + (bluetoothGatt != null) +
                    ", Write char: " + (writeCharacteristic != null) +
                    ", Connected: " + isConnected);
        }
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        // The flags and characteristics are reset even when no client exists, so connect can call
        // this to start from a clean state.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        isConnected = false;
        writeCharacteristic = null;
        notifyCharacteristic = null;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * Scan results go straight to the listener on whatever thread the scanner uses, unlike
     * MessageListener calls. A failed scan clears isScanning and does not report onScanComplete.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scanListener != null) {
                scanListener.onDeviceFound(result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed: " + errorCode);
            isScanning = false;
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is not checked, and states other than connected or disconnected are ignored.
            // onConnectionStatusChanged(true) can arrive before discovery has chosen the
            // characteristics.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server");
                isConnected = true;
                gatt.discoverServices();
                if (messageListener != null) {
                    handler.post(() -> messageListener.onConnectionStatusChanged(true));
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                isConnected = false;
                if (messageListener != null) {
                    handler.post(() -> messageListener.onConnectionStatusChanged(false));
                }
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // If discovery fails, no characteristic is chosen and no warning is logged, so sends
            // stay blocked.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Services discovered, searching for characteristics...");

                // Search for write and notify characteristics across all services
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    Log.i(TAG, "Service UUID: " + service.getUuid().toString());

                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        int properties = characteristic.getProperties();
                        UUID charUuid = characteristic.getUuid();

                        Log.i(TAG, "  Char UUID: " + charUuid.toString() +
                                ", Properties: " + properties);

                        // Find characteristic that supports WRITE
                        // Accept PROPERTY_WRITE (0x08) or PROPERTY_WRITE_NO_RESPONSE (0x04)
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                                (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                            // Only the first match is kept. For example, properties 0x1A (read
                            // 0x02, write 0x08, notify 0x10) pass both tests, so one
                            // characteristic can serve as both write and notify.
                            if (writeCharacteristic == null) {
                                writeCharacteristic = characteristic;
                                Log.i(TAG, "  -> Using as WRITE characteristic");
                            }
                        }

                        // Find characteristic that supports NOTIFY
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            if (notifyCharacteristic == null) {
                                notifyCharacteristic = characteristic;
                                Log.i(TAG, "  -> Using as NOTIFY characteristic");
                            }
                        }
                    }
                }

                // Enable notifications if we found a notify characteristic
                if (notifyCharacteristic != null) {
                    // This only turns on delivery locally; the peripheral starts notifying only
                    // after the 0x2902 descriptor is written. If the descriptor is missing,
                    // nothing is written and onDescriptorWrite never fires.
                    gatt.setCharacteristicNotification(notifyCharacteristic, true);
                    BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(
                            CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        Log.i(TAG, "Notifications enabled for: " + notifyCharacteristic.getUuid());
                    }
                }

                if (writeCharacteristic != null && notifyCharacteristic != null) {
                    Log.i(TAG, "BLE setup complete - ready for communication");
                } else {
                    Log.w(TAG, "Warning: Some characteristics not found. Write: " +
                            (writeCharacteristic != null) + ", Notify: " + (notifyCharacteristic != null));
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // Null or empty values are skipped; message is a local so the posted lambda keeps the
            // value from this callback.
            if (data != null && data.length > 0) {
                String message = new String(data);
                Log.i(TAG, "Received: " + message);
                if (messageListener != null) {
                    handler.post(() -> messageListener.onMessageReceived(message));
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only logs the result; sendMessage does not wait for this write.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Descriptor write successful: " + descriptor.getUuid());
                Log.i(TAG, "BLE connection fully ready for bidirectional communication");
            } else {
                Log.e(TAG, "Descriptor write failed with status: " + status);
            }
        }
    };
}
