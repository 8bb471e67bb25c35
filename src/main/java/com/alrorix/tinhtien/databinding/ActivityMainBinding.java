/*
 * Gives typed access to the views bind requires from the activity_main layout, among them the
 * bill, kiosk, kitchen and label printer layouts, their IP texts and buttons, the log text,
 * version text and toolbar. inflate builds the layout and hands its root to bind, which looks each
 * view up by id in a fixed order and passes them all to the private constructor. If any id is
 * absent, bind stops at the first one and throws a NullPointerException naming it. A layout change
 * that drops or renames a view therefore fails at binding time, not later. Callers read the public
 * final fields after bind returns.
 */
package com.alrorix.tinhtien.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.tinhtien.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Every field is final and set only in the private constructor, so instances come only from bind
 * or inflate.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private and typed as CoordinatorLayout; bind casts the view it is given, so the layout's root
   * must be a CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each printer layout field is a LinearLayout that bind requires to be present, so none is null
   * after binding.
   */
  @NonNull
  public final LinearLayout billPrinterLayout;

  /**
   * The buttons are typed as MaterialButton, so each id must resolve to that class or a subclass;
   * another view class under the same id fails at the assignment in bind with a
   * ClassCastException.
   */
  @NonNull
  public final MaterialButton btnBillSettings;

  @NonNull
  public final MaterialButton btnCopyLog;

  @NonNull
  public final MaterialButton btnKioskSettings;

  @NonNull
  public final MaterialButton btnKitchenSettings;

  @NonNull
  public final MaterialButton btnLabelSettings;

  @NonNull
  public final MaterialButton btnLanguage;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnPermissions;

  @NonNull
  public final MaterialButton btnTestBillPrint;

  @NonNull
  public final MaterialButton btnTestKioskPrint;

  @NonNull
  public final MaterialButton btnTestKitchenPrint;

  @NonNull
  public final MaterialButton btnTestLabelPrint;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final LinearLayout kioskPrinterLayout;

  @NonNull
  public final LinearLayout kitchenPrinterLayout;

  @NonNull
  public final LinearLayout labelPrinterLayout;

  @NonNull
  public final ScrollView scrollView;

  /**
   * Same rule as the buttons: the id must resolve to a SwitchMaterial.
   */
  @NonNull
  public final SwitchMaterial switchPrintBeep;

  /**
   * The four IP text views are looked up like the printer layouts; bind only finds them and sets
   * no text.
   */
  @NonNull
  public final TextView textBillIP;

  @NonNull
  public final TextView textKioskIP;

  @NonNull
  public final TextView textKitchenIP;

  @NonNull
  public final TextView textLabelIP;

  /**
   * bind only finds textLog and textVersion; their content is left to whoever holds the binding.
   */
  @NonNull
  public final TextView textLog;

  @NonNull
  public final TextView textVersion;

  /**
   * Looked up last, so when both the toolbar and an earlier view are missing, the error names the
   * earlier one.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only stores references. The argument order must match the single call in bind, because many
   * parameters share a type and a swap would still compile.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout billPrinterLayout, @NonNull MaterialButton btnBillSettings,
      @NonNull MaterialButton btnCopyLog, @NonNull MaterialButton btnKioskSettings,
      @NonNull MaterialButton btnKitchenSettings, @NonNull MaterialButton btnLabelSettings,
      @NonNull MaterialButton btnLanguage, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnPermissions, @NonNull MaterialButton btnTestBillPrint,
      @NonNull MaterialButton btnTestKioskPrint, @NonNull MaterialButton btnTestKitchenPrint,
      @NonNull MaterialButton btnTestLabelPrint, @NonNull MaterialButton btnUpdate,
      @NonNull LinearLayout kioskPrinterLayout, @NonNull LinearLayout kitchenPrinterLayout,
      @NonNull LinearLayout labelPrinterLayout, @NonNull ScrollView scrollView,
      @NonNull SwitchMaterial switchPrintBeep, @NonNull TextView textBillIP,
      @NonNull TextView textKioskIP, @NonNull TextView textKitchenIP,
      @NonNull TextView textLabelIP, @NonNull TextView textLog, @NonNull TextView textVersion,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.billPrinterLayout = billPrinterLayout;
    this.btnBillSettings = btnBillSettings;
    this.btnCopyLog = btnCopyLog;
    this.btnKioskSettings = btnKioskSettings;
    this.btnKitchenSettings = btnKitchenSettings;
    this.btnLabelSettings = btnLabelSettings;
    this.btnLanguage = btnLanguage;
    this.btnLogout = btnLogout;
    this.btnPermissions = btnPermissions;
    this.btnTestBillPrint = btnTestBillPrint;
    this.btnTestKioskPrint = btnTestKioskPrint;
    this.btnTestKitchenPrint = btnTestKitchenPrint;
    this.btnTestLabelPrint = btnTestLabelPrint;
    this.btnUpdate = btnUpdate;
    this.kioskPrinterLayout = kioskPrinterLayout;
    this.kitchenPrinterLayout = kitchenPrinterLayout;
    this.labelPrinterLayout = labelPrinterLayout;
    this.scrollView = scrollView;
    this.switchPrintBeep = switchPrintBeep;
    this.textBillIP = textBillIP;
    this.textKioskIP = textKioskIP;
    this.textKitchenIP = textKitchenIP;
    this.textLabelIP = textLabelIP;
    this.textLog = textLog;
    this.textVersion = textVersion;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * No parent, so the root gets no layout params from a container and is not attached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached, then adds to parent only when asked; attachToParent true with a null parent
   * fails with a NullPointerException at addView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order, and each stores its id in id first, so breaking out of the
   * labelled block leaves id naming the view that was not found.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break skips the return and falls through to the error below.
    missingId: {
      id = R.id.billPrinterLayout;
      LinearLayout billPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (billPrinterLayout == null) {
        break missingId;
      }

      id = R.id.btnBillSettings;
      MaterialButton btnBillSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnBillSettings == null) {
        break missingId;
      }

      id = R.id.btnCopyLog;
      MaterialButton btnCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLog == null) {
        break missingId;
      }

      id = R.id.btnKioskSettings;
      MaterialButton btnKioskSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnKioskSettings == null) {
        break missingId;
      }

      id = R.id.btnKitchenSettings;
      MaterialButton btnKitchenSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnKitchenSettings == null) {
        break missingId;
      }

      id = R.id.btnLabelSettings;
      MaterialButton btnLabelSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnLabelSettings == null) {
        break missingId;
      }

      id = R.id.btnLanguage;
      MaterialButton btnLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnLanguage == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnPermissions;
      MaterialButton btnPermissions = ViewBindings.findChildViewById(rootView, id);
      if (btnPermissions == null) {
        break missingId;
      }

      id = R.id.btnTestBillPrint;
      MaterialButton btnTestBillPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestBillPrint == null) {
        break missingId;
      }

      id = R.id.btnTestKioskPrint;
      MaterialButton btnTestKioskPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestKioskPrint == null) {
        break missingId;
      }

      id = R.id.btnTestKitchenPrint;
      MaterialButton btnTestKitchenPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestKitchenPrint == null) {
        break missingId;
      }

      id = R.id.btnTestLabelPrint;
      MaterialButton btnTestLabelPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestLabelPrint == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.kioskPrinterLayout;
      LinearLayout kioskPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (kioskPrinterLayout == null) {
        break missingId;
      }

      id = R.id.kitchenPrinterLayout;
      LinearLayout kitchenPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (kitchenPrinterLayout == null) {
        break missingId;
      }

      id = R.id.labelPrinterLayout;
      LinearLayout labelPrinterLayout = ViewBindings.findChildViewById(rootView, id);
      if (labelPrinterLayout == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.switchPrintBeep;
      SwitchMaterial switchPrintBeep = ViewBindings.findChildViewById(rootView, id);
      if (switchPrintBeep == null) {
        break missingId;
      }

      id = R.id.textBillIP;
      TextView textBillIP = ViewBindings.findChildViewById(rootView, id);
      if (textBillIP == null) {
        break missingId;
      }

      id = R.id.textKioskIP;
      TextView textKioskIP = ViewBindings.findChildViewById(rootView, id);
      if (textKioskIP == null) {
        break missingId;
      }

      id = R.id.textKitchenIP;
      TextView textKitchenIP = ViewBindings.findChildViewById(rootView, id);
      if (textKitchenIP == null) {
        break missingId;
      }

      id = R.id.textLabelIP;
      TextView textLabelIP = ViewBindings.findChildViewById(rootView, id);
      if (textLabelIP == null) {
        break missingId;
      }

      id = R.id.textLog;
      TextView textLog = ViewBindings.findChildViewById(rootView, id);
      if (textLog == null) {
        break missingId;
      }

      id = R.id.textVersion;
      TextView textVersion = ViewBindings.findChildViewById(rootView, id);
      if (textVersion == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast happens only after all children are found, so a wrong root type shows up as
      // a ClassCastException, not as a missing-view error.
      return new ActivityMainBinding((CoordinatorLayout) rootView, billPrinterLayout,
          btnBillSettings, btnCopyLog, btnKioskSettings, btnKitchenSettings, btnLabelSettings,
          btnLanguage, btnLogout, btnPermissions, btnTestBillPrint, btnTestKioskPrint,
          btnTestKitchenPrint, btnTestLabelPrint, btnUpdate, kioskPrinterLayout,
          kitchenPrinterLayout, labelPrinterLayout, scrollView, switchPrintBeep, textBillIP,
          textKioskIP, textKitchenIP, textLabelIP, textLog, textVersion, toolbar);
    }
    // getResourceName gives the package:type/entry form, so a missing toolbar is reported as
    // package:id/toolbar appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
