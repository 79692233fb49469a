package com.bluetooth.communication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Holds at most one RFCOMM connection on the Serial Port Profile. Connecting and reading run on
 * a background thread, so listener callbacks come from that thread.
 */
public class ClassicBluetoothManager {
    private static final String TAG = "ClassicBluetoothManager";

    // Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private MessageListener messageListener;
    private volatile boolean isConnected = false;

    public interface MessageListener {
        void onMessageReceived(String message);
        void onConnectionStatusChanged(boolean connected);
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    @SuppressLint("MissingPermission")
    public void connect(BluetoothDevice device) {
        new Thread(() -> {
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (IOException e) {
                Log.e(TAG, "Connection failed", e);
                disconnect();
                return;
            }
            Log.i(TAG, "Connected to " + device.getAddress());
            isConnected = true;
            if (messageListener != null) {
                messageListener.onConnectionStatusChanged(true);
            }
            read(socket);
        }).start();
    }

    // Runs until the stream ends or fails, which means the link is lost or was closed.
    private void read(BluetoothSocket socket) {
        byte[] buffer = new byte[1024];
        try {
            InputStream input = socket.getInputStream();
            int length;
            while ((length = input.read(buffer)) > 0) {
                String message = new String(buffer, 0, length);
                Log.i(TAG, "Received: " + message);
                if (messageListener != null) {
                    messageListener.onMessageReceived(message);
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "Read ended: " + e.getMessage());
        }
        // Only the socket in use reports the loss; a closed earlier one stays silent.
        if (isConnected && socket == this.socket) {
            disconnect();
            if (messageListener != null) {
                messageListener.onConnectionStatusChanged(false);
            }
        }
    }

    public void sendMessage(String message) {
        // The string's bytes use the platform default charset, as in BLEManager.
        if (socket != null && isConnected) {
            try {
                Log.i(TAG, "Sending: " + message);
                socket.getOutputStream().write(message.getBytes());
            } catch (IOException e) {
                Log.e(TAG, "Send failed", e);
            }
        } else {
            Log.w(TAG, "Cannot send - Socket: " + (socket != null) + ", Connected: " + isConnected);
        }
    }

    public void disconnect() {
        isConnected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Close failed", e);
            }
            socket = null;
        }
    }

    public boolean isConnected() {
        return isConnected;
    }
}
