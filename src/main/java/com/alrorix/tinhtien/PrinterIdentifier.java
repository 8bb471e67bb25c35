/*
 * Picks the printer identifier for a job type from the caller's bill, kitchen and label settings.
 * receipt and bill share the bill printer, and an unknown or null type gives null.
 */
package com.alrorix.tinhtien;

import java.util.Locale;

/**
 * Names the printer that prints a job type: "BT:<ADDRESS>" for a Bluetooth printer,
 * "LAN:<ip>:<port>" for a network printer, null when there is none.
 */
public class PrinterIdentifier {

    public static String getPrinterIdForJob(String jobType,
                                            String billIP, int billPort, String billBluetoothAddress,
                                            String kitchenIP, int kitchenPort, String kitchenBluetoothAddress,
                                            String labelIP, int labelPort, String labelBluetoothAddress,
                                            String billConnectionType, String kitchenConnectionType, String labelConnectionType) {
        if (jobType == null) {
            return null;
        }
        // Locale.ROOT keeps lower-casing independent of the device language, so BILL or Kitchen
        // still match.
        switch (jobType.toLowerCase(Locale.ROOT)) {
            case "receipt":
            case "bill":
                return printerId(billConnectionType, billIP, billPort, billBluetoothAddress);
            case "kitchen":
                return printerId(kitchenConnectionType, kitchenIP, kitchenPort, kitchenBluetoothAddress);
            case "label":
                return printerId(labelConnectionType, labelIP, labelPort, labelBluetoothAddress);
            default:
                return null;
        }
    }

    /**
     * Only the exact string Bluetooth selects the address; any other value, null included, goes to
     * LAN. Bluetooth with " aa:bb " gives BT:AA:BB, and LAN with " host " on port 9100 gives
     * LAN:host:9100. A blank chosen field gives null without trying the other field.
     */
    private static String printerId(String connectionType, String ip, int port, String bluetoothAddress) {
        if ("Bluetooth".equals(connectionType)) {
            return isEmpty(bluetoothAddress) ? null : "BT:" + bluetoothAddress.trim().toUpperCase(Locale.ROOT);
        }
        return isEmpty(ip) ? null : "LAN:" + ip.trim() + ":" + port;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
