/*
 * Shows a dialog for setting up a receipt printer and a label printer, with values kept in the
 * "printer_settings" SharedPreferences file. When the view is created, the widgets are bound and
 * filled from stored values, and only then given listeners, so loading does not fire the handlers.
 * The four general switches write their key as soon as they are toggled. The receipt and label
 * sections hold their choices in the widgets and the two selected-address fields, write them only
 * when their save button is pressed, and then send a RELOAD_CONFIG broadcast. Bluetooth device
 * picking first makes sure the adapter is on, possibly going through the system enable request and
 * resuming in onActivityResult, while test printing uses the current, possibly unsaved, widget
 * state.
 */
package com.alrorix.tinhtien;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * プリンター設定ダイアログ
 */
public class PrinterSetupDialog extends DialogFragment {

    /**
     * Log tag for the service message callbacks and for image-creation errors.
     */
    private static final String TAG = "PrinterSetupDialog";
    /**
     * Name of the SharedPreferences file that every read and write in this dialog goes to.
     */
    private static final String PREFS_NAME = "printer_settings";
    /**
     * Port used for every LAN connection: it is saved as receiptPort or labelPort and passed to
     * both test prints, and the dialog offers no way to change it.
     */
    private static final int DEFAULT_PORT = 9100;

    /**
     * Codes 1 and 2 are never passed to startActivityForResult; they only tell
     * selectBluetoothDevice which section a picked address belongs to, while code 3 is the only
     * one matched in onActivityResult.
     */
    private static final int REQUEST_SELECT_RECEIPT_BLUETOOTH = 1;
    private static final int REQUEST_SELECT_LABEL_BLUETOOTH = 2;
    private static final int REQUEST_ENABLE_BLUETOOTH = 3;

    // 共通設定
    private SwitchMaterial switchAutoPrint;
    private SwitchMaterial switchSkipConfirm;
    private SwitchMaterial switchReversePrint;
    private SwitchMaterial switchPrintBeep;

    // レシート設定
    private SwitchMaterial switchReceiptEnabled;
    /**
     * Hidden (GONE) while the receipt switch is off, both at load and on toggle, so the section's
     * controls cannot be used then.
     */
    private View layoutReceiptContent;
    private RadioGroup radioReceiptPaperSize;
    private RadioGroup radioReceiptConnectionType;
    /**
     * Exactly one of the LAN and Bluetooth containers is visible, following the checked connection
     * radio button.
     */
    private View layoutReceiptLAN;
    private View layoutReceiptBluetooth;
    private TextInputEditText editReceiptIP;
    private MaterialButton btnSelectReceiptBluetooth;
    private TextView textReceiptBluetoothDevice;
    private MaterialButton btnTestReceiptPrint;
    private MaterialButton btnSaveReceipt;

    // ラベル設定
    private SwitchMaterial switchLabelEnabled;
    private View layoutLabelContent;
    private RadioGroup radioLabelConnectionType;
    private View layoutLabelLAN;
    private View layoutLabelBluetooth;
    private TextInputEditText editLabelIP;
    private MaterialButton btnSelectLabelBluetooth;
    private TextView textLabelBluetoothDevice;
    private MaterialButton btnTestLabelPrint;
    private MaterialButton btnSaveLabel;

    private MaterialButton btnClose;
    /**
     * Address picked from the paired-device list or loaded from prefs; an empty string means none
     * is selected, which blocks both saving and testing over Bluetooth. It is kept here rather
     * than in a widget, so it survives switching the radio to LAN and back.
     */
    private String selectedReceiptBluetoothAddress = "";
    private String selectedLabelBluetoothAddress = "";

    /**
     * Created at the end of onViewCreated, after the listeners are attached; only the test-print
     * paths use them.
     */
    private PrinterService printerService;
    private TSPLLabelService tsplLabelService;

    /**
     * Action to resume once the user accepts the system Bluetooth enable request; it is set just
     * before that request is launched, run and cleared in onActivityResult only on RESULT_OK, and
     * otherwise left until the next request overwrites it.
     */
    private Runnable pendingBluetoothCallback;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment places the returned view into its
        // dialog itself.
        return inflater.inflate(R.layout.dialog_printer_setup, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog or its window can be absent, so the width is set only when both exist.
        if (getDialog() != null && getDialog().getWindow() != null) {
            android.view.WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int maxWidth = (int) (420 * getResources().getDisplayMetrics().density);
            // Width is 60 % of the screen width, capped at 420 dp. Example: a 1080 px screen at
            // density 2.75 gives min(648, 1155) = 648 px, and a 2560 px screen at density 2 gives
            // min(1536, 840) = 840 px.
            lp.width = Math.min((int) (screenWidth * 0.6f), maxWidth);
            getDialog().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: views are bound before loading, and settings are loaded before any
        // listener exists, so the setChecked and check calls in loadSettings neither write prefs
        // nor show toasts.
        initViews(view);
        loadSettings();
        setupListeners();

        // テスト印刷用に両方のサービスを初期化
        printerService = new PrinterService(requireContext(), msg -> Log.d(TAG, "Printer: " + msg));
        tsplLabelService = new TSPLLabelService(requireContext(), msg -> Log.d(TAG, "TSPL: " + msg));
    }

    private void initViews(@NonNull View view) {
        // 共通設定
        switchAutoPrint = view.findViewById(R.id.switchAutoPrint);
        switchSkipConfirm = view.findViewById(R.id.switchSkipConfirm);
        switchReversePrint = view.findViewById(R.id.switchReversePrint);
        switchPrintBeep = view.findViewById(R.id.switchPrintBeep);

        // レシート設定
        switchReceiptEnabled = view.findViewById(R.id.switchReceiptEnabled);
        layoutReceiptContent = view.findViewById(R.id.layoutReceiptContent);
        radioReceiptPaperSize = view.findViewById(R.id.radioReceiptPaperSize);
        radioReceiptConnectionType = view.findViewById(R.id.radioReceiptConnectionType);
        layoutReceiptLAN = view.findViewById(R.id.layoutReceiptLAN);
        layoutReceiptBluetooth = view.findViewById(R.id.layoutReceiptBluetooth);
        editReceiptIP = view.findViewById(R.id.editReceiptIP);
        btnSelectReceiptBluetooth = view.findViewById(R.id.btnSelectReceiptBluetooth);
        textReceiptBluetoothDevice = view.findViewById(R.id.textReceiptBluetoothDevice);
        btnTestReceiptPrint = view.findViewById(R.id.btnTestReceiptPrint);
        btnSaveReceipt = view.findViewById(R.id.btnSaveReceipt);

        // ラベル設定
        switchLabelEnabled = view.findViewById(R.id.switchLabelEnabled);
        layoutLabelContent = view.findViewById(R.id.layoutLabelContent);
        radioLabelConnectionType = view.findViewById(R.id.radioLabelConnectionType);
        layoutLabelLAN = view.findViewById(R.id.layoutLabelLAN);
        layoutLabelBluetooth = view.findViewById(R.id.layoutLabelBluetooth);
        editLabelIP = view.findViewById(R.id.editLabelIP);
        btnSelectLabelBluetooth = view.findViewById(R.id.btnSelectLabelBluetooth);
        textLabelBluetoothDevice = view.findViewById(R.id.textLabelBluetoothDevice);
        btnTestLabelPrint = view.findViewById(R.id.btnTestLabelPrint);
        btnSaveLabel = view.findViewById(R.id.btnSaveLabel);

        btnClose = view.findViewById(R.id.btnClose);
    }

    private void loadSettings() {
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // 共通設定
        switchAutoPrint.setChecked(prefs.getBoolean("autoPrintOnConfirm", true));
        switchSkipConfirm.setChecked(prefs.getBoolean("skipConfirmPopup", false));
        switchReversePrint.setChecked(prefs.getBoolean("reversePrintDirection", false));
        switchPrintBeep.setChecked(prefs.getBoolean("printBeep", true));

        // レシート設定
        boolean receiptEnabled = prefs.getBoolean("receiptEnabled", true);
        switchReceiptEnabled.setChecked(receiptEnabled);
        layoutReceiptContent.setVisibility(receiptEnabled ? View.VISIBLE : View.GONE);

        // Any stored value other than exactly "58mm", including an unknown string, selects the
        // 80mm button.
        String receiptPaperSize = prefs.getString("receiptPaperSize", "80mm");
        if ("58mm".equals(receiptPaperSize)) {
            radioReceiptPaperSize.check(R.id.radioReceipt58mm);
        } else {
            radioReceiptPaperSize.check(R.id.radioReceipt80mm);
        }

        // Reads receiptConnectionType, falls back to billConnectionType and then to "LAN"; only
        // exactly "LAN" selects LAN, and any other string, such as "Bluetooth", selects Bluetooth.
        String receiptConnectionType = prefs.getString("receiptConnectionType",
                prefs.getString("billConnectionType", "LAN"));
        if ("LAN".equals(receiptConnectionType)) {
            radioReceiptConnectionType.check(R.id.radioReceiptLAN);
            layoutReceiptLAN.setVisibility(View.VISIBLE);
            layoutReceiptBluetooth.setVisibility(View.GONE);
        } else {
            radioReceiptConnectionType.check(R.id.radioReceiptBluetooth);
            layoutReceiptLAN.setVisibility(View.GONE);
            layoutReceiptBluetooth.setVisibility(View.VISIBLE);
        }
        // The IP and the Bluetooth address use the same fallback: receipt key, then bill key, then
        // an empty string.
        editReceiptIP.setText(prefs.getString("receiptIP", prefs.getString("billIP", "")));
        selectedReceiptBluetoothAddress = prefs.getString("receiptBluetoothAddress",
                prefs.getString("billBluetoothAddress", ""));
        updateBluetoothDeviceDisplay(textReceiptBluetoothDevice, selectedReceiptBluetoothAddress);

        // ラベル設定
        boolean labelEnabled = prefs.getBoolean("labelEnabled", true);
        switchLabelEnabled.setChecked(labelEnabled);
        layoutLabelContent.setVisibility(labelEnabled ? View.VISIBLE : View.GONE);

        // The label section has no fallback keys; a missing connection type defaults to LAN.
        String labelConnectionType = prefs.getString("labelConnectionType", "LAN");
        if ("LAN".equals(labelConnectionType)) {
            radioLabelConnectionType.check(R.id.radioLabelLAN);
            layoutLabelLAN.setVisibility(View.VISIBLE);
            layoutLabelBluetooth.setVisibility(View.GONE);
        } else {
            radioLabelConnectionType.check(R.id.radioLabelBluetooth);
            layoutLabelLAN.setVisibility(View.GONE);
            layoutLabelBluetooth.setVisibility(View.VISIBLE);
        }
        editLabelIP.setText(prefs.getString("labelIP", ""));
        selectedLabelBluetoothAddress = prefs.getString("labelBluetoothAddress", "");
        updateBluetoothDeviceDisplay(textLabelBluetoothDevice, selectedLabelBluetoothAddress);
    }

    private void setupListeners() {
        // 共通設定
        switchAutoPrint.setOnCheckedChangeListener((btn, checked) -> {
            requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean("autoPrintOnConfirm", checked).apply();
            Toast.makeText(requireContext(), checked ? "自動印刷: ON" : "自動印刷: OFF", Toast.LENGTH_SHORT).show();
        });

        switchSkipConfirm.setOnCheckedChangeListener((btn, checked) -> {
            requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean("skipConfirmPopup", checked).apply();
            Toast.makeText(requireContext(), checked ? "確認スキップ: ON" : "確認スキップ: OFF", Toast.LENGTH_SHORT).show();
        });

        switchReversePrint.setOnCheckedChangeListener((btn, checked) -> {
            requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean("reversePrintDirection", checked).apply();
            Toast.makeText(requireContext(), checked ? "用紙反転: ON" : "用紙反転: OFF", Toast.LENGTH_SHORT).show();
        });

        switchPrintBeep.setOnCheckedChangeListener((btn, checked) -> {
            requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean("printBeep", checked).apply();
            Toast.makeText(requireContext(), checked ? "ビープ音: ON" : "ビープ音: OFF", Toast.LENGTH_SHORT).show();
        });

        // レシート設定
        switchReceiptEnabled.setOnCheckedChangeListener((btn, checked) -> {
            // Only changes visibility; receiptEnabled is written when the receipt save button is
            // pressed, so closing without saving keeps the stored value.
            layoutReceiptContent.setVisibility(checked ? View.VISIBLE : View.GONE);
        });

        // ラベル設定
        switchLabelEnabled.setOnCheckedChangeListener((btn, checked) -> {
            layoutLabelContent.setVisibility(checked ? View.VISIBLE : View.GONE);
        });

        // 接続タイプ切り替え
        radioReceiptConnectionType.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than the LAN button, including -1 for no selection, shows the
            // Bluetooth container.
            if (checkedId == R.id.radioReceiptLAN) {
                layoutReceiptLAN.setVisibility(View.VISIBLE);
                layoutReceiptBluetooth.setVisibility(View.GONE);
            } else {
                layoutReceiptLAN.setVisibility(View.GONE);
                layoutReceiptBluetooth.setVisibility(View.VISIBLE);
            }
        });

        radioLabelConnectionType.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radioLabelLAN) {
                layoutLabelLAN.setVisibility(View.VISIBLE);
                layoutLabelBluetooth.setVisibility(View.GONE);
            } else {
                layoutLabelLAN.setVisibility(View.GONE);
                layoutLabelBluetooth.setVisibility(View.VISIBLE);
            }
        });

        // Bluetooth選択
        btnSelectReceiptBluetooth.setOnClickListener(
                v -> ensureBluetoothEnabled(() -> selectBluetoothDevice(REQUEST_SELECT_RECEIPT_BLUETOOTH)));
        // Both pickers run the adapter check first; the request code carried through tells
        // selectBluetoothDevice which address field to fill.
        btnSelectLabelBluetooth
                .setOnClickListener(v -> ensureBluetoothEnabled(() -> selectBluetoothDevice(REQUEST_SELECT_LABEL_BLUETOOTH)));

        // 各種テスト
        btnTestReceiptPrint.setOnClickListener(v -> testPrint("receipt"));
        // Tests read the current widget values, so a configuration can be tried before it is
        // saved.
        btnTestLabelPrint.setOnClickListener(v -> testPrint("label"));

        // 個別保存
        btnSaveReceipt.setOnClickListener(v -> saveReceiptSettings());
        btnSaveLabel.setOnClickListener(v -> saveLabelSettings());

        // Closing does not save either section; unsaved widget and address changes are lost with
        // the dialog.
        btnClose.setOnClickListener(v -> dismiss());

    }

    /**
     * Stages the enable flag and paper size, then validates and stages the connection only when
     * the section is enabled. A failed check returns before apply(), so nothing is written, not
     * even the flag or the paper size.
     */
    private void saveReceiptSettings() {
        SharedPreferences.Editor editor = requireContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        editor.putBoolean("receiptEnabled", switchReceiptEnabled.isChecked());

        int receiptPaperSizeId = radioReceiptPaperSize.getCheckedRadioButtonId();
        // The 80mm button maps to "80mm"; every other id, including -1 when nothing is checked, is
        // saved as "58mm".
        editor.putString("receiptPaperSize", receiptPaperSizeId == R.id.radioReceipt80mm ? "80mm" : "58mm");

        // When the section is disabled, the connection type, IP, port and address keys keep their
        // previous values.
        if (switchReceiptEnabled.isChecked()) {
            int receiptConnectionId = radioReceiptConnectionType.getCheckedRadioButtonId();
            String type = (receiptConnectionId == R.id.radioReceiptLAN) ? "LAN" : "Bluetooth";

            if ("LAN".equals(type)) {
                // getText can return null, which is treated as empty input; whitespace-only input
                // trims to empty and is rejected too.
                String ip = editReceiptIP.getText() != null ? editReceiptIP.getText().toString().trim() : "";
                if (TextUtils.isEmpty(ip)) {
                    Toast.makeText(requireContext(), "IPアドレスを入力してください", Toast.LENGTH_SHORT).show();
                    return;
                }
                editor.putString("receiptIP", ip);
                editor.putInt("receiptPort", DEFAULT_PORT);
                // Saving one connection type removes the other type's target key, so only the
                // active method's target stays stored.
                editor.remove("receiptBluetoothAddress");
            } else {
                if (TextUtils.isEmpty(selectedReceiptBluetoothAddress)) {
                    Toast.makeText(requireContext(), "Bluetoothプリンターを選択してください", Toast.LENGTH_SHORT).show();
                    return;
                }
                editor.putString("receiptBluetoothAddress", selectedReceiptBluetoothAddress);
                editor.remove("receiptIP");
            }
            // The type is written only after its target passed validation, so a stored type always
            // comes with a stored IP or address from the same save.
            editor.putString("receiptConnectionType", type);
        }

        // apply() updates the in-memory prefs at once and writes to disk in the background, so the
        // broadcast below goes out after the new values are readable in this process.
        editor.apply();
        requireContext().sendBroadcast(new Intent("com.alrorix.tinhtien.RELOAD_CONFIG"));
        Toast.makeText(requireContext(), "レシートプリンター設定を保存しました", Toast.LENGTH_SHORT).show();
    }

    /**
     * Works like saveReceiptSettings but has no paper size choice: fixed width "50" and height
     * "30" strings are staged on every save and, like the rest, are dropped if validation returns
     * early.
     */
    private void saveLabelSettings() {
        SharedPreferences.Editor editor = requireContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        editor.putBoolean("labelEnabled", switchLabelEnabled.isChecked());
        editor.putString("labelPaperWidth", "50");
        editor.putString("labelPaperHeight", "30");

        if (switchLabelEnabled.isChecked()) {
            int labelConnectionId = radioLabelConnectionType.getCheckedRadioButtonId();
            String type = (labelConnectionId == R.id.radioLabelLAN) ? "LAN" : "Bluetooth";

            if ("LAN".equals(type)) {
                String ip = editLabelIP.getText() != null ? editLabelIP.getText().toString().trim() : "";
                if (TextUtils.isEmpty(ip)) {
                    Toast.makeText(requireContext(), "IPアドレスを入力してください", Toast.LENGTH_SHORT).show();
                    return;
                }
                editor.putString("labelIP", ip);
                editor.putInt("labelPort", DEFAULT_PORT);
                editor.remove("labelBluetoothAddress");
            } else {
                if (TextUtils.isEmpty(selectedLabelBluetoothAddress)) {
                    Toast.makeText(requireContext(), "Bluetoothプリンターを選択してください", Toast.LENGTH_SHORT).show();
                    return;
                }
                editor.putString("labelBluetoothAddress", selectedLabelBluetoothAddress);
                editor.remove("labelIP");
            }
            editor.putString("labelConnectionType", type);
        }

        editor.apply();
        requireContext().sendBroadcast(new Intent("com.alrorix.tinhtien.RELOAD_CONFIG"));
        Toast.makeText(requireContext(), "ラベルプリンター設定を保存しました", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows "未選択" for an empty address; otherwise shows the device name above the address, or the
     * bare address when there is no adapter, the name is null or the lookup throws. Example: a
     * paired device named P1 shows "P1\n" followed by its address.
     */
    private void updateBluetoothDeviceDisplay(TextView target, String address) {
        if (target == null)
            return;
        if (TextUtils.isEmpty(address)) {
            target.setText("未選択");
        } else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                try {
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    String name = device.getName();
                    target.setText(name != null ? name + "\n" + address : address);
                } catch (Exception e) {
                    target.setText(address);
                }
            } else {
                target.setText(address);
            }
        }
    }

    /**
     * Runs onEnabled at once when the adapter is on. If it is off, the user is asked first; on
     * accept, onEnabled is stored and the system enable request starts, so the action resumes only
     * from onActivityResult. Cancel, or a device with no adapter, ends the flow without running
     * it.
     */
    private void ensureBluetoothEnabled(Runnable onEnabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(requireContext(), "Bluetoothはサポートされていません", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!adapter.isEnabled()) {
            new AlertDialog.Builder(requireContext())
                    .setTitle("Bluetooth有効化")
                    .setMessage("この機能を使用するにはBluetoothを有効にしてください。")
                    .setPositiveButton("有効にする", (d, w) -> {
                        Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Stored before launching, so it is in place when the result arrives.
                        pendingBluetoothCallback = onEnabled;
                        startActivityForResult(enableBt, REQUEST_ENABLE_BLUETOOTH);
                    })
                    .setNegativeButton("キャンセル", null).show();
        } else {
            onEnabled.run();
        }
    }

    /**
     * Checks the adapter again, then builds a chooser from bonded devices only, so a printer must
     * be paired in system settings before it can be picked here.
     */
    private void selectBluetoothDevice(int requestCode) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(requireContext(), "Bluetoothが無効です", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Set<BluetoothDevice> paired = adapter.getBondedDevices();
            if (paired == null || paired.isEmpty()) {
                Toast.makeText(requireContext(), "ペアリング済みデバイスがありません", Toast.LENGTH_SHORT).show();
                return;
            }

            // names and addrs are filled in the same loop, so the chooser index maps to the
            // matching address whatever order the set iterates in; a device with no name is listed
            // as "Unknown\n" followed by its address.
            String[] names = new String[paired.size()];
            String[] addrs = new String[paired.size()];
            int i = 0;
            for (BluetoothDevice d : paired) {
                names[i] = (d.getName() != null ? d.getName() : "Unknown") + "\n" + d.getAddress();
                addrs[i] = d.getAddress();
                i++;
            }

            new AlertDialog.Builder(requireContext())
                    .setTitle("Bluetoothプリンター選択")
                    .setItems(names, (d, which) -> {
                        // Any code other than the receipt code fills the label address; the choice
                        // updates the field and its text, but nothing is stored until that section
                        // is saved.
                        if (requestCode == REQUEST_SELECT_RECEIPT_BLUETOOTH) {
                            selectedReceiptBluetoothAddress = addrs[which];
                            updateBluetoothDeviceDisplay(textReceiptBluetoothDevice, selectedReceiptBluetoothAddress);
                        } else {
                            selectedLabelBluetoothAddress = addrs[which];
                            updateBluetoothDeviceDisplay(textLabelBluetoothDevice, selectedLabelBluetoothAddress);
                        }
                    })
                    .show();
        } catch (SecurityException e) {
            // getBondedDevices and getName throw SecurityException when Bluetooth permission is
            // missing; the user then sees this toast instead of the chooser.
            Toast.makeText(requireContext(), "Bluetooth権限がありません", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for the enable request resumes the stored action; clearing it after the
        // run keeps a later result from repeating it.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            if (pendingBluetoothCallback != null) {
                pendingBluetoothCallback.run();
                pendingBluetoothCallback = null;
            }
        }
    }

    /**
     * Takes the connection type, IP and address from the section's current widgets and fields;
     * saved prefs are read only as the IP fallback when the field's text is null, and the port is
     * always DEFAULT_PORT.
     */
    private void testPrint(String printerType) {
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String connectionType, ip, bluetoothAddress;
        int port = DEFAULT_PORT;

        if ("receipt".equals(printerType)) {
            int receiptConnectionId = radioReceiptConnectionType.getCheckedRadioButtonId();
            connectionType = (receiptConnectionId == R.id.radioReceiptLAN) ? "LAN" : "Bluetooth";
            ip = editReceiptIP.getText() != null ? editReceiptIP.getText().toString().trim()
                    : prefs.getString("receiptIP", "");
            bluetoothAddress = selectedReceiptBluetoothAddress;
        } else {
            int labelConnectionId = radioLabelConnectionType.getCheckedRadioButtonId();
            connectionType = (labelConnectionId == R.id.radioLabelLAN) ? "LAN" : "Bluetooth";
            ip = editLabelIP.getText() != null ? editLabelIP.getText().toString().trim()
                    : prefs.getString("labelIP", "");
            bluetoothAddress = selectedLabelBluetoothAddress;
        }

        // 接続チェック
        if ("LAN".equals(connectionType) && TextUtils.isEmpty(ip)) {
            Toast.makeText(requireContext(), "IPアドレスが未入力です", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("Bluetooth".equals(connectionType) && TextUtils.isEmpty(bluetoothAddress)) {
            Toast.makeText(requireContext(), "Bluetoothプリンターが未選択です", Toast.LENGTH_SHORT).show();
            return;
        }

        // ラベルプリンターはTSPL直接印刷（Bluetoothは未対応）
        if ("label".equals(printerType)) {
            // Label tests go over LAN only: Bluetooth is refused with a toast, and LAN is handed
            // to tsplLabelService, returning before the receipt image path.
            if ("Bluetooth".equals(connectionType)) {
                Toast.makeText(requireContext(), "ラベルプリンターのBluetoothテストは未対応です", Toast.LENGTH_LONG).show();
                return;
            }
            // TSPLでテストラベルを印刷
            if (tsplLabelService != null) {
                tsplLabelService.printTestLabel(ip, port, (success, msg) -> {
                    // The fragment may have been detached by the time the result arrives, so the
                    // toast is posted through the activity only while one is attached.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(requireContext(), success ? "テスト印刷成功" : "エラー: " + msg, Toast.LENGTH_SHORT)
                                    .show();
                        });
                    }
                });
            }
            return;
        }

        // レシートプリンターの場合
        StringBuilder content = new StringBuilder();
        content.append("===========================\n");
        content.append("  ATPOS TEST PRINT\n");
        content.append("プリンター: レシート\n");
        content.append("時刻: ")
                .append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date()))
                .append("\n");
        content.append("===========================\n\n");

        // テキストを画像に変換（PrinterServiceの共通ラスター印刷を使用）
        String testImageBase64 = createTestImageBase64(content.toString());
        if (testImageBase64.isEmpty()) {
            Toast.makeText(requireContext(), "テスト画像の作成に失敗しました", Toast.LENGTH_SHORT).show();
            return;
        }

        // Bluetooth or LAN
        if ("Bluetooth".equals(connectionType)) {
            // Bluetooth: 画像をバイト列に変換して印刷
            new Thread(() -> {
                try {
                    byte[] imageData = Base64.decode(testImageBase64, Base64.DEFAULT);

                    // PrinterServiceの統合メソッドを使用してESC/POSに変換
                    byte[] byteData = printerService.convertPngToEscPosRaster(imageData, false, true);

                    // The lock and the one-element success array let the anonymous callback hand
                    // its result back to this thread; a plain local boolean could not be assigned
                    // from inside it.
                    final Object lock = new Object();
                    final boolean[] success = { false };

                    BluetoothPrinterService.print(bluetoothAddress, byteData,
                            new BluetoothPrinterService.BluetoothPrintCallback() {
                                @Override
                                public void onSuccess(String msg) {
                                    synchronized (lock) {
                                        success[0] = true;
                                        lock.notify();
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    synchronized (lock) {
                                        lock.notify();
                                    }
                                }
                            });

                    synchronized (lock) {
                        // Waits at most 15 000 ms; if neither callback notifies in that time,
                        // success stays false and the user sees the Bluetooth error toast.
                        lock.wait(15000);
                    }

                    final boolean finalSuccess = success[0];
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(requireContext(), finalSuccess ? "テスト印刷成功" : "Bluetoothエラー", Toast.LENGTH_SHORT)
                                    .show();
                        });
                    }
                } catch (Exception e) {
                    // A decode or conversion failure, or an interrupted wait, ends here with the
                    // exception message in a toast.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(
                                () -> Toast.makeText(requireContext(), "エラー: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                    }
                }
            }).start();
        } else {
            // LAN: ラスター印刷を使用（PrinterService共通メソッド）
            printerService.printImageRaster(ip, port, testImageBase64, true, (success, msg) -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(requireContext(), success ? "テスト印刷成功" : "エラー: " + msg, Toast.LENGTH_SHORT)
                                .show();
                    });
                }
            });
        }
    }

    /**
     * Draws each line of text in black on a white bitmap 576 px wide and returns it as Base64 PNG,
     * or an empty string on any exception, which testPrint checks for. Height is lines × 30 + 2 ×
     * 20; for the five-line receipt test that is 190 px.
     */
    private String createTestImageBase64(String text) {
        // レシート用設定
        int width = 576;
        float textSize = 20;
        int padding = 20;
        int lineHeight = 30;

        try {
            String[] lines = text.split("\n");
            int height = lines.length * lineHeight + padding * 2;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);

            // drawText takes a baseline y, so the first line sits one line height below the top
            // padding, at y = 50, then 80, 110 and so on.
            int y = padding + lineHeight;
            for (String line : lines) {
                canvas.drawText(line, padding, y, paint);
                y += lineHeight;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            // The PNG bytes are already in byteArray, so the bitmap can be freed before encoding.
            bitmap.recycle();
            // Base64.DEFAULT wraps the output with line breaks; the Bluetooth path decodes with
            // the same flag.
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "Error creating test image", e);
            return "";
        }
    }

}
