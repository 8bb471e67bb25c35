/*
 * Gives a settings screen for four printer slots (bill, kitchen, label and kiosk) plus three
 * shared print switches, and keeps them in the "printer_settings" preferences file. onCreate
 * builds the views, fills them from preferences and then wires listeners; in that order, the saved
 * values are already shown before any change listener exists. Bluetooth picking first passes
 * through ensureBluetoothEnabled, which may park the pick in pendingBluetoothCallback until
 * onActivityResult reports that the adapter was turned on. saveSettings checks each slot, then
 * commits all keys at once and sends a reload broadcast. Test prints read only the saved
 * preferences, and the screen also handles logout.
 */
package com.alrorix.tinhtien;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Activity holding the printer configuration UI; every slot follows the same pattern of enable
 * switch, LAN/Bluetooth radio group, IP field and Bluetooth device picker.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";
    /**
     * Preferences file name used by loadSettings, setupListeners, saveSettings and
     * testPrintByType, so all four read and write the same key set.
     */
    private static final String PREFS_NAME = "printer_settings";
    /**
     * Codes 1, 2, 4 and 5 are never passed to startActivityForResult; selectBluetoothDevice uses
     * them only to choose which slot's address and label a dialog pick updates.
     */
    private static final int REQUEST_SELECT_BILL_BLUETOOTH = 1;
    private static final int REQUEST_SELECT_KITCHEN_BLUETOOTH = 2;
    /**
     * The only code that goes through onActivityResult; it marks the system request to turn on the
     * Bluetooth adapter.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 3;
    private static final int REQUEST_SELECT_LABEL_BLUETOOTH = 4;
    private static final int REQUEST_SELECT_KIOSK_BLUETOOTH = 5;
    
    // Callback để thực hiện sau khi Bluetooth được bật
    private Runnable pendingBluetoothCallback;

    // Views
    private SwitchMaterial switchBillEnabled;
    /**
     * Enable switches for each slot; a missing label or kiosk view is tolerated, but saveSettings
     * dereferences the bill, kitchen and common switches directly.
     */
    private SwitchMaterial switchKitchenEnabled;
    private SwitchMaterial switchLabelEnabled;
    private SwitchMaterial switchKioskEnabled;
    private SwitchMaterial switchAutoCut;
    private SwitchMaterial switchPrintBeep;
    private SwitchMaterial switchAutoOpenCashDrawer;

    /**
     * The LAN/Bluetooth choice for each slot; any checked id other than the LAN button is stored
     * as "Bluetooth".
     */
    private RadioGroup radioBillConnectionType;
    private RadioGroup radioKitchenConnectionType;
    private RadioGroup radioLabelConnectionType;
    private RadioGroup radioKioskConnectionType;

    /**
     * IP fields, trimmed on save; the port is not editable and is always saved as 9100.
     */
    private TextInputEditText editBillIP;
    private TextInputEditText editKitchenIP;
    private TextInputEditText editLabelIP;
    private TextInputEditText editKioskIP;

    private MaterialButton btnTestBillPrint;
    private MaterialButton btnTestKitchenPrint;
    private MaterialButton btnTestLabelPrint;
    private MaterialButton btnTestKioskPrint;
    private MaterialButton btnSaveSettings;
    private MaterialButton btnLogout;

    private MaterialButton btnSelectBillBluetooth;
    private MaterialButton btnSelectKitchenBluetooth;
    private MaterialButton btnSelectLabelBluetooth;
    private MaterialButton btnSelectKioskBluetooth;
    
    // Selected Bluetooth device addresses
    private String selectedBillBluetoothAddress = "";
    /**
     * The selected address fields hold the device chosen in this session or loaded from
     * preferences, with an empty string meaning none; they reach preferences only when
     * saveSettings passes every check.
     */
    private String selectedKitchenBluetoothAddress = "";
    private String selectedLabelBluetoothAddress = "";
    private String selectedKioskBluetoothAddress = "";
    
    // Bluetooth device name displays
    private TextView textBillBluetoothDevice;
    /**
     * Show the device name and address, or a placeholder, through updateBluetoothDeviceDisplay.
     */
    private TextView textKitchenBluetoothDevice;
    private TextView textLabelBluetoothDevice;
    private TextView textKioskBluetoothDevice;
    private TextView textStatusMessage;

    /**
     * Created at the end of onCreate and used only by testPrintByType; tsplLabelService handles
     * label test prints over LAN, printerService handles all other test prints.
     */
    private PrinterService printerService;
    private TSPLLabelService tsplLabelService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Any failure while building the screen is caught here, so the user sees a toast and the
        // activity closes rather than crashing.
        try {
            // Set theme trước setContentView
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            
            // Must run before initViews, since findViewById returns null until the layout is
            // inflated.
            setContentView(R.layout.activity_settings);

            // Setup Toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // The toolbar's back arrow closes the screen, matching what onOptionsItemSelected
                // does for the home item.
                toolbar.setNavigationOnClickListener(v -> finish());
                toolbar.setVisibility(View.VISIBLE);
            }

            // Order matters: loadSettings needs the views from initViews, and setupListeners comes
            // after loadSettings so that its check() calls fire no listener, which is why
            // setupListeners sets the first layout visibility itself.
            initViews();
            loadSettings();
            setupListeners();

            // Initialize printer services
            printerService = new PrinterService(this, message -> {
                // Progress messages from the service only go to the log; test results reach the UI
                // through each print callback.
                Log.d(TAG, "PrinterService: " + message);
            });
            tsplLabelService = new TSPLLabelService(this, message -> {
                Log.d(TAG, "TSPL: " + message);
            });
            
        } catch (IllegalStateException e) {
            // An IllegalStateException is treated as a clash between the theme's action bar and
            // the toolbar, so the whole setup is retried once with a framework NoActionBar theme.
            Log.e(TAG, "ActionBar conflict error", e);
            
            try {
                // Thử chuyển sang theme không có ActionBar
                setTheme(android.R.style.Theme_Material_Light_NoActionBar);
                // The retry repeats the full setup sequence in the same order; if it fails too,
                // the screen reports the error and closes.
                setContentView(R.layout.activity_settings);
                
                Toolbar toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setNavigationOnClickListener(v -> finish());
                }
                
                initViews();
                loadSettings();
                setupListeners();
                printerService = new PrinterService(this, message -> {
                    Log.d(TAG, "PrinterService: " + message);
                });
                tsplLabelService = new TSPLLabelService(this, message -> {
                    Log.d(TAG, "TSPL: " + message);
                });
            } catch (Exception e2) {
                Log.e(TAG, "Failed to fix ActionBar conflict", e2);
                Toast.makeText(this, "Lỗi khởi tạo: " + e2.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e) {
            // Any other setup error ends the activity at once with the exception message shown.
            Log.e(TAG, "Error in onCreate", e);
            Toast.makeText(this, "Lỗi khởi tạo: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    /**
     * Binds every view field by id; lookups that find nothing leave the field null rather than
     * throwing, so later code null-checks most fields before use.
     */
    private void initViews() {
        try {
            // Switches
            switchBillEnabled = findViewById(R.id.switchBillEnabled);
            switchKitchenEnabled = findViewById(R.id.switchKitchenEnabled);
            switchLabelEnabled = findViewById(R.id.switchLabelEnabled);
            switchKioskEnabled = findViewById(R.id.switchKioskEnabled);
            switchAutoCut = findViewById(R.id.switchAutoCut);
            switchPrintBeep = findViewById(R.id.switchPrintBeep);
            switchAutoOpenCashDrawer = findViewById(R.id.switchAutoOpenCashDrawer);

            // RadioGroups
            radioBillConnectionType = findViewById(R.id.radioBillConnectionType);
            radioKitchenConnectionType = findViewById(R.id.radioKitchenConnectionType);
            radioLabelConnectionType = findViewById(R.id.radioLabelConnectionType);
            radioKioskConnectionType = findViewById(R.id.radioKioskConnectionType);

            // EditTexts
            editBillIP = findViewById(R.id.editBillIP);
            editKitchenIP = findViewById(R.id.editKitchenIP);
            editLabelIP = findViewById(R.id.editLabelIP);
            editKioskIP = findViewById(R.id.editKioskIP);

        // Buttons
        btnTestBillPrint = findViewById(R.id.btnTestBillPrint);
        btnTestKitchenPrint = findViewById(R.id.btnTestKitchenPrint);
        btnTestLabelPrint = findViewById(R.id.btnTestLabelPrint);
        btnTestKioskPrint = findViewById(R.id.btnTestKioskPrint);
        btnLogout = findViewById(R.id.btnLogout);
        btnSelectBillBluetooth = findViewById(R.id.btnSelectBillBluetooth);
        btnSelectKitchenBluetooth = findViewById(R.id.btnSelectKitchenBluetooth);
        btnSelectLabelBluetooth = findViewById(R.id.btnSelectLabelBluetooth);
        btnSelectKioskBluetooth = findViewById(R.id.btnSelectKioskBluetooth);
        
        // Bluetooth device displays
        textBillBluetoothDevice = findViewById(R.id.textBillBluetoothDevice);
        textKitchenBluetoothDevice = findViewById(R.id.textKitchenBluetoothDevice);
        textLabelBluetoothDevice = findViewById(R.id.textLabelBluetoothDevice);
        textKioskBluetoothDevice = findViewById(R.id.textKioskBluetoothDevice);
        
            btnSaveSettings = findViewById(R.id.btnSaveSettings);
            textStatusMessage = findViewById(R.id.textStatusMessage);
            
            // Kiểm tra views có null không
            if (switchBillEnabled == null || switchKitchenEnabled == null || 
                radioBillConnectionType == null || radioKitchenConnectionType == null ||
                editBillIP == null || btnSaveSettings == null) {
                // Only a few core bill, kitchen and save views are checked; the screen still opens
                // with a warning toast even when they are missing.
                Log.e(TAG, "Some views are null!");
                Toast.makeText(this, "Lỗi: Không tìm thấy một số thành phần giao diện", Toast.LENGTH_LONG).show();
            }
        
        // Label printer views (có thể null nếu không có trong layout)
        if (switchLabelEnabled == null || radioLabelConnectionType == null || editLabelIP == null) {
            // A missing label view only logs a warning; saveSettings then skips the whole label
            // block, so label preferences keep their old values.
            Log.w(TAG, "Label printer views not found - label printing will be disabled");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in initViews", e);
            Toast.makeText(this, "Lỗi khởi tạo giao diện: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wires radio groups, picker buttons, save, test and logout, skipping each control whose view
     * was not found.
     */
    private void setupListeners() {
        try {
        // Bill printer connection type change
            if (radioBillConnectionType != null) {
                // Switching the radio shows the LAN IP layout and hides the Bluetooth layout, or
                // the reverse; the layouts are looked up on each change and may be absent.
                radioBillConnectionType.setOnCheckedChangeListener((group, checkedId) -> {
                    try {
                        View layoutLAN = findViewById(R.id.layoutBillLAN);
                        View layoutBT = findViewById(R.id.layoutBillBluetooth);
                        if (checkedId == R.id.radioBillLAN) {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                            if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                        } else {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                            if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in radioBillConnectionType listener", e);
                    }
                });

                // Initialize visibility based on current selection
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // Initial visibility comes from the saved type, defaulting to "LAN", because the
                // radio was checked in loadSettings before this listener existed and so never
                // fired.
                String billConnectionType = prefs.getString("billConnectionType", "LAN");
                View layoutLAN = findViewById(R.id.layoutBillLAN);
                View layoutBT = findViewById(R.id.layoutBillBluetooth);
                if ("LAN".equals(billConnectionType)) {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                    if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                } else {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                    if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                }
            }

        // Kitchen printer connection type change
            if (radioKitchenConnectionType != null) {
                // Same show/hide logic as the bill slot, using the kitchen layouts and the
                // kitchenConnectionType key.
                radioKitchenConnectionType.setOnCheckedChangeListener((group, checkedId) -> {
                    try {
                        View layoutLAN = findViewById(R.id.layoutKitchenLAN);
                        View layoutBT = findViewById(R.id.layoutKitchenBluetooth);
                        if (checkedId == R.id.radioKitchenLAN) {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                            if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                        } else {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                            if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in radioKitchenConnectionType listener", e);
                    }
                });

                // Initialize visibility based on current selection
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String kitchenConnectionType = prefs.getString("kitchenConnectionType", "LAN");
                View layoutLAN = findViewById(R.id.layoutKitchenLAN);
                View layoutBT = findViewById(R.id.layoutKitchenBluetooth);
                if ("LAN".equals(kitchenConnectionType)) {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                    if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                } else {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                    if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                }
            }

            // Bluetooth device selection buttons
            if (btnSelectBillBluetooth != null) {
                btnSelectBillBluetooth.setOnClickListener(v -> {
                    // The picker dialog opens at once if the adapter is on; otherwise it is
                    // deferred until the user turns Bluetooth on.
                    ensureBluetoothEnabled(() -> selectBluetoothDevice(REQUEST_SELECT_BILL_BLUETOOTH));
                });
            }
            if (btnSelectKitchenBluetooth != null) {
                btnSelectKitchenBluetooth.setOnClickListener(v -> {
                    ensureBluetoothEnabled(() -> selectBluetoothDevice(REQUEST_SELECT_KITCHEN_BLUETOOTH));
                });
            }
            if (btnSelectLabelBluetooth != null) {
                btnSelectLabelBluetooth.setOnClickListener(v -> {
                    ensureBluetoothEnabled(() -> selectBluetoothDevice(REQUEST_SELECT_LABEL_BLUETOOTH));
                });
            }
            if (btnSelectKioskBluetooth != null) {
                btnSelectKioskBluetooth.setOnClickListener(v -> {
                    ensureBluetoothEnabled(() -> selectBluetoothDevice(REQUEST_SELECT_KIOSK_BLUETOOTH));
                });
            }

        // Label printer connection type change
            if (radioLabelConnectionType != null) {
                // Label slot radio listener and initial visibility, same pattern as bill, keyed by
                // labelConnectionType.
                radioLabelConnectionType.setOnCheckedChangeListener((group, checkedId) -> {
                    try {
                        View layoutLAN = findViewById(R.id.layoutLabelLAN);
                        View layoutBT = findViewById(R.id.layoutLabelBluetooth);
                        if (checkedId == R.id.radioLabelLAN) {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                            if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                        } else {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                            if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in radioLabelConnectionType listener", e);
                    }
                });

                // Initialize visibility based on current selection
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String labelConnectionType = prefs.getString("labelConnectionType", "LAN");
                View layoutLAN = findViewById(R.id.layoutLabelLAN);
                View layoutBT = findViewById(R.id.layoutLabelBluetooth);
                if ("LAN".equals(labelConnectionType)) {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                    if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                } else {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                    if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                }
            }

            // Kiosk printer connection type change
            if (radioKioskConnectionType != null) {
                // Kiosk slot radio listener and initial visibility, same pattern again, keyed by
                // kioskConnectionType.
                radioKioskConnectionType.setOnCheckedChangeListener((group, checkedId) -> {
                    try {
                        View layoutLAN = findViewById(R.id.layoutKioskLAN);
                        View layoutBT = findViewById(R.id.layoutKioskBluetooth);
                        if (checkedId == R.id.radioKioskLAN) {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                            if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                        } else {
                            if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                            if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in radioKioskConnectionType listener", e);
                    }
                });

                // Initialize visibility based on current selection
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String kioskConnectionType = prefs.getString("kioskConnectionType", "LAN");
                View layoutLAN = findViewById(R.id.layoutKioskLAN);
                View layoutBT = findViewById(R.id.layoutKioskBluetooth);
                if ("LAN".equals(kioskConnectionType)) {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.VISIBLE);
                    if (layoutBT != null) layoutBT.setVisibility(View.GONE);
                } else {
                    if (layoutLAN != null) layoutLAN.setVisibility(View.GONE);
                    if (layoutBT != null) layoutBT.setVisibility(View.VISIBLE);
                }
            }

        // Save button
            if (btnSaveSettings != null) {
        // Saving writes preferences and broadcasts a reload; test buttons below read only what was
        // last saved.
        btnSaveSettings.setOnClickListener(v -> saveSettings());
            }

        // Test print buttons
            if (btnTestBillPrint != null) {
        // The type string chooses the preference key prefix inside testPrintByType; an unknown
        // value shows an error toast.
        btnTestBillPrint.setOnClickListener(v -> testPrintByType("bill"));
            }
            if (btnTestKitchenPrint != null) {
        btnTestKitchenPrint.setOnClickListener(v -> testPrintByType("kitchen"));
            }
            if (btnTestLabelPrint != null) {
        btnTestLabelPrint.setOnClickListener(v -> testPrintByType("label"));
            }
            if (btnTestKioskPrint != null) {
        btnTestKioskPrint.setOnClickListener(v -> testPrintByType("kiosk"));
            }

        // Logout button
            if (btnLogout != null) {
        // Logout goes through a confirmation dialog before anything is cleared.
        btnLogout.setOnClickListener(v -> confirmLogout());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in setupListeners", e);
            Toast.makeText(this, "Lỗi thiết lập listeners: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies stored values into the views; fields with no stored value use defaults: slots
     * enabled, LAN type, empty IP, no Bluetooth device, auto-cut and beep on, cash drawer off.
     */
    private void loadSettings() {
        try {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            if (switchBillEnabled != null) {
        // Missing key means enabled, so a fresh install shows every slot switched on.
        switchBillEnabled.setChecked(prefs.getBoolean("billEnabled", true));
            }
            if (radioBillConnectionType != null) {
        // Any stored value other than "LAN" checks the Bluetooth button, so a missing key shows
        // LAN.
        String billConnectionType = prefs.getString("billConnectionType", "LAN");
        if ("LAN".equals(billConnectionType)) {
            radioBillConnectionType.check(R.id.radioBillLAN);
        } else {
            radioBillConnectionType.check(R.id.radioBillBluetooth);
                }
            }
            if (editBillIP != null) {
        // Empty when the slot was last saved as Bluetooth, since saveSettings removes the IP key
        // in that case.
        editBillIP.setText(prefs.getString("billIP", ""));
            }
            // Load Bluetooth address
        selectedBillBluetoothAddress = prefs.getString("billBluetoothAddress", "");
            // The address field is filled even when the label view is missing, so a saved device
            // can still be validated and written back.
            if (textBillBluetoothDevice != null) {
        updateBluetoothDeviceDisplay(textBillBluetoothDevice, selectedBillBluetoothAddress);
            }

            if (switchKitchenEnabled != null) {
        switchKitchenEnabled.setChecked(prefs.getBoolean("kitchenEnabled", true));
            }
            if (radioKitchenConnectionType != null) {
        String kitchenConnectionType = prefs.getString("kitchenConnectionType", "LAN");
        if ("LAN".equals(kitchenConnectionType)) {
            radioKitchenConnectionType.check(R.id.radioKitchenLAN);
        } else {
            radioKitchenConnectionType.check(R.id.radioKitchenBluetooth);
                }
            }
            if (editKitchenIP != null) {
        editKitchenIP.setText(prefs.getString("kitchenIP", ""));
            }
            // Load Bluetooth address
        selectedKitchenBluetoothAddress = prefs.getString("kitchenBluetoothAddress", "");
            if (textKitchenBluetoothDevice != null) {
        updateBluetoothDeviceDisplay(textKitchenBluetoothDevice, selectedKitchenBluetoothAddress);
            }

            if (switchLabelEnabled != null) {
        switchLabelEnabled.setChecked(prefs.getBoolean("labelEnabled", true)); // Default: bật in tem
            }
            if (radioLabelConnectionType != null) {
        String labelConnectionType = prefs.getString("labelConnectionType", "LAN");
        if ("LAN".equals(labelConnectionType)) {
                    radioLabelConnectionType.check(R.id.radioLabelLAN);
        } else {
                    radioLabelConnectionType.check(R.id.radioLabelBluetooth);
                }
            }
            if (editLabelIP != null) {
        editLabelIP.setText(prefs.getString("labelIP", ""));
            }
            // Load Bluetooth address
        selectedLabelBluetoothAddress = prefs.getString("labelBluetoothAddress", "");
            if (textLabelBluetoothDevice != null) {
        updateBluetoothDeviceDisplay(textLabelBluetoothDevice, selectedLabelBluetoothAddress);
            }

            if (switchKioskEnabled != null) {
        switchKioskEnabled.setChecked(prefs.getBoolean("kioskEnabled", true)); // Default: bật in Kiosk
            }
            if (radioKioskConnectionType != null) {
        String kioskConnectionType = prefs.getString("kioskConnectionType", "LAN");
        if ("LAN".equals(kioskConnectionType)) {
                    radioKioskConnectionType.check(R.id.radioKioskLAN);
        } else {
                    radioKioskConnectionType.check(R.id.radioKioskBluetooth);
                }
            }
            if (editKioskIP != null) {
        editKioskIP.setText(prefs.getString("kioskIP", ""));
            }
            // Load Bluetooth address
        selectedKioskBluetoothAddress = prefs.getString("kioskBluetoothAddress", "");
            if (textKioskBluetoothDevice != null) {
        updateBluetoothDeviceDisplay(textKioskBluetoothDevice, selectedKioskBluetoothAddress);
            }

            if (switchAutoCut != null) {
        switchAutoCut.setChecked(prefs.getBoolean("autoCut", true));
            }
            if (switchPrintBeep != null) {
        switchPrintBeep.setChecked(prefs.getBoolean("printBeep", true));
            }
            if (switchAutoOpenCashDrawer != null) {
        // The cash drawer switch is the only common option that is off by default.
        switchAutoOpenCashDrawer.setChecked(prefs.getBoolean("autoOpenCashDrawer", false));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in loadSettings", e);
            Toast.makeText(this, "Lỗi tải cài đặt: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Renders a stored address as "name\naddress" when the adapter knows the device name,
     * otherwise the bare address; an empty address shows the not-selected placeholder.
     */
    private void updateBluetoothDeviceDisplay(TextView textView, String address) {
        if (TextUtils.isEmpty(address)) {
            textView.setText("Chưa chọn máy in");
            return;
        }
        
        // Without an adapter the name cannot be looked up, so only the address is shown.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            try {
                // getRemoteDevice works from the address alone and does not need the device to be
                // in range; a malformed address makes it throw.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                String deviceName = device.getName();
                if (deviceName != null) {
                    textView.setText(deviceName + "\n" + address);
                } else {
                    textView.setText(address);
                }
            } catch (Exception e) {
                // Any failure in the lookup, such as a bad address or missing Bluetooth
                // permission, falls back to showing the raw address.
                textView.setText(address);
            }
        } else {
            textView.setText(address);
        }
    }
    
    /**
     * Runs onEnabled once the adapter is on: at once if it already is, otherwise after the user
     * agrees and the system request returns RESULT_OK; nothing runs if the device has no Bluetooth
     * or the user cancels.
     */
    private void ensureBluetoothEnabled(Runnable onEnabled) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // No adapter means the device has no Bluetooth, so the action is dropped with a toast.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Thiết bị không hỗ trợ Bluetooth", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // A confirmation dialog is shown before the system enable request; choosing cancel drops
        // onEnabled.
        if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth chưa bật, hiển thị dialog yêu cầu người dùng bật
            new AlertDialog.Builder(this)
                .setTitle("Yêu cầu bật Bluetooth")
                .setMessage("Cần bật Bluetooth để sử dụng tính năng này. Bạn có muốn bật Bluetooth ngay bây giờ?")
                .setPositiveButton("Bật", (dialog, which) -> {
                    // Yêu cầu người dùng bật Bluetooth
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The result comes later in onActivityResult, so storing the callback after
                    // this call is still in time; a second request before the result replaces the
                    // stored callback.
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
                    // Lưu callback để thực hiện sau khi Bluetooth được bật
                    pendingBluetoothCallback = onEnabled;
                })
                .setNegativeButton("Hủy", null)
                .show();
        } else {
            // Bluetooth đã bật, thực hiện ngay
            onEnabled.run();
        }
    }
    
    /**
     * Handles only the Bluetooth enable request; the device picker codes never arrive here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // RESULT_OK means the user turned the adapter on, so the deferred picker can now open.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK) {
                // Bluetooth đã được bật
                Toast.makeText(this, "✅ Bluetooth đã được bật", Toast.LENGTH_SHORT).show();
                
                // Nếu có callback pending, thực hiện nó
                if (pendingBluetoothCallback != null) {
                    // The callback is cleared after it runs so a later enable result cannot reopen
                    // the same picker.
                    pendingBluetoothCallback.run();
                    pendingBluetoothCallback = null;
                }
            } else {
                // Người dùng từ chối bật Bluetooth
                Toast.makeText(this, "❌ Bluetooth chưa được bật", Toast.LENGTH_SHORT).show();
                // On refusal the deferred action is dropped, so the user has to press the select
                // button again.
                pendingBluetoothCallback = null;
            }
        }
    }
    
    /**
     * Lists the already paired devices in a dialog and stores the chosen address in the slot named
     * by requestCode; it does not scan for new devices.
     */
    private void selectBluetoothDevice(int requestCode) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Checked again because the deferred callback can run after the adapter state has changed.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "Bluetooth chưa được bật", Toast.LENGTH_SHORT).show();
            return;
        }
        
        try {
            // Lấy danh sách các thiết bị đã ghép đôi
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            
            // With no paired devices, nothing can be picked, so the user is told to pair first.
            if (pairedDevices == null || pairedDevices.isEmpty()) {
                Toast.makeText(this, "Không có thiết bị Bluetooth đã ghép đôi", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Tạo danh sách tên thiết bị
            String[] deviceNames = new String[pairedDevices.size()];
            // The two arrays are filled in the same iteration order, so dialog position which maps
            // to the matching address.
            String[] deviceAddresses = new String[pairedDevices.size()];
            int index = 0;
            
            // Devices with a null name get a fixed label, so every dialog row still shows the
            // address on its second line.
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                if (deviceName == null) {
                    deviceName = "Unknown Device";
                }
                deviceNames[index] = deviceName + "\n" + device.getAddress();
                deviceAddresses[index] = device.getAddress();
                index++;
            }
            
            // Hiển thị dialog để chọn thiết bị
            new AlertDialog.Builder(this)
                .setTitle("Chọn máy in Bluetooth")
                .setItems(deviceNames, (dialog, which) -> {
                    // The pick updates only this activity's field and label; it is persisted when
                    // the user saves.
                    String selectedAddress = deviceAddresses[which];
                    
                    // Codes 1, 2, 4 and 5 map to bill, kitchen, label and kiosk; any other code
                    // would ignore the pick.
                    if (requestCode == REQUEST_SELECT_BILL_BLUETOOTH) {
                        selectedBillBluetoothAddress = selectedAddress;
                        updateBluetoothDeviceDisplay(textBillBluetoothDevice, selectedAddress);
                    } else if (requestCode == REQUEST_SELECT_KITCHEN_BLUETOOTH) {
                        selectedKitchenBluetoothAddress = selectedAddress;
                        updateBluetoothDeviceDisplay(textKitchenBluetoothDevice, selectedAddress);
                    } else if (requestCode == REQUEST_SELECT_LABEL_BLUETOOTH) {
                        selectedLabelBluetoothAddress = selectedAddress;
                        updateBluetoothDeviceDisplay(textLabelBluetoothDevice, selectedAddress);
                    } else if (requestCode == REQUEST_SELECT_KIOSK_BLUETOOTH) {
                        selectedKioskBluetoothAddress = selectedAddress;
                        updateBluetoothDeviceDisplay(textKioskBluetoothDevice, selectedAddress);
                    }
                })
                .show();
                
        } catch (SecurityException e) {
            // Reading bonded devices without Bluetooth permission throws SecurityException, shown
            // here as a toast.
            Toast.makeText(this, "Không có quyền truy cập Bluetooth", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Bluetooth permission error", e);
        }
    }

    /**
     * Checks each slot in order and returns on the first error before apply, so a failed check
     * writes nothing; all keys are committed together only when every check passes.
     */
    private void saveSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Validate Bill settings
        String billIP = editBillIP.getText().toString().trim();
        // A LAN slot needs a non-empty IP, and a Bluetooth slot needs a picked address; only the
        // check for the currently checked type applies.
        if (radioBillConnectionType.getCheckedRadioButtonId() == R.id.radioBillLAN &&
            TextUtils.isEmpty(billIP)) {
            Toast.makeText(this, "Vui lòng nhập địa chỉ IP cho Bill", Toast.LENGTH_SHORT).show();
            return;
        }
        if (radioBillConnectionType.getCheckedRadioButtonId() == R.id.radioBillBluetooth &&
            TextUtils.isEmpty(selectedBillBluetoothAddress)) {
            Toast.makeText(this, "Vui lòng chọn máy in Bluetooth cho Bill", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stored as the literal strings "LAN" or "Bluetooth", the same values loadSettings and
        // testPrintByType compare against.
        String billConnectionType = radioBillConnectionType.getCheckedRadioButtonId() == R.id.radioBillLAN ? "LAN" : "Bluetooth";

        // Save Bill settings
        editor.putBoolean("billEnabled", switchBillEnabled.isChecked());
        editor.putString("billConnectionType", billConnectionType);
        // The port is always written as 9100; testPrintByType reads it back with 9100 as its
        // default too.
        editor.putInt("billPort", 9100);

        // Save IP or Bluetooth address based on connection type
        if ("LAN".equals(billConnectionType)) {
            // Only the active transport's key is kept, so readers of these preferences find an
            // empty value for the unused one.
            editor.putString("billIP", billIP);
            // Removing the Bluetooth key means reloading the screen later shows no device for this
            // slot.
            editor.remove("billBluetoothAddress"); // Clear Bluetooth when using LAN
            Log.d(TAG, "Saved Bill LAN config: IP=" + billIP + ", removed BluetoothAddress");
        } else {
            editor.putString("billBluetoothAddress", selectedBillBluetoothAddress);
            editor.remove("billIP"); // Clear IP when using Bluetooth
            Log.d(TAG, "Saved Bill Bluetooth config: BT=" + selectedBillBluetoothAddress + ", removed IP");
        }

        // Validate Kitchen settings
        String kitchenIP = editKitchenIP.getText().toString().trim();
        if (radioKitchenConnectionType.getCheckedRadioButtonId() == R.id.radioKitchenLAN &&
            TextUtils.isEmpty(kitchenIP)) {
            Toast.makeText(this, "Vui lòng nhập địa chỉ IP cho Kitchen", Toast.LENGTH_SHORT).show();
            return;
        }
        if (radioKitchenConnectionType.getCheckedRadioButtonId() == R.id.radioKitchenBluetooth &&
            TextUtils.isEmpty(selectedKitchenBluetoothAddress)) {
            Toast.makeText(this, "Vui lòng chọn máy in Bluetooth cho Kitchen", Toast.LENGTH_SHORT).show();
            return;
        }

        String kitchenConnectionType = radioKitchenConnectionType.getCheckedRadioButtonId() == R.id.radioKitchenLAN ? "LAN" : "Bluetooth";

        // Save Kitchen settings
        editor.putBoolean("kitchenEnabled", switchKitchenEnabled.isChecked());
        editor.putString("kitchenConnectionType", kitchenConnectionType);
        editor.putInt("kitchenPort", 9100);

        // Save IP or Bluetooth address based on connection type
        if ("LAN".equals(kitchenConnectionType)) {
            editor.putString("kitchenIP", kitchenIP);
            editor.remove("kitchenBluetoothAddress"); // Clear Bluetooth when using LAN
            Log.d(TAG, "Saved Kitchen LAN config: IP=" + kitchenIP + ", removed BluetoothAddress");
        } else {
            editor.putString("kitchenBluetoothAddress", selectedKitchenBluetoothAddress);
            editor.remove("kitchenIP"); // Clear IP when using Bluetooth
            Log.d(TAG, "Saved Kitchen Bluetooth config: BT=" + selectedKitchenBluetoothAddress + ", removed IP");
        }

        // Save Label Printer settings (nếu có)
        if (switchLabelEnabled != null && radioLabelConnectionType != null && editLabelIP != null) {
            // The label slot is validated and saved only when all three of its views exist;
            // otherwise its stored keys stay untouched.
            String labelIP = editLabelIP.getText().toString().trim();
            if (radioLabelConnectionType.getCheckedRadioButtonId() == R.id.radioLabelLAN &&
                TextUtils.isEmpty(labelIP)) {
                Toast.makeText(this, "Vui lòng nhập địa chỉ IP cho Label", Toast.LENGTH_SHORT).show();
                return;
            }
            if (radioLabelConnectionType.getCheckedRadioButtonId() == R.id.radioLabelBluetooth &&
                TextUtils.isEmpty(selectedLabelBluetoothAddress)) {
                Toast.makeText(this, "Vui lòng chọn máy in Bluetooth cho Label", Toast.LENGTH_SHORT).show();
                return;
            }

            // Label and kiosk blocks follow the same save-and-clear rule as bill and kitchen.
            String labelConnectionType = radioLabelConnectionType.getCheckedRadioButtonId() == R.id.radioLabelLAN ? "LAN" : "Bluetooth";
            editor.putBoolean("labelEnabled", switchLabelEnabled.isChecked());
            editor.putString("labelConnectionType", labelConnectionType);
            editor.putInt("labelPort", 9100);
            
            // Save IP or Bluetooth address based on connection type
            if ("LAN".equals(labelConnectionType)) {
                editor.putString("labelIP", labelIP);
                editor.remove("labelBluetoothAddress"); // Clear Bluetooth when using LAN
                Log.d(TAG, "Saved Label LAN config: IP=" + labelIP + ", removed BluetoothAddress");
            } else {
                editor.putString("labelBluetoothAddress", selectedLabelBluetoothAddress);
                editor.remove("labelIP"); // Clear IP when using Bluetooth
                Log.d(TAG, "Saved Label Bluetooth config: BT=" + selectedLabelBluetoothAddress + ", removed IP");
            }
        }

        // Save Kiosk Printer settings (nếu có)
        if (switchKioskEnabled != null && radioKioskConnectionType != null && editKioskIP != null) {
            String kioskIP = editKioskIP.getText().toString().trim();
            if (radioKioskConnectionType.getCheckedRadioButtonId() == R.id.radioKioskLAN &&
                TextUtils.isEmpty(kioskIP)) {
                Toast.makeText(this, "Vui lòng nhập địa chỉ IP cho Kiosk", Toast.LENGTH_SHORT).show();
                return;
            }
            if (radioKioskConnectionType.getCheckedRadioButtonId() == R.id.radioKioskBluetooth &&
                TextUtils.isEmpty(selectedKioskBluetoothAddress)) {
                Toast.makeText(this, "Vui lòng chọn máy in Bluetooth cho Kiosk", Toast.LENGTH_SHORT).show();
                return;
            }

            String kioskConnectionType = radioKioskConnectionType.getCheckedRadioButtonId() == R.id.radioKioskLAN ? "LAN" : "Bluetooth";
            editor.putBoolean("kioskEnabled", switchKioskEnabled.isChecked());
            editor.putString("kioskConnectionType", kioskConnectionType);
            editor.putInt("kioskPort", 9100);
            
            // Save IP or Bluetooth address based on connection type
            if ("LAN".equals(kioskConnectionType)) {
                editor.putString("kioskIP", kioskIP);
                editor.remove("kioskBluetoothAddress"); // Clear Bluetooth when using LAN
                Log.d(TAG, "Saved Kiosk LAN config: IP=" + kioskIP + ", removed BluetoothAddress");
            } else {
                editor.putString("kioskBluetoothAddress", selectedKioskBluetoothAddress);
                editor.remove("kioskIP"); // Clear IP when using Bluetooth
                Log.d(TAG, "Saved Kiosk Bluetooth config: BT=" + selectedKioskBluetoothAddress + ", removed IP");
            }
        }

        // Save common settings
        editor.putBoolean("autoCut", switchAutoCut.isChecked());
        // Common options are written without null checks, so these switches must exist in the
        // layout.
        editor.putBoolean("printBeep", switchPrintBeep.isChecked());
        editor.putBoolean("autoOpenCashDrawer", switchAutoOpenCashDrawer.isChecked());

        // apply() writes asynchronously, but the in-memory preferences already show the new
        // values, so a test print right after saving reads them.
        editor.apply();

        // Notify MainActivity to reload config
        notifyMainActivityReloadConfig();

        // The status line and toast confirm success only after the broadcast has been sent.
        textStatusMessage.setText("✅ Đã lưu cài đặt");
        textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        Toast.makeText(this, "✅ Đã lưu cài đặt", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Notify MainActivity to reload printer configurations
     */
    private void notifyMainActivityReloadConfig() {
        // Sends an implicit broadcast with the reload action; any receiver registered for it can
        // reread the preferences. A send failure is only logged.
        try {
            // Send reload config broadcast
            Intent intent = new Intent("com.alrorix.tinhtien.RELOAD_CONFIG");
            sendBroadcast(intent);
            Log.d(TAG, "Sent reload config broadcast");
        } catch (Exception e) {
            Log.e(TAG, "Failed to notify MainActivity", e);
        }
    }

    /**
     * Test-prints one slot using saved preferences, not the unsaved values on screen, so changes
     * must be saved first; results arrive through callbacks and are shown on the UI thread.
     */
    private void testPrintByType(String printerType) {
        try {
            // Defaults mirror loadSettings: LAN type, empty IP, port 9100 and no Bluetooth
            // address.
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String printerName = "";
            String connectionType = "LAN";
            String ip = "";
            int port = 9100;
            String bluetoothAddress = "";
            
            // The type string picks the key prefix and a display name; for example "kitchen" reads
            // kitchenConnectionType, kitchenIP, kitchenPort and kitchenBluetoothAddress.
            switch (printerType) {
                case "bill":
                    printerName = "Bill";
                    connectionType = prefs.getString("billConnectionType", "LAN");
                    ip = prefs.getString("billIP", "");
                    port = prefs.getInt("billPort", 9100);
                    bluetoothAddress = prefs.getString("billBluetoothAddress", "");
                    break;
                case "kitchen":
                    printerName = "Bếp";
                    connectionType = prefs.getString("kitchenConnectionType", "LAN");
                    ip = prefs.getString("kitchenIP", "");
                    port = prefs.getInt("kitchenPort", 9100);
                    bluetoothAddress = prefs.getString("kitchenBluetoothAddress", "");
                    break;
                case "label":
                    printerName = "Tem";
                    connectionType = prefs.getString("labelConnectionType", "LAN");
                    ip = prefs.getString("labelIP", "");
                    port = prefs.getInt("labelPort", 9100);
                    bluetoothAddress = prefs.getString("labelBluetoothAddress", "");
                    break;
                case "kiosk":
                    printerName = "Kiosk";
                    connectionType = prefs.getString("kioskConnectionType", "LAN");
                    ip = prefs.getString("kioskIP", "");
                    port = prefs.getInt("kioskPort", 9100);
                    bluetoothAddress = prefs.getString("kioskBluetoothAddress", "");
                    break;
                // An unknown type stops before any printing or UI status change.
                default:
                    Toast.makeText(this, "Loại máy in không hợp lệ", Toast.LENGTH_SHORT).show();
                    return;
            }
            
            // Kiểm tra cấu hình
            if ("LAN".equals(connectionType) && TextUtils.isEmpty(ip)) {
                // A LAN slot with no saved IP is refused before any connection attempt.
                Toast.makeText(this, "❌ Chưa cấu hình IP cho máy in " + printerName, Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the exact value "Bluetooth" triggers this check, matching what saveSettings
            // writes.
            if ("Bluetooth".equals(connectionType) && TextUtils.isEmpty(bluetoothAddress)) {
                Toast.makeText(this, "❌ Chưa chọn thiết bị Bluetooth cho máy in " + printerName, Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Nếu là tem và dùng LAN -> Dùng TSPL service (TSC label protocol)
            if ("label".equals(printerType) && "LAN".equals(connectionType) && tsplLabelService != null) {
                // Update UI - Đang in
                if (textStatusMessage != null) {
                    textStatusMessage.setText("🖨️ Đang in thử tem (TSPL) " + printerName + "...");
                    textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                }
                
                // Dùng TSPL service cho tem LAN
                final String finalPrinterName = printerName;
                // Only the label slot over LAN uses the TSPL service; a label slot over Bluetooth
                // falls through to the image path below.
                tsplLabelService.printTestLabel(ip, port, (success, errorMsg) -> {
                    // Update UI từ callback
                    runOnUiThread(() -> {
                        if (success) {
                            if (textStatusMessage != null) {
                                textStatusMessage.setText("✅ In thử " + finalPrinterName + " thành công!");
                                textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                            }
                            Toast.makeText(SettingsActivity.this, 
                                "✅ In thử " + finalPrinterName + " thành công!", 
                                Toast.LENGTH_SHORT).show();
                        } else {
                            if (textStatusMessage != null) {
                                textStatusMessage.setText("❌ Lỗi: " + errorMsg);
                                textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                            }
                            Toast.makeText(SettingsActivity.this, 
                                "❌ Lỗi " + finalPrinterName + ": " + errorMsg, 
                                Toast.LENGTH_LONG).show();
                        }
                    });
                });
                // Returning here keeps the TSPL test from also sending the image test through
                // printerService.
                return; // Exit early cho tem TSPL
            }
            
            // Với các loại máy in khác -> Dùng PrinterService
            
            // Tạo dữ liệu test đơn giản
            StringBuilder testContent = new StringBuilder();
            // The test text becomes an image later, one drawn row per line; the LAN version gives
            // 16 lines after splitting.
            testContent.append("===========================\n");
            testContent.append("  ATPOS TEST PRINT\n");
            testContent.append("===========================\n\n");
            testContent.append("Máy in: ").append(printerName).append("\n");
            testContent.append("Loại kết nối: ").append(connectionType).append("\n");
            
            // LAN adds IP and Port lines, while Bluetooth adds one address line, so the Bluetooth
            // image is one row shorter.
            if ("LAN".equals(connectionType)) {
                testContent.append("IP: ").append(ip).append("\n");
                // The Port line is fixed text and does not show the saved port value.
                testContent.append("Port: 9100\n");
            } else {
                testContent.append("Bluetooth: ").append(bluetoothAddress).append("\n");
            }
            
            testContent.append("\n");
            testContent.append("Thời gian: ").append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date())).append("\n");
            testContent.append("\n");
            testContent.append("---------------------------\n");
            testContent.append("IN THỬ THÀNH CÔNG!\n");
            testContent.append("Máy in hoạt động tốt!\n");
            testContent.append("\n===========================\n\n");
            
            // Tạo ảnh từ văn bản
            String testImageBase64 = createTestImageBase64(testContent.toString());
            // An empty string is the failure signal from createTestImageBase64, so nothing is sent
            // to the printer.
            if (testImageBase64.isEmpty()) {
                Toast.makeText(this, "❌ Lỗi tạo ảnh test", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Tạo order với ảnh
            JSONObject testOrder = new JSONObject();
            // The order carries only the slot type and the image; JSONObject.put can throw
            // JSONException, which the outer catch reports.
            testOrder.put("type", printerType);
            testOrder.put("imageBase64", testImageBase64);
            
            // Update UI - Đang in
            if (textStatusMessage != null) {
                textStatusMessage.setText("🖨️ Đang in thử " + printerName + "...");
                textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
            }
            
            final String finalPrinterName = printerName; // Capture for callback
            // The callback may arrive off the main thread, so every view and toast update is
            // posted through runOnUiThread.
            printerService.print(testOrder, (success, message) -> {
                runOnUiThread(() -> {
                    if (success) {
                        if (textStatusMessage != null) {
                            textStatusMessage.setText("✅ In thử " + finalPrinterName + " thành công!");
                            textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                        }
                        Toast.makeText(SettingsActivity.this, "✅ In thử " + finalPrinterName + " thành công!", Toast.LENGTH_SHORT).show();
                    } else {
                        if (textStatusMessage != null) {
                            textStatusMessage.setText("❌ Lỗi " + finalPrinterName + ": " + message);
                            textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        }
                        Toast.makeText(SettingsActivity.this, "❌ Lỗi " + finalPrinterName + ": " + message, Toast.LENGTH_LONG).show();
                    }
                });
            });
            
        } catch (Exception e) {
            // Errors thrown while building or sending the test are logged and shown both in the
            // status line and as a toast.
            Log.e(TAG, "Test print error for " + printerType, e);
            if (textStatusMessage != null) {
                textStatusMessage.setText("❌ Lỗi: " + e.getMessage());
                textStatusMessage.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
            Toast.makeText(this, "❌ Lỗi: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation; only the positive button reaches performLogout.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
            .setTitle("Xác nhận đăng xuất")
            .setMessage("Bạn có chắc chắn muốn đăng xuất khỏi ứng dụng?")
            .setPositiveButton("Đăng xuất", (dialog, which) -> performLogout())
            .setNegativeButton("Hủy", null)
            .show();
    }

    /**
     * Clears the login preferences file, stops the foreground print service, then opens the login
     * screen on a fresh task.
     */
    private void performLogout() {
        SharedPreferences loginPrefs = getSharedPreferences("AtposPrefs", MODE_PRIVATE);
        // Clears every key in AtposPrefs; the printer_settings file is a separate file and keeps
        // its values across logout.
        loginPrefs.edit().clear().apply();

        try {
            // A failure to stop the service is logged and does not block logout.
            Intent stopServiceIntent = new Intent(this, PrinterForegroundService.class);
            stopService(stopServiceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping service", e);
        }

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing activities, so Back from the login screen
        // cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

        Toast.makeText(this, "Đã đăng xuất", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Draws the text as black 20px lines on a white 576px-wide bitmap, encodes it as PNG and
     * returns it as Base64; any failure returns an empty string.
     */
    private String createTestImageBase64(String text) {
        // Width is fixed at 576 pixels; lines longer than that are clipped by the canvas rather
        // than wrapped.
        int width = 576;
        int padding = 20;
        int lineHeight = 30;
        
        try {
            // Calculate required height
            String[] lines = text.split("\n");
            // split drops trailing empty strings, so the LAN test text gives 16 lines and a height
            // of 16 × 30 + 2 × 20 = 520 pixels; the Bluetooth version gives 15 lines and 490.
            int height = (lines.length * lineHeight) + (padding * 2);
            
            // Create bitmap
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            
            // Setup paint
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(20);
            paint.setAntiAlias(true);
            
            // Draw text lines
            int y = padding + lineHeight;
            // drawText uses y as the baseline, so the first line sits at 20 + 30 = 50 and the
            // sixteenth at 50 + 15 × 30 = 500, inside the 520-pixel height.
            for (String line : lines) {
                canvas.drawText(line, padding, y, paint);
                y += lineHeight;
            }
            
            // Convert to Base64
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            byte[] imageBytes = outputStream.toByteArray();
            // The bitmap is recycled once its bytes are copied out, freeing its pixel memory right
            // away.
            bitmap.recycle();
            
            // Base64.DEFAULT wraps the output with line breaks, which the receiving decoder has to
            // accept.
            return Base64.encodeToString(imageBytes, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "Error creating test image", e);
            // Callers treat the empty string as the failure signal, as testPrintByType does before
            // sending.
            return "";
        }
    }

    /**
     * Handles the action bar home item the same way as the toolbar back arrow: it closes the
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other menu items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
