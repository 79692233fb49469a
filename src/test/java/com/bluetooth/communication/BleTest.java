package com.bluetooth.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 9, 10 and 11 over BLE, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private MainActivity activity;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic write;
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
            UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattDescriptor config =
            new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE);

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Car");
        // The shadow scanner reports its results when the scan starts; a device seen twice is listed once.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 1));
        activity.findViewById(R.id.connectButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Scan complete", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, dialog.getItems().length);
        assertEquals("Car\n" + ADDRESS, dialog.getItems()[2].toString());
        dialog.clickOnItem(2);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
    }

    private void connect(boolean withServices) {
        if (withServices) {
            BluetoothGattService service =
                    new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0));
            write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(write);
            notify.addDescriptor(config);
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String sent() {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        return bytes == null ? null : new String(bytes);
    }

    @Test
    public void scannedDeviceConnectsOverGattAndTakesTheCharacteristics() {
        connect(true);
        assertEquals(R.drawable.connected, shadowOf(
                ((ImageView) activity.findViewById(R.id.connectButton)).getDrawable()).getCreatedFromResId());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        activity.findViewById(R.id.engineToggle).performClick();
        assertEquals("M,0,10,1", sent());
    }

    @Test
    public void nothingIsSentBeforeServiceDiscovery() {
        connect(false);
        assertTrue(activity.findViewById(R.id.engineToggle).isEnabled());
        activity.findViewById(R.id.engineToggle).performClick();
        assertNull(sent());
    }

    @Test
    public void notificationsShowInTheMessageWindow() {
        connect(true);
        notify.setValue("Low battery".getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        shadowOf(Looper.getMainLooper()).idle();
        TextView window = activity.findViewById(R.id.messageWindow);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals("Low battery", window.getText().toString());
    }

    @Test
    public void aGattDisconnectDisablesTheControls() {
        connect(true);
        activity.findViewById(R.id.engineToggle).performClick();
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.engineToggle).isEnabled());
        assertFalse(activity.findViewById(R.id.f1Button).isEnabled());
    }

    @Test
    public void reconnectingAfterALostLinkClosesTheOldGattAndWritesToTheNewOne() {
        connect(true);
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        BluetoothGatt old = gatt;
        activity.findViewById(R.id.connectButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        gatt = shadowOf(device).getBluetoothGatts().get(1);
        assertTrue(shadowOf(old).isClosed());
        connect(true);
        activity.findViewById(R.id.engineToggle).performClick();
        assertEquals("M,0,10,1", new String(write.getValue()));
    }

    @Test
    public void aScanStartedAgainAfterStopRunsItsFullPeriod() {
        BLEManager manager = new BLEManager(activity, adapter);
        manager.startScan();
        manager.stopScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        manager.startScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(manager.isScanning());
    }

    @Test
    public void exitClosesTheGatt() {
        connect(true);
        activity.findViewById(R.id.exitButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(activity.isFinishing());
    }
}
