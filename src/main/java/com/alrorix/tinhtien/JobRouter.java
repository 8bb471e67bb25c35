/*
 * Resolves which printer a print job goes to by gathering the bill, kitchen and label printers'
 * IP, port, Bluetooth address and connection type and passing them to
 * PrinterIdentifier.getPrinterIdForJob. One overload reads these settings from SharedPreferences.
 * The other takes them as arguments. Both forward the values in the same order.
 */
package com.alrorix.tinhtien;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Handles routing of print jobs to the appropriate printer (Bill, Kitchen, or Label)
 */
public class JobRouter {
    private static final String TAG = "JobRouter";
    
    /**
     * Determine printer ID for a job type (reads from SharedPreferences)
     */
    public static String getPrinterIdForJob(String jobType, SharedPreferences printerPrefs) {
        // A missing key falls back to an empty address, port 9100 and connection type "LAN", so an
        // unconfigured printer reaches PrinterIdentifier as empty strings rather than null.
        String billIP = printerPrefs.getString("billIP", "");
        int billPort = printerPrefs.getInt("billPort", 9100);
        String billBluetoothAddress = printerPrefs.getString("billBluetoothAddress", "");
        String billConnectionType = printerPrefs.getString("billConnectionType", "LAN");
        
        String kitchenIP = printerPrefs.getString("kitchenIP", "");
        int kitchenPort = printerPrefs.getInt("kitchenPort", 9100);
        String kitchenBluetoothAddress = printerPrefs.getString("kitchenBluetoothAddress", "");
        String kitchenConnectionType = printerPrefs.getString("kitchenConnectionType", "LAN");
        
        String labelIP = printerPrefs.getString("labelIP", "");
        int labelPort = printerPrefs.getInt("labelPort", 9100);
        String labelBluetoothAddress = printerPrefs.getString("labelBluetoothAddress", "");
        String labelConnectionType = printerPrefs.getString("labelConnectionType", "LAN");
        
        // The arguments go as IP, port and Bluetooth triples in bill, kitchen, label order, with
        // the three connection types last. Both overloads must keep this order.
        String printerId = PrinterIdentifier.getPrinterIdForJob(
            jobType,
            billIP, billPort, billBluetoothAddress,
            kitchenIP, kitchenPort, kitchenBluetoothAddress,
            labelIP, labelPort, labelBluetoothAddress,
            billConnectionType, kitchenConnectionType, labelConnectionType
        );
        
        // A null id is logged but still returned, so callers have to handle null themselves.
        if (printerId == null) {
            Log.w(TAG, "⚠️ Cannot determine printer ID for job type: " + jobType);
        }
        
        return printerId;
    }
    
    /**
     * Determine printer ID for a job type (with direct values instead of SharedPreferences)
     */
    public static String getPrinterIdForJob(String jobType,
                                            String billIP, int billPort, String billBluetoothAddress,
                                            String kitchenIP, int kitchenPort, String kitchenBluetoothAddress,
                                            String labelIP, int labelPort, String labelBluetoothAddress,
                                            String billConnectionType, String kitchenConnectionType, String labelConnectionType) {
        // This overload does no preference lookup and no logging. The caller supplies every value,
        // and a null result comes back with no warning.
        return PrinterIdentifier.getPrinterIdForJob(
            jobType,
            billIP, billPort, billBluetoothAddress,
            kitchenIP, kitchenPort, kitchenBluetoothAddress,
            labelIP, labelPort, labelBluetoothAddress,
            billConnectionType, kitchenConnectionType, labelConnectionType
        );
    }
}
