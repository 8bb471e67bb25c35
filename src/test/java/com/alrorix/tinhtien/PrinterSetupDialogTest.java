package com.alrorix.tinhtien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;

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
import java.util.Collections;

import stubs.LanPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterSetupDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;
    private View view;

    @Before
    public void setUp() {
        TestEnv.useDocumentFolder(tmp.getRoot());
        RuntimeEnvironment.getApplication().getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE)
                .edit().putString("restaurantId", "r1").apply();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        PrinterSetupDialog dialog = new PrinterSetupDialog();
        dialog.show(activity.getSupportFragmentManager(), "PrinterSetupDialog");
        activity.getSupportFragmentManager().executePendingTransactions();
        view = dialog.requireView();
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    @Test
    public void commonSwitchesAreSavedAtOnce() {
        click(R.id.switchAutoPrint);
        click(R.id.switchSkipConfirm);
        click(R.id.switchReversePrint);
        click(R.id.switchPrintBeep);
        assertFalse(prefs.getBoolean("autoPrintOnConfirm", true));
        assertTrue(prefs.getBoolean("skipConfirmPopup", false));
        assertTrue(prefs.getBoolean("reversePrintDirection", false));
        assertFalse(prefs.getBoolean("printBeep", true));
    }

    @Test
    public void receiptAndLabelPrintersAreSavedWithTheirChecks() {
        type(R.id.editReceiptIP, " ");
        click(R.id.btnSaveReceipt);
        assertEquals("IPアドレスを入力してください", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getAll().isEmpty());

        type(R.id.editReceiptIP, "127.0.0.1");
        click(R.id.radioReceipt58mm);
        click(R.id.btnSaveReceipt);
        assertEquals("127.0.0.1", prefs.getString("receiptIP", null));
        assertEquals(9100, prefs.getInt("receiptPort", 0));
        assertEquals("LAN", prefs.getString("receiptConnectionType", null));
        assertEquals("58mm", prefs.getString("receiptPaperSize", null));

        click(R.id.btnSaveLabel);
        assertFalse(prefs.contains("labelIP"));
        type(R.id.editLabelIP, "127.0.0.2");
        click(R.id.btnSaveLabel);
        assertEquals("127.0.0.2", prefs.getString("labelIP", null));
        assertEquals("LAN", prefs.getString("labelConnectionType", null));
        assertEquals("50", prefs.getString("labelPaperWidth", null));
        assertEquals("30", prefs.getString("labelPaperHeight", null));
    }

    @Test
    public void pairedBluetoothPrinterIsPickedAndSaved() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));

        click(R.id.radioReceiptBluetooth);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutReceiptBluetooth).getVisibility());
        click(R.id.btnSaveReceipt);
        assertEquals("Bluetoothプリンターを選択してください", ShadowToast.getTextOfLatestToast());

        click(R.id.btnSelectReceiptBluetooth);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker.getListView()).performItemClick(0);
        click(R.id.btnSaveReceipt);
        assertEquals("Bluetooth", prefs.getString("receiptConnectionType", null));
        assertEquals("00:11:22:33:44:55", prefs.getString("receiptBluetoothAddress", null));
        assertTrue(((Checkable) view.findViewById(R.id.radioReceiptBluetooth)).isChecked());
    }

    @Test
    public void testPrintsReachTheReceiptAndLabelPrinters() throws Exception {
        try (LanPrinter receipt = new LanPrinter("127.0.0.1", 9100, tmp.newFolder());
             LanPrinter label = new LanPrinter("127.0.0.2", 9100, tmp.newFolder())) {
            type(R.id.editReceiptIP, "127.0.0.1");
            click(R.id.btnTestReceiptPrint);
            TestEnv.waitFor("receipt test print", () -> "テスト印刷成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
            byte[] bytes = Files.readAllBytes(receipt.jobs()[0].toPath());
            assertTrue(TestEnv.ascii(bytes).startsWith("\u001b@\u001dv0\u0000\u0048\u0000")); // 576 px = 72 bytes a row

            type(R.id.editLabelIP, "127.0.0.2");
            click(R.id.btnTestLabelPrint);
            TestEnv.waitFor("label test print", () -> label.jobs().length == 1, 10000);
            String program = TestEnv.ascii(Files.readAllBytes(label.jobs()[0].toPath()));
            assertTrue(program, program.startsWith("SIZE 50 mm,30 mm") && program.contains("TEXT"));
        }
    }
}
