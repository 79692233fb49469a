/*
 * Holds one found device together with its display name, its address and whether it came from a
 * BLE scan, all set once in the constructor.
 */
package com.bluetooth.communication;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceInfo {
    private String name;
    private String address;
    private BluetoothDevice device;
    private boolean isBLE;

    public BluetoothDeviceInfo(String name, String address, BluetoothDevice device, boolean isBLE) {
        this.name = name;
        this.address = address;
        this.device = device;
        this.isBLE = isBLE;
    }

    public String getName() {
        // A null or empty name is shown as "Unknown Device"; the stored name is not changed.
        return name != null && !name.isEmpty() ? name : "Unknown Device";
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isBLE() {
        return isBLE;
    }
}
