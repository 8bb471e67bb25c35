/*
 * Gives typed, non-null fields for every widget in the printer setup dialog layout, so callers
 * touch each view without repeated lookups. The inflate overloads inflate the layout and pass its
 * root to bind, which finds each required child by id in a fixed order. If all are present, it
 * builds one immutable holder. Otherwise it throws with the resource name of the first missing id.
 * Fields fall into groups named for the receipt printer, the label printer and shared switches.
 * Each group has an enable switch, a connection-type radio group with its buttons, separate LAN
 * and Bluetooth sections, and save and test buttons.
 */
package com.alrorix.tinhtien.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.tinhtien.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Holds exactly one reference per looked-up view plus the root, all final. Once bind returns, the
 * fields never change and never point at a different view.
 */
public final class DialogPrinterSetupBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot. bind casts the inflated root to ScrollView,
     * so a layout whose top element is some other type fails there with ClassCastException.
     */
    @NonNull private final ScrollView rootView;

    @NonNull public final MaterialButton btnClose;

    @NonNull public final MaterialButton btnSaveLabel;

    @NonNull public final MaterialButton btnSaveReceipt;

    @NonNull public final MaterialButton btnSelectLabelBluetooth;

    @NonNull public final MaterialButton btnSelectReceiptBluetooth;

    @NonNull public final MaterialButton btnTestLabelPrint;

    @NonNull public final MaterialButton btnTestReceiptPrint;

    @NonNull public final TextInputEditText editLabelIP;

    @NonNull public final TextInputEditText editReceiptIP;

    @NonNull public final LinearLayout layoutLabelBluetooth;

    @NonNull public final LinearLayout layoutLabelContent;

    @NonNull public final LinearLayout layoutLabelLAN;

    @NonNull public final LinearLayout layoutReceiptBluetooth;

    @NonNull public final LinearLayout layoutReceiptContent;

    @NonNull public final LinearLayout layoutReceiptLAN;

    @NonNull public final RadioButton radioLabelBluetooth;

    /**
     * The group and its two buttons are bound separately. Callers can read the group's checked id
     * or query either button directly, and both reflect the same selection.
     */
    @NonNull public final RadioGroup radioLabelConnectionType;

    @NonNull public final RadioButton radioLabelLAN;

    @NonNull public final RadioButton radioReceipt58mm;

    @NonNull public final RadioButton radioReceipt80mm;

    @NonNull public final RadioButton radioReceiptBluetooth;

    @NonNull public final RadioGroup radioReceiptConnectionType;

    @NonNull public final RadioButton radioReceiptLAN;

    /**
     * The paper-size group is bound alongside its two buttons, radioReceipt58mm and
     * radioReceipt80mm. The same pattern is used for the receipt connection-type group.
     */
    @NonNull public final RadioGroup radioReceiptPaperSize;

    /**
     * The last five switches are bound like every other view. Nothing in this holder links them to
     * a particular printer group.
     */
    @NonNull public final SwitchMaterial switchAutoPrint;

    @NonNull public final SwitchMaterial switchLabelEnabled;

    @NonNull public final SwitchMaterial switchPrintBeep;

    @NonNull public final SwitchMaterial switchReceiptEnabled;

    @NonNull public final SwitchMaterial switchReversePrint;

    @NonNull public final SwitchMaterial switchSkipConfirm;

    @NonNull public final TextView textLabelBluetoothDevice;

    @NonNull public final TextView textReceiptBluetoothDevice;

    private DialogPrinterSetupBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnClose,
                                      @NonNull MaterialButton btnSaveLabel, @NonNull MaterialButton btnSaveReceipt,
                                      @NonNull MaterialButton btnSelectLabelBluetooth,
                                      @NonNull MaterialButton btnSelectReceiptBluetooth,
                                      @NonNull MaterialButton btnTestLabelPrint,
                                      @NonNull MaterialButton btnTestReceiptPrint,
                                      @NonNull TextInputEditText editLabelIP, @NonNull TextInputEditText editReceiptIP,
                                      @NonNull LinearLayout layoutLabelBluetooth,
                                      @NonNull LinearLayout layoutLabelContent,
                                      @NonNull LinearLayout layoutLabelLAN,
                                      @NonNull LinearLayout layoutReceiptBluetooth,
                                      @NonNull LinearLayout layoutReceiptContent,
                                      @NonNull LinearLayout layoutReceiptLAN,
                                      @NonNull RadioButton radioLabelBluetooth,
                                      @NonNull RadioGroup radioLabelConnectionType, @NonNull RadioButton radioLabelLAN,
                                      @NonNull RadioButton radioReceipt58mm, @NonNull RadioButton radioReceipt80mm,
                                      @NonNull RadioButton radioReceiptBluetooth,
                                      @NonNull RadioGroup radioReceiptConnectionType,
                                      @NonNull RadioButton radioReceiptLAN,
                                      @NonNull RadioGroup radioReceiptPaperSize,
                                      @NonNull SwitchMaterial switchAutoPrint,
                                      @NonNull SwitchMaterial switchLabelEnabled,
                                      @NonNull SwitchMaterial switchPrintBeep,
                                      @NonNull SwitchMaterial switchReceiptEnabled,
                                      @NonNull SwitchMaterial switchReversePrint,
                                      @NonNull SwitchMaterial switchSkipConfirm,
                                      @NonNull TextView textLabelBluetoothDevice,
                                      @NonNull TextView textReceiptBluetoothDevice) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnSaveLabel = btnSaveLabel;
    this.btnSaveReceipt = btnSaveReceipt;
    this.btnSelectLabelBluetooth = btnSelectLabelBluetooth;
    this.btnSelectReceiptBluetooth = btnSelectReceiptBluetooth;
    this.btnTestLabelPrint = btnTestLabelPrint;
    this.btnTestReceiptPrint = btnTestReceiptPrint;
    this.editLabelIP = editLabelIP;
    this.editReceiptIP = editReceiptIP;
    this.layoutLabelBluetooth = layoutLabelBluetooth;
    this.layoutLabelContent = layoutLabelContent;
    this.layoutLabelLAN = layoutLabelLAN;
    this.layoutReceiptBluetooth = layoutReceiptBluetooth;
    this.layoutReceiptContent = layoutReceiptContent;
    this.layoutReceiptLAN = layoutReceiptLAN;
    this.radioLabelBluetooth = radioLabelBluetooth;
    this.radioLabelConnectionType = radioLabelConnectionType;
    this.radioLabelLAN = radioLabelLAN;
    this.radioReceipt58mm = radioReceipt58mm;
    this.radioReceipt80mm = radioReceipt80mm;
    this.radioReceiptBluetooth = radioReceiptBluetooth;
    this.radioReceiptConnectionType = radioReceiptConnectionType;
    this.radioReceiptLAN = radioReceiptLAN;
    this.radioReceiptPaperSize = radioReceiptPaperSize;
    this.switchAutoPrint = switchAutoPrint;
    this.switchLabelEnabled = switchLabelEnabled;
    this.switchPrintBeep = switchPrintBeep;
    this.switchReceiptEnabled = switchReceiptEnabled;
    this.switchReversePrint = switchReversePrint;
    this.switchSkipConfirm = switchSkipConfirm;
    this.textLabelBluetoothDevice = textLabelBluetoothDevice;
    this.textReceiptBluetoothDevice = textReceiptBluetoothDevice;
  }

  /**
   * Returns the same ScrollView on every call. Narrowing the return type from View to ScrollView
   * is allowed because Java permits covariant overrides.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout parameters are not resolved against any container and
   * the view is not attached anywhere. The caller must place getRoot() into a dialog or window
   * itself.
   */
  @NonNull
  public static DialogPrinterSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. If parent is null and attachToParent is
   * true, parent.addView throws NullPointerException before bind runs.
   */
  @NonNull
  public static DialogPrinterSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here even when the caller wants attachment. LayoutInflater returns the
    // parent instead of the layout root when it attaches, and bind needs the layout root. The
    // parent is still used to build the root's layout parameters.
    View root = inflater.inflate(R.layout.dialog_printer_setup, parent, false);
    // Attaching happens only after a successful inflation. However, the view is added before bind
    // checks its children, so a missing id still leaves the root attached to the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds all the required ids, not only a freshly inflated one.
   * ViewBindings.findChildViewById searches below rootView for each id and returns null if none is
   * found.
   */
  @NonNull
  public static DialogPrinterSetupBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is then reported.
    int id;
    // Normal completion returns from inside this labeled block. Control reaches the lines after
    // the block only through a break, which means only when some view was not found.
    missingId: {
      // Lookups run in this fixed order and stop at the first failure. Suppose btnClose is found
      // but btnSaveLabel is not: id is then R.id.btnSaveLabel when the break fires, the error
      // names that id, and none of the later views are even searched for.
      id = R.id.btnClose;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnSaveLabel;
      MaterialButton btnSaveLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveLabel == null) {
        break missingId;
      }

      id = R.id.btnSaveReceipt;
      MaterialButton btnSaveReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveReceipt == null) {
        break missingId;
      }

      id = R.id.btnSelectLabelBluetooth;
      MaterialButton btnSelectLabelBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectLabelBluetooth == null) {
        break missingId;
      }

      id = R.id.btnSelectReceiptBluetooth;
      MaterialButton btnSelectReceiptBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectReceiptBluetooth == null) {
        break missingId;
      }

      id = R.id.btnTestLabelPrint;
      MaterialButton btnTestLabelPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestLabelPrint == null) {
        break missingId;
      }

      id = R.id.btnTestReceiptPrint;
      MaterialButton btnTestReceiptPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestReceiptPrint == null) {
        break missingId;
      }

      // The generic lookup takes its type from the assignment target. If a view with this id
      // exists but is not a TextInputEditText, the cast at this assignment throws
      // ClassCastException instead of reaching the missing-view path.
      id = R.id.editLabelIP;
      TextInputEditText editLabelIP = ViewBindings.findChildViewById(rootView, id);
      if (editLabelIP == null) {
        break missingId;
      }

      id = R.id.editReceiptIP;
      TextInputEditText editReceiptIP = ViewBindings.findChildViewById(rootView, id);
      if (editReceiptIP == null) {
        break missingId;
      }

      id = R.id.layoutLabelBluetooth;
      LinearLayout layoutLabelBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (layoutLabelBluetooth == null) {
        break missingId;
      }

      id = R.id.layoutLabelContent;
      LinearLayout layoutLabelContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutLabelContent == null) {
        break missingId;
      }

      id = R.id.layoutLabelLAN;
      LinearLayout layoutLabelLAN = ViewBindings.findChildViewById(rootView, id);
      if (layoutLabelLAN == null) {
        break missingId;
      }

      id = R.id.layoutReceiptBluetooth;
      LinearLayout layoutReceiptBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (layoutReceiptBluetooth == null) {
        break missingId;
      }

      id = R.id.layoutReceiptContent;
      LinearLayout layoutReceiptContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutReceiptContent == null) {
        break missingId;
      }

      id = R.id.layoutReceiptLAN;
      LinearLayout layoutReceiptLAN = ViewBindings.findChildViewById(rootView, id);
      if (layoutReceiptLAN == null) {
        break missingId;
      }

      // A radio button and the group that contains it are looked up independently by id. Finding
      // the group says nothing about whether its buttons exist, so each one gets its own check.
      id = R.id.radioLabelBluetooth;
      RadioButton radioLabelBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (radioLabelBluetooth == null) {
        break missingId;
      }

      id = R.id.radioLabelConnectionType;
      RadioGroup radioLabelConnectionType = ViewBindings.findChildViewById(rootView, id);
      if (radioLabelConnectionType == null) {
        break missingId;
      }

      id = R.id.radioLabelLAN;
      RadioButton radioLabelLAN = ViewBindings.findChildViewById(rootView, id);
      if (radioLabelLAN == null) {
        break missingId;
      }

      id = R.id.radioReceipt58mm;
      RadioButton radioReceipt58mm = ViewBindings.findChildViewById(rootView, id);
      if (radioReceipt58mm == null) {
        break missingId;
      }

      id = R.id.radioReceipt80mm;
      RadioButton radioReceipt80mm = ViewBindings.findChildViewById(rootView, id);
      if (radioReceipt80mm == null) {
        break missingId;
      }

      id = R.id.radioReceiptBluetooth;
      RadioButton radioReceiptBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (radioReceiptBluetooth == null) {
        break missingId;
      }

      id = R.id.radioReceiptConnectionType;
      RadioGroup radioReceiptConnectionType = ViewBindings.findChildViewById(rootView, id);
      if (radioReceiptConnectionType == null) {
        break missingId;
      }

      id = R.id.radioReceiptLAN;
      RadioButton radioReceiptLAN = ViewBindings.findChildViewById(rootView, id);
      if (radioReceiptLAN == null) {
        break missingId;
      }

      id = R.id.radioReceiptPaperSize;
      RadioGroup radioReceiptPaperSize = ViewBindings.findChildViewById(rootView, id);
      if (radioReceiptPaperSize == null) {
        break missingId;
      }

      id = R.id.switchAutoPrint;
      SwitchMaterial switchAutoPrint = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoPrint == null) {
        break missingId;
      }

      id = R.id.switchLabelEnabled;
      SwitchMaterial switchLabelEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchLabelEnabled == null) {
        break missingId;
      }

      id = R.id.switchPrintBeep;
      SwitchMaterial switchPrintBeep = ViewBindings.findChildViewById(rootView, id);
      if (switchPrintBeep == null) {
        break missingId;
      }

      id = R.id.switchReceiptEnabled;
      SwitchMaterial switchReceiptEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchReceiptEnabled == null) {
        break missingId;
      }

      id = R.id.switchReversePrint;
      SwitchMaterial switchReversePrint = ViewBindings.findChildViewById(rootView, id);
      if (switchReversePrint == null) {
        break missingId;
      }

      id = R.id.switchSkipConfirm;
      SwitchMaterial switchSkipConfirm = ViewBindings.findChildViewById(rootView, id);
      if (switchSkipConfirm == null) {
        break missingId;
      }

      id = R.id.textLabelBluetoothDevice;
      TextView textLabelBluetoothDevice = ViewBindings.findChildViewById(rootView, id);
      if (textLabelBluetoothDevice == null) {
        break missingId;
      }

      // This is the last check. Reaching the return below means every one of the required ids
      // resolved to a view.
      id = R.id.textReceiptBluetoothDevice;
      TextView textReceiptBluetoothDevice = ViewBindings.findChildViewById(rootView, id);
      if (textReceiptBluetoothDevice == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter order exactly. The cast assumes
      // the root passed to bind is itself a ScrollView.
      return new DialogPrinterSetupBinding((ScrollView) rootView, btnClose, btnSaveLabel,
          btnSaveReceipt, btnSelectLabelBluetooth, btnSelectReceiptBluetooth, btnTestLabelPrint,
          btnTestReceiptPrint, editLabelIP, editReceiptIP, layoutLabelBluetooth, layoutLabelContent,
          layoutLabelLAN, layoutReceiptBluetooth, layoutReceiptContent, layoutReceiptLAN,
          radioLabelBluetooth, radioLabelConnectionType, radioLabelLAN, radioReceipt58mm,
          radioReceipt80mm, radioReceiptBluetooth, radioReceiptConnectionType, radioReceiptLAN,
          radioReceiptPaperSize, switchAutoPrint, switchLabelEnabled, switchPrintBeep,
          switchReceiptEnabled, switchReversePrint, switchSkipConfirm, textLabelBluetoothDevice,
          textReceiptBluetoothDevice);
    }
    // Turns the numeric id into its full resource name, in the form package:type/entry, so the
    // message is readable. This runs only on the failure path, after the labeled block was left by
    // a break.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException signals a required view that is absent. For example, if switchPrintBeep
    // were removed from the layout while every earlier id stayed present, the message would end
    // with id/switchPrintBeep.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
