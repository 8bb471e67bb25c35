/*
 * Opens an RFCOMM connection to a Bluetooth printer by its address, writes the given bytes once
 * and closes the socket, all on a new thread named BluetoothPrint, so print returns at once. The
 * caller learns the outcome only through the callback. It gets an error code when the default
 * adapter is absent or switched off, a BLUETOOTH_ERROR message when lookup, connect or write
 * throws, and a success message after the flush.
 */
package com.alrorix.tinhtien;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.OutputStream;
import java.util.UUID;

/**
 * Sends raw printer bytes to a paired Bluetooth printer over RFCOMM (serial port profile).
 */
public class BluetoothPrinterService {
    private static final String TAG = "BluetoothPrinterService";
    /**
     * Service UUID for the RFCOMM socket; a device without a matching service record makes connect
     * throw, which the catch reports.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface BluetoothPrintCallback {
        void onSuccess(String message);

        void onError(String error);
    }

    /** Connects, writes and closes on a background thread; the callback runs on that thread. */
    public static void print(String address, byte[] data, BluetoothPrintCallback callback) {
        new Thread(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                callback.onError("BLUETOOTH_NOT_SUPPORTED");
                return;
            }
            if (!adapter.isEnabled()) {
                callback.onError("BLUETOOTH_DISABLED");
                return;
            }
            // Declared outside try so finally can close a socket even when connect or write fails;
            // it stays null if getRemoteDevice throws, as it does for a malformed address.
            BluetoothSocket socket = null;
            try {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                Log.d(TAG, "✅ Sent " + data.length + " bytes to " + address);
                callback.onSuccess("Printed via Bluetooth: " + address);
            } catch (Exception e) {
                Log.e(TAG, "❌ Bluetooth print failed: " + address, e);
                callback.onError("BLUETOOTH_ERROR: " + e.getMessage());
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, "BluetoothPrint").start();
    }
}
