/*
 * Checks JobRouter.getPrinterIdForJob in two forms, one reading the printer_settings preferences
 * and one taking every printer value as an argument. Expected results follow BT:<ADDRESS> and
 * LAN:<ip>:<port>, with null for a missing printer or a type with none.
 */
package com.alrorix.tinhtien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobRouterTest {

    @Test
    public void printerIdComesFromSavedSettings() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
        // The bill address has spaces and lower case, so the expected BT id shows trimming and
        // upper-casing; kitchen has no connection type saved and is expected to go over LAN.
        prefs.edit().putString("billConnectionType", "Bluetooth").putString("billBluetoothAddress", " aa:bb:cc:dd:ee:ff ")
                .putString("kitchenIP", "127.0.0.1").putInt("kitchenPort", 9101).apply();

        assertEquals("BT:AA:BB:CC:DD:EE:FF", JobRouter.getPrinterIdForJob("receipt", prefs));
        assertEquals("BT:AA:BB:CC:DD:EE:FF", JobRouter.getPrinterIdForJob("bill", prefs));
        assertEquals("LAN:127.0.0.1:9101", JobRouter.getPrinterIdForJob("kitchen", prefs));
        // unconfigured label printer, and a type with no printer here
        assertNull(JobRouter.getPrinterIdForJob("label", prefs));
        assertNull(JobRouter.getPrinterIdForJob("kiosk", prefs));
    }

    @Test
    public void printerIdFromGivenValues() {
        // Arguments run bill ip, port and address, then kitchen, then label, then the three
        // connection types. Only the label connection type differs between these two calls.
        assertEquals("LAN:127.0.0.2:9100", JobRouter.getPrinterIdForJob("label",
                "127.0.0.1", 9100, "", "", 9100, "", "127.0.0.2", 9100, "11:22:33:44:55:66",
                "LAN", "LAN", "LAN"));
        assertEquals("BT:11:22:33:44:55:66", JobRouter.getPrinterIdForJob("label",
                "127.0.0.1", 9100, "", "", 9100, "", "127.0.0.2", 9100, "11:22:33:44:55:66",
                "LAN", "LAN", "Bluetooth"));
        // Bluetooth chosen but no address saved
        assertNull(JobRouter.getPrinterIdForJob("kitchen",
                "127.0.0.1", 9100, "", "127.0.0.3", 9100, "", "", 9100, "", "LAN", "Bluetooth", "LAN"));
        assertNull(JobRouter.getPrinterIdForJob(null,
                "127.0.0.1", 9100, "", "", 9100, "", "", 9100, "", "LAN", "LAN", "LAN"));
    }
}
