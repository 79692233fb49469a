/*
 * Runs a driving-remote screen that links to a device over either classic Bluetooth or BLE and
 * sends it the whole StatusVariable message whenever the engine, speed, gear, steering field or a
 * function key changes. onCreate binds views, picks a tilt sensor and wires both managers'
 * callbacks, then checks permissions, which leads to loading bonded devices. The connect button
 * opens a picker that starts a BLE scan and, if still open after ten seconds, is rebuilt with the
 * scanned devices. isConnected and isBLEDevice decide whether and through which manager a message
 * goes, and drivingControlStatus, set true only when the engine is switched on, gates speed, gear,
 * function and tilt input.
 */
package com.bluetooth.communication;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements SensorEventListener {
    
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to checkPermissions' request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Matched in onActivityResult to recognise the answer to the enable-Bluetooth prompt.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    
    // Status variable
    private StatusVariable statusVariable;
    
    // Bluetooth components
    private BluetoothAdapter bluetoothAdapter;
    private BLEManager bleManager;
    private ClassicBluetoothManager classicBluetoothManager;
    /**
     * Written by both managers' status callbacks, by the two-second check after connectToDevice
     * and by disconnect(); while false, sendStatusVariable sends nothing.
     */
    private boolean isConnected = false;
    /**
     * Set by the latest connectToDevice call and used to route sends and disconnects; before any
     * connection it is false, so disconnect() goes to the classic manager.
     */
    private boolean isBLEDevice = false;
    /**
     * Rebuilt from the adapter's bonded devices by loadPairedDevices; every entry is flagged as
     * non-BLE.
     */
    private List<BluetoothDeviceInfo> pairedDevices = new ArrayList<>();
    /**
     * Scan results added on the UI thread by addBleDevice and emptied each time a scan starts.
     */
    private List<BluetoothDeviceInfo> bleDevices = new ArrayList<>();
    /**
     * Addresses already in bleDevices, so repeated scan callbacks for one device add it only once.
     */
    private Set<String> foundBleAddresses = new HashSet<>();
    
    // Sensor components
    private SensorManager sensorManager;
    /**
     * Stays null when the device has neither a gravity sensor nor an accelerometer, in which case
     * onResume registers nothing and tilt steering never runs.
     */
    private Sensor gravitySensor;
    
    // UI Components
    private ImageButton exitButton;
    private ImageButton engineToggle;
    private ImageButton connectButton;
    private ImageButton speedPlusButton;
    private ImageButton speedMinusButton;
    private ImageButton f1Button, f2Button, f3Button, f4Button, f5Button;
    private SpeedometerView speedometerView;
    private ImageView steeringWheel;
    private ImageView gearForward;
    private ImageView gearBackward;
    private TextView messageWindow;
    /**
     * The last hide task scheduled for messageWindow, kept so that a newer message or onDestroy
     * can cancel it.
     */
    private Runnable messageHideRunnable;
    
    // State tracking
    private boolean drivingControlStatus = false;
    private boolean engineOn = false;
    /**
     * Angle in degrees the wheel was last animated to; the next animation starts from it.
     */
    private float currentRotationAngle = 0;
    /**
     * Negative fields come from positive pitch; the fields map to wheel angles of 90, 45, 0, -45
     * and -90 degrees.
     */
    private int currentRotationField = 0; // -2 to 2

    /**
     * Bound to the main looper so the hide task runs on the UI thread that owns messageWindow.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper());
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Initialize status variable
        statusVariable = new StatusVariable();
        
        // Initialize Bluetooth
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        
        // Without an adapter the activity finishes and returns before any view, sensor or listener
        // is set up.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Both managers exist before initBluetoothManagers attaches listeners; views are bound
        // before setupClickListeners uses them, and checkPermissions comes last because it may
        // load paired devices at once.
        bleManager = new BLEManager(this, bluetoothAdapter);
        classicBluetoothManager = new ClassicBluetoothManager();
        
        // Initialize views
        initViews();
        
        // Initialize sensors
        initSensors();
        
        // Setup Bluetooth managers
        initBluetoothManagers();
        
        // Setup listeners
        setupClickListeners();

        
        // Request permissions
        checkPermissions();
    }
    
    /**
     * Every later method that touches a control relies on these fields, so this must run before
     * setupClickListeners.
     */
    private void initViews() {
        exitButton = findViewById(R.id.exitButton);
        engineToggle = findViewById(R.id.engineToggle);
        connectButton = findViewById(R.id.connectButton);
        speedPlusButton = findViewById(R.id.speedPlusButton);
        speedMinusButton = findViewById(R.id.speedMinusButton);
        f1Button = findViewById(R.id.f1Button);
        f2Button = findViewById(R.id.f2Button);
        f3Button = findViewById(R.id.f3Button);
        f4Button = findViewById(R.id.f4Button);
        f5Button = findViewById(R.id.f5Button);
        speedometerView = findViewById(R.id.speedometerView);
        steeringWheel = findViewById(R.id.steeringWheel);
        gearForward = findViewById(R.id.gearForward);
        gearBackward = findViewById(R.id.gearBackward);
        messageWindow = findViewById(R.id.messageWindow);
    }
    
    /**
     * The accelerometer fallback also reports motion, which onSensorChanged reads from the same
     * value slots as gravity.
     */
    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        
        if (gravitySensor == null) {
            // Fallback to accelerometer
            gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }
    
    /**
     * Both managers report into the same isConnected field; UI work is posted to the UI thread
     * because these callbacks may arrive on other threads.
     */
    private void initBluetoothManagers() {
        // BLE Manager Message Listener
        bleManager.setMessageListener(new BLEManager.MessageListener() {
            @Override
            public void onMessageReceived(String message) {
                runOnUiThread(() -> showMessage(message));
            }
            
            @Override
            public void onConnectionStatusChanged(boolean connected) {
                // updateConnectionStatus does its own hop to the UI thread, so only the field
                // write happens on the calling thread.
                isConnected = connected;
                updateConnectionStatus();
            }
        });
        
        // Classic Bluetooth Manager Message Listener
        classicBluetoothManager.setMessageListener(new ClassicBluetoothManager.MessageListener() {
            @Override
            public void onMessageReceived(String message) {
                runOnUiThread(() -> showMessage(message));
            }
            
            @Override
            public void onConnectionStatusChanged(boolean connected) {
                isConnected = connected;
                updateConnectionStatus();
            }
        });
        
        // BLE Scan Listener
        bleManager.setScanListener(new BLEManager.ScanListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                // Hopping to the UI thread keeps all access to bleDevices on the same thread as
                // the picker's delayed rebuild.
                runOnUiThread(() -> addBleDevice(device));
            }
            
            @Override
            public void onScanComplete() {
                // Only a toast; the picker refresh is timed separately at ten seconds and does not
                // wait for this.
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Scan complete", Toast.LENGTH_SHORT).show());
            }
        });
    }
    
    private void setupClickListeners() {
        exitButton.setOnClickListener(v -> showExitConfirmation());
        
        engineToggle.setOnClickListener(v -> toggleEngine());
        
        // While connected the picker is not reopened; disconnecting goes through the Exit
        // confirmation.
        connectButton.setOnClickListener(v -> {
            if (isConnected) {
                Toast.makeText(this, "Already connected. Use Exit to disconnect.", Toast.LENGTH_SHORT).show();
            } else {
                showDeviceSelectionDialog();
            }
        });
        
        // Speed controls
        speedPlusButton.setOnClickListener(v -> adjustSpeed(10));
        // Speed moves in steps of 10; adjustSpeed ignores a step that would leave 0 to 240.
        speedMinusButton.setOnClickListener(v -> adjustSpeed(-10));
        
        // Gear toggle (clicking either gear image toggles)
        View.OnClickListener gearListener = v -> toggleGear();
        // One listener serves both images because only one of them is visible at a time.
        gearForward.setOnClickListener(gearListener);
        gearBackward.setOnClickListener(gearListener);
        
        // Function buttons
        f1Button.setOnClickListener(v -> sendFunctionCommand("F"));
        // Each button sets its letter as the action and sends the full status; the other fields
        // keep their values.
        f2Button.setOnClickListener(v -> sendFunctionCommand("G"));
        f3Button.setOnClickListener(v -> sendFunctionCommand("H"));
        f4Button.setOnClickListener(v -> sendFunctionCommand("I"));
        f5Button.setOnClickListener(v -> sendFunctionCommand("J"));
    }
    
    /**
     * From Android 12 the scan and connect permissions are asked for, on earlier versions fine
     * location; only missing ones are requested, and when none are missing Bluetooth setup runs at
     * once, otherwise it waits for onRequestPermissionsResult.
     */
    private void checkPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, 
                permissionsNeeded.toArray(new String[0]), 
                PERMISSION_REQUEST_CODE);
        } else {
            initializeBluetooth();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // If grantResults is empty the loop never runs, allGranted stays true and
            // initializeBluetooth still runs.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            if (allGranted) {
                initializeBluetooth();
            } else {
                Toast.makeText(this, "Permissions required for Bluetooth", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    // BLUETOOTH_CONNECT exists from Android 12; older versions need no permission to connect.
    private boolean hasConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Either asks the user to turn Bluetooth on, leaving the paired-device load to
     * onActivityResult, or loads paired devices at once.
     */
    private void initializeBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // From Android 12, without BLUETOOTH_CONNECT the enable request is skipped and paired
            // devices are not loaded.
            if (hasConnectPermission()) {
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            loadPairedDevices();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused prompt loads nothing here, but the picker calls loadPairedDevices again each
        // time it opens.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            loadPairedDevices();
        }
    }
    
    private void loadPairedDevices() {
        // From Android 12, without the permission the previous list is left as it is.
        if (hasConnectPermission()) {
            // The list is cleared and refilled, so a device unpaired since the last load
            // disappears from it.
            Set<BluetoothDevice> pairedDevicesSet = bluetoothAdapter.getBondedDevices();
            pairedDevices.clear();
            for (BluetoothDevice device : pairedDevicesSet) {
                pairedDevices.add(new BluetoothDeviceInfo(
                    device.getName(), 
                    device.getAddress(), 
                    device, 
                    false
                ));
            }
        }
    }
    
    /**
     * deviceNames and allDevices are kept index for index; header rows hold null so tapping them
     * does nothing. Example: two paired devices give header at 0, devices at 1 and 2, the BLE
     * header at 3, and which = 3 finds null.
     */
    private void showDeviceSelectionDialog() {
        loadPairedDevices();
        // The scan starts before the first dialog so results collect during the ten-second window.
        startBleScan();
        
        List<String> deviceNames = new ArrayList<>();
        List<BluetoothDeviceInfo> allDevices = new ArrayList<>();
        
        deviceNames.add("--- Paired Classic Bluetooth Devices ---");
        // Placeholder keeping allDevices aligned with the header text in deviceNames.
        allDevices.add(null);
        
        for (BluetoothDeviceInfo device : pairedDevices) {
            deviceNames.add(device.getName() + "\n" + device.getAddress());
            allDevices.add(device);
        }
        
        deviceNames.add("--- Available BLE Devices (Scanning...) ---");
        allDevices.add(null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Bluetooth Device");
        builder.setItems(deviceNames.toArray(new String[0]), (dialog, which) -> {
            if (allDevices.get(which) != null) {
                connectToDevice(allDevices.get(which));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        
        // Delay refresh to show BLE devices
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Rebuilds only if the first dialog is still open; once the user picked or dismissed
            // it, nothing more appears.
            if (dialog.isShowing()) {
                dialog.dismiss();
                // Cleared and refilled in place because the click lambdas capture these same list
                // objects.
                deviceNames.clear();
                allDevices.clear();
                
                deviceNames.add("--- Paired Classic Bluetooth Devices ---");
                allDevices.add(null);
                for (BluetoothDeviceInfo device : pairedDevices) {
                    deviceNames.add(device.getName() + "\n" + device.getAddress());
                    allDevices.add(device);
                }
                deviceNames.add("--- BLE Devices Found ---");
                allDevices.add(null);
                for (BluetoothDeviceInfo device : bleDevices) {
                    deviceNames.add(device.getName() + "\n" + device.getAddress());
                    allDevices.add(device);
                }
                
                AlertDialog.Builder newBuilder = new AlertDialog.Builder(this);
                newBuilder.setTitle("Select Bluetooth Device");
                newBuilder.setItems(deviceNames.toArray(new String[0]), (d, which) -> {
                    if (allDevices.get(which) != null) {
                        connectToDevice(allDevices.get(which));
                    }
                });
                newBuilder.show();
            }
        }, 10000); // 10 seconds scan

    }
    
    /**
     * Either permission is accepted, which covers both API ranges in one check; without either, no
     * scan starts and bleDevices keeps its earlier contents.
     */
    private void startBleScan() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            bleDevices.clear();
            foundBleAddresses.clear();
            bleManager.startScan();
        }
    }
    
    /**
     * The permission check comes first because reading a device's name needs BLUETOOTH_CONNECT
     * from Android 12.
     */
    private void addBleDevice(BluetoothDevice device) {
        if (!hasConnectPermission()) {
            return;
        }
        
        String address = device.getAddress();
        // The first result for an address is the one kept; later results for it are dropped.
        if (!foundBleAddresses.contains(address)) {
            foundBleAddresses.add(address);
            bleDevices.add(new BluetoothDeviceInfo(device.getName(), address, device, true));
        }
    }
    
    /**
     * isBLEDevice is set before connecting so all later sends and disconnects use the same
     * manager; the result comes from the manager's callback and from a poll two seconds later,
     * whichever runs last setting isConnected.
     */
    private void connectToDevice(BluetoothDeviceInfo deviceInfo) {
        isBLEDevice = deviceInfo.isBLE();
        BluetoothDevice device = deviceInfo.getDevice();
        
        if (isBLEDevice) {
            bleManager.connect(device);
        } else {
            classicBluetoothManager.connect(device);
        }
        
        Toast.makeText(this, "Connecting to " + deviceInfo.getName(), Toast.LENGTH_SHORT).show();
        
        // Check connection status after a delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Reads isBLEDevice when the task runs, so a newer selection within the two seconds
            // decides which manager is asked.
            isConnected = isBLEDevice ? bleManager.isConnected() : classicBluetoothManager.isConnected();
            updateConnectionStatus();
        }, 2000);
    }
    
    /**
     * Wrapped in runOnUiThread so callers on any thread can use it; on the UI thread it runs at
     * once, and each call while connected shows the toast again.
     */
    private void updateConnectionStatus() {
        runOnUiThread(() -> {
            // A connection only enables the engine toggle; driving controls wait for the engine to
            // be switched on.
            if (isConnected) {
                connectButton.setImageResource(R.drawable.connected);
                engineToggle.setEnabled(true);
                Toast.makeText(this, "Connected", Toast.LENGTH_SHORT).show();
            } else {
                connectButton.setImageResource(R.drawable.connect_button);
                engineToggle.setEnabled(false);
                // Losing the connection also turns the engine off and disables every driving
                // control.
                engineOn = false;
                engineToggle.setImageResource(R.drawable.engine_off);
                setDrivingControlStatus(false);
                }
        });
    }
    
    private void disconnect() {
        if (isBLEDevice) {
            bleManager.disconnect();
        } else {
            classicBluetoothManager.disconnect();
        }
        isConnected = false;
        // Turns the engine off as well; on the UI thread this runs at once.
        updateConnectionStatus();
        Toast.makeText(this, "Disconnected", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Both branches reset rotation, steering field, wheel and gear to forward; on sets action M
     * and speed 10 and enables the controls, off sets action E and speed 0 and disables them after
     * sending.
     */
    private void toggleEngine() {
        // Also reset to false by disconnect() and a lost link, so after reconnecting the first
        // press turns the engine on.
        engineOn = !engineOn;
        
        if (engineOn) {
            // Engine ON: reset rotation and gear
            engineToggle.setImageResource(R.drawable.engine_on);
            
            // Set action to 'M'
            statusVariable.setAction("M");
            statusVariable.setRotation(0);
            statusVariable.setSpeed(10);
            statusVariable.setGear(1); // Forward
            
            // Reset UI to forward gear
            gearForward.setVisibility(View.VISIBLE);
            gearBackward.setVisibility(View.GONE);
            // Matches the rotation of 0 just stored, so the next tilt is judged by the neutral
            // thresholds.
            currentRotationField = 0;
            rotateSteeringWheel(0);
            setDrivingControlStatus(true);
            // Sent only when connected; the engine state changes locally either way.
            sendStatusVariable();
            Toast.makeText(this, "Engine ON", Toast.LENGTH_SHORT).show();
            
        } else {
            // Engine OFF: send stop command
            engineToggle.setImageResource(R.drawable.engine_off);
            
            // Set action to 'E'
            statusVariable.setAction("E");
            statusVariable.setRotation(0);
            statusVariable.setSpeed(0);
            statusVariable.setGear(1); // Forward
            
            // Reset UI
            gearForward.setVisibility(View.VISIBLE);
            gearBackward.setVisibility(View.GONE);
            currentRotationField = 0;
            rotateSteeringWheel(0);
            sendStatusVariable();
            setDrivingControlStatus(false);
            Toast.makeText(this, "Engine OFF", Toast.LENGTH_SHORT).show();
            
        }
        
        // Shows 10 after switching on and 0 after switching off.
        speedometerView.setSpeed(statusVariable.getSpeed());
    }
    
    /**
     * The flag gates adjustSpeed, toggleGear, sendFunctionCommand and onSensorChanged; the engine
     * toggle and connect button are handled elsewhere, and disabled controls are drawn at half
     * alpha.
     */
    private void setDrivingControlStatus(boolean enabled) {
        drivingControlStatus = enabled;
        
        // Enable/disable driving controls
        speedPlusButton.setEnabled(enabled);
        speedMinusButton.setEnabled(enabled);
        gearForward.setEnabled(enabled);
        gearBackward.setEnabled(enabled);
        f1Button.setEnabled(enabled);
        f2Button.setEnabled(enabled);
        f3Button.setEnabled(enabled);
        f4Button.setEnabled(enabled);
        f5Button.setEnabled(enabled);
        
        // Update visual state
        float alpha = enabled ? 1.0f : 0.5f;
        speedPlusButton.setAlpha(alpha);
        speedMinusButton.setAlpha(alpha);
        gearForward.setAlpha(alpha);
        gearBackward.setAlpha(alpha);
        f1Button.setAlpha(alpha);
        f2Button.setAlpha(alpha);
        f3Button.setAlpha(alpha);
        f4Button.setAlpha(alpha);
        f5Button.setAlpha(alpha);
    }
    
    private void adjustSpeed(int delta) {
        if (!drivingControlStatus) return;
        
        int newSpeed = statusVariable.getSpeed() + delta;
        // Out-of-range steps are dropped, not clamped: at 240, +10 gives 250 and nothing changes
        // or is sent; starting from 10, one minus press reaches 0.
        if (newSpeed >= 0 && newSpeed <= 240) {
            statusVariable.setSpeed(newSpeed);
            speedometerView.setSpeed(newSpeed);
            sendStatusVariable();
        }
    }
    
    private void toggleGear() {
        if (!drivingControlStatus) return;
        
        // Gear 1 is forward and 0 backward; any value other than 1 becomes 1.
        int newGear = (statusVariable.getGear() == 1) ? 0 : 1;
        statusVariable.setGear(newGear);
        
        // Update UI
        if (newGear == 1) {
            // Forward
            gearForward.setVisibility(View.VISIBLE);
            gearBackward.setVisibility(View.GONE);
        } else {
            // Backward
            gearForward.setVisibility(View.GONE);
            gearBackward.setVisibility(View.VISIBLE);
        }
        
        // StatusVariable derives the action from the stored rotation and the new gear before the
        // status is sent.
        statusVariable.updateActionFromRotationAndGear();
        sendStatusVariable();
    }
    
    /**
     * Does nothing while the engine is off; otherwise the letter replaces the action and the full
     * status is sent.
     */
    private void sendFunctionCommand(String action) {
        if (!drivingControlStatus) return;
        
        statusVariable.setAction(action);
        sendStatusVariable();
    }
    
    /**
     * Silently drops the message while disconnected; otherwise the manager matching isBLEDevice
     * sends it.
     */
    private void sendStatusVariable() {
        if (!isConnected) return;
        
        String message = statusVariable.toMessage();
        
        if (isBLEDevice) {
            bleManager.sendMessage(message);
        } else {
            classicBluetoothManager.sendMessage(message);
        }
    }
    
    /**
     * Must run on the UI thread; each new message restarts the ten-second timer so the latest text
     * stays for the full period.
     */
    private void showMessage(String message) {
        messageWindow.setText(message);
        messageWindow.setVisibility(View.VISIBLE);
        
        // Cancel previous hide runnable
        if (messageHideRunnable != null) {
            messageHandler.removeCallbacks(messageHideRunnable);
        }
        
        // Hide after 10 seconds
        messageHideRunnable = () -> messageWindow.setVisibility(View.GONE);
        messageHandler.postDelayed(messageHideRunnable, 10000);
    }
    
    /**
     * Yes disconnects and then finishes the activity; No only closes the dialog.
     */
    private void showExitConfirmation() {
        new AlertDialog.Builder(this)
            .setTitle("Exit")
            .setMessage("Are you sure you want to exit?")
            .setPositiveButton("Yes", (dialog, which) -> {
                disconnect();
                finish();
            })
            .setNegativeButton("No", null)
            .show();
    }
    
    // Sensor listener for gravity-based steering

    
    @Override
    public void onSensorChanged(SensorEvent event) {
    // Ignored unless the engine is on, so tilt cannot change the stored rotation before then.
    if (!drivingControlStatus) return;
    
    float y = event.values[1];
    float z = event.values[2];
    
    // Calculate tilt angle for steering control
    float pitch = (float) Math.atan2(y, z);
    float pitchDegrees = (float) Math.toDegrees(pitch);
    
    // Entering a field needs more tilt than leaving it. Trace from neutral: pitch 40 exceeds 35
    // and gives -1; pitch 20 is not below 15 so -1 stays; pitch 10 is below 15 and returns to 0.
    int newRotationField = currentRotationField;
    
    // Hysteresis logic - need to exceed threshold to change, but smaller to return
    if (currentRotationField == 0) {
        // From neutral position
        if (pitchDegrees > 55) {
            newRotationField = -2;
        } else if (pitchDegrees > 35) {
            newRotationField = -1;
        } else if (pitchDegrees < -55) {
            newRotationField = 2;
        } else if (pitchDegrees < -35) {
            newRotationField = 1;
        }
    } else if (currentRotationField == -1) {
        // Currently at right turn
        if (pitchDegrees > 60) {
            newRotationField = -2;
        } else if (pitchDegrees < 15) {
            newRotationField = 0;
        } else if (pitchDegrees < -40) {
            newRotationField = 1;
        }
    } else if (currentRotationField == -2) {
        // Currently at far right
        if (pitchDegrees < 50) {
            // From -2 only one step back is taken per event: pitch 0 moves -2 to -1, and the next
            // event moves -1 to 0 since 0 is below 15.
            newRotationField = -1;
        }
    } else if (currentRotationField == 1) {
        // Currently at left turn
        if (pitchDegrees < -60) {
            newRotationField = 2;
        } else if (pitchDegrees > -15) {
            newRotationField = 0;
        } else if (pitchDegrees > 40) {
            newRotationField = -1;
        }
    } else if (currentRotationField == 2) {
        // Currently at far left
        if (pitchDegrees > -50) {
            newRotationField = 1;
        }
    }
    
    // Only a change of field sends and animates, so holding a steady tilt sends nothing.
    if (newRotationField != currentRotationField) {
        currentRotationField = newRotationField;
        statusVariable.setRotation(currentRotationField);
        statusVariable.updateActionFromRotationAndGear();
        
        // Send status update immediately on rotation change
        sendStatusVariable();
        
        // Calculate target angle for UI
        float targetAngle;
        // Field -2 turns the wheel to 90 degrees, -1 to 45, 1 to -45, 2 to -90 and 0 back to
        // upright.
        switch (currentRotationField) {
            case -2: targetAngle = 90; break;
            case -1: targetAngle = 45; break;
            case 1: targetAngle = -45; break;
            case 2: targetAngle = -90; break;
            default: targetAngle = 0; break;
        }
        
        rotateSteeringWheel(targetAngle);
    }
}
    
    /**
     * Rotates about the view's centre from the last stored angle to the target over 200 ms.
     */
    private void rotateSteeringWheel(float targetAngle) {
        RotateAnimation rotate = new RotateAnimation(
            currentRotationAngle, targetAngle,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setDuration(200);
        // Keeps the wheel drawn at the target angle after the animation ends instead of snapping
        // back.
        rotate.setFillAfter(true);
        steeringWheel.startAnimation(rotate);
        // Stored at once so the next animation starts from this target even if this one is
        // interrupted.
        currentRotationAngle = targetAngle;
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Game delay gives frequent updates so steering reacts quickly to tilt.
        if (gravitySensor != null) {
            sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor updates while the screen is not in the foreground; onResume registers
        // again.
        sensorManager.unregisterListener(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Cancel message display handler
        if (messageHideRunnable != null) {
            // Removes the pending hide task so it does not run after the activity is gone.
            messageHandler.removeCallbacks(messageHideRunnable);
        }

        // Managers and views are only set up when Bluetooth is supported
        if (bleManager != null) {
            bleManager.stopScan();
            // The managers are released directly, so no second "Disconnected" toast follows Exit.
            bleManager.disconnect();
            classicBluetoothManager.disconnect();
        }
    }
}
