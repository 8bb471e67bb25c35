package com.alrorix.tinhtien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import stubs.LanPrinter;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static boolean checked(SettingsActivity a, int id) {
        return ((Checkable) a.findViewById(id)).isChecked();
    }

    private static String text(SettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void savedSettingsLoadIntoTheViews() {
        prefs.edit().putString("billIP", "127.0.0.5").putString("kitchenConnectionType", "Bluetooth")
                .putString("kitchenBluetoothAddress", "00:11:22:33:44:55").putBoolean("labelEnabled", false)
                .putBoolean("autoCut", false).putBoolean("autoOpenCashDrawer", true).apply();
        SettingsActivity settings = open();
        assertEquals("127.0.0.5", text(settings, R.id.editBillIP));
        assertTrue(checked(settings, R.id.radioBillLAN));
        assertTrue(checked(settings, R.id.radioKitchenBluetooth));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutKitchenBluetooth).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.layoutKitchenLAN).getVisibility());
        assertTrue(text(settings, R.id.textKitchenBluetoothDevice).endsWith("00:11:22:33:44:55"));
        assertFalse(checked(settings, R.id.switchLabelEnabled));
        assertFalse(checked(settings, R.id.switchAutoCut));
        assertTrue(checked(settings, R.id.switchPrintBeep));
        assertTrue(checked(settings, R.id.switchAutoOpenCashDrawer));
    }

    @Test
    public void saveRefusesAMissingIpThenStoresAllFourPrinters() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("Vui lòng nhập địa chỉ IP cho Bill", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getAll().isEmpty());

        ((EditText) settings.findViewById(R.id.editBillIP)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.editKitchenIP)).setText("127.0.0.2");
        ((EditText) settings.findViewById(R.id.editLabelIP)).setText("127.0.0.3");
        settings.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("Vui lòng nhập địa chỉ IP cho Kiosk", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getAll().isEmpty());

        ((EditText) settings.findViewById(R.id.editKioskIP)).setText("127.0.0.4");
        settings.findViewById(R.id.switchKitchenEnabled).performClick();
        settings.findViewById(R.id.switchAutoCut).performClick();
        settings.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("✅ Đã lưu cài đặt", text(settings, R.id.textStatusMessage));
        String[][] expected = { { "bill", "127.0.0.1" }, { "kitchen", "127.0.0.2" }, { "label", "127.0.0.3" }, { "kiosk", "127.0.0.4" } };
        for (String[] e : expected) {
            assertEquals(e[1], prefs.getString(e[0] + "IP", null));
            assertEquals("LAN", prefs.getString(e[0] + "ConnectionType", null));
            assertEquals(9100, prefs.getInt(e[0] + "Port", 0));
        }
        assertFalse(prefs.getBoolean("kitchenEnabled", true));
        assertTrue(prefs.getBoolean("billEnabled", false));
        assertFalse(prefs.getBoolean("autoCut", true));
        assertTrue(prefs.getBoolean("printBeep", false));
        assertFalse(prefs.getBoolean("autoOpenCashDrawer", true));
    }

    @Test
    public void testPrintsReachTheBillAndLabelPrinters() throws Exception {
        try (LanPrinter bill = new LanPrinter("127.0.0.1", 0, tmp.newFolder());
             LanPrinter label = new LanPrinter("127.0.0.2", 0, tmp.newFolder())) {
            prefs.edit().putString("billIP", "127.0.0.1").putInt("billPort", bill.port())
                    .putString("labelIP", "127.0.0.2").putInt("labelPort", label.port()).apply();
            SettingsActivity settings = open();

            settings.findViewById(R.id.btnTestBillPrint).performClick();
            TestEnv.waitFor("bill test print", () -> text(settings, R.id.textStatusMessage).startsWith("✅"), 10000);
            assertTrue(TestEnv.ascii(Files.readAllBytes(bill.jobs()[0].toPath())).startsWith("\u001b@\u001dv0\u0000\u0048\u0000"));

            settings.findViewById(R.id.btnTestLabelPrint).performClick();
            TestEnv.waitFor("label test print", () -> label.jobs().length == 1, 10000);
            assertTrue(TestEnv.ascii(Files.readAllBytes(label.jobs()[0].toPath())).startsWith("SIZE 50 mm,30 mm"));
        }
    }

    @Test
    public void logoutClearsLoginStopsServiceAndOpensLoginOnANewTask() {
        SharedPreferences login = RuntimeEnvironment.getApplication().getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE);
        login.edit().putString("idToken", "t").putString("userEmail", "owner@example.com").putString("restaurantId", "r1").apply();
        prefs.edit().putString("billIP", "127.0.0.1").apply();
        SettingsActivity settings = open();

        settings.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(login.getAll().isEmpty());
        assertEquals("127.0.0.1", prefs.getString("billIP", null));
        assertEquals(PrinterForegroundService.class.getName(),
                shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(settings.isFinishing());
    }
}
