/*
 * Holds typed references to the buttons, sections and text fields of the new-order popup layout,
 * so callers can reach them without their own lookups. Control enters through either inflate
 * overload, which inflates R.layout.activity_new_order_popup and hands the root to bind. bind can
 * also be called directly on a view that is already inflated. bind resolves every view by id in a
 * fixed order and constructs the object only when all 23 are present; otherwise it throws, naming
 * the first id that failed. After construction the instance does not change, because every field
 * is final and assigned once.
 */
package com.alrorix.tinhtien.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.tinhtien.R;

/**
 * The root is typed as FrameLayout, so the layout's top-level element must be one, and getRoot
 * returns it as that type.
 */
public final class ActivityNewOrderPopupBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns the same view object that was
   * passed to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final LinearLayout layoutDetail;

  @NonNull
  public final LinearLayout layoutEmail;

  @NonNull
  public final LinearLayout layoutItems;

  @NonNull
  public final LinearLayout layoutNotes;

  @NonNull
  public final LinearLayout layoutPayment;

  @NonNull
  public final LinearLayout layoutPhone;

  @NonNull
  public final LinearLayout layoutPickup;

  @NonNull
  public final LinearLayout layoutSplash;

  @NonNull
  public final TextView tvCustomer;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvHeaderOrderCode;

  @NonNull
  public final TextView tvNotes;

  @NonNull
  public final TextView tvPayment;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvPickupTime;

  @NonNull
  public final TextView tvSplashBrand;

  @NonNull
  public final TextView tvSplashHint;

  @NonNull
  public final TextView tvSplashMessage;

  @NonNull
  public final TextView tvSplashOrderCode;

  @NonNull
  public final TextView tvTotal;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked that
   * none of these arguments is null. The constructor only stores the references and does no checks
   * of its own.
   */
  private ActivityNewOrderPopupBinding(@NonNull FrameLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnClose, @NonNull Button btnConfirm, @NonNull LinearLayout layoutDetail,
      @NonNull LinearLayout layoutEmail, @NonNull LinearLayout layoutItems,
      @NonNull LinearLayout layoutNotes, @NonNull LinearLayout layoutPayment,
      @NonNull LinearLayout layoutPhone, @NonNull LinearLayout layoutPickup,
      @NonNull LinearLayout layoutSplash, @NonNull TextView tvCustomer, @NonNull TextView tvEmail,
      @NonNull TextView tvHeaderOrderCode, @NonNull TextView tvNotes, @NonNull TextView tvPayment,
      @NonNull TextView tvPhone, @NonNull TextView tvPickupTime, @NonNull TextView tvSplashBrand,
      @NonNull TextView tvSplashHint, @NonNull TextView tvSplashMessage,
      @NonNull TextView tvSplashOrderCode, @NonNull TextView tvTotal) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnClose = btnClose;
    this.btnConfirm = btnConfirm;
    this.layoutDetail = layoutDetail;
    this.layoutEmail = layoutEmail;
    this.layoutItems = layoutItems;
    this.layoutNotes = layoutNotes;
    this.layoutPayment = layoutPayment;
    this.layoutPhone = layoutPhone;
    this.layoutPickup = layoutPickup;
    this.layoutSplash = layoutSplash;
    this.tvCustomer = tvCustomer;
    this.tvEmail = tvEmail;
    this.tvHeaderOrderCode = tvHeaderOrderCode;
    this.tvNotes = tvNotes;
    this.tvPayment = tvPayment;
    this.tvPhone = tvPhone;
    this.tvPickupTime = tvPickupTime;
    this.tvSplashBrand = tvSplashBrand;
    this.tvSplashHint = tvSplashHint;
    this.tvSplashMessage = tvSplashMessage;
    this.tvSplashOrderCode = tvSplashOrderCode;
    this.tvTotal = tvTotal;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment. Without a parent, the root's XML
   * layout params are not applied, and the caller must add getRoot() to a container itself.
   */
  @NonNull
  public static ActivityNewOrderPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewOrderPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here, even when attaching, so parent is used only to build the root's
    // layout params. With true the inflater would return the parent instead of the layout root,
    // and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.activity_new_order_popup, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs immediately on the fresh root, so a layout that lacks a required id fails at
    // inflation time and not on first use of a field.
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds the expected ids. Lookups go through
   * ViewBindings.findChildViewById, which returns null rather than throwing when an id is absent,
   * and that null is what drives the break below.
   */
  @NonNull
  public static ActivityNewOrderPopupBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so a missing one can be reported by name.
    int id;
    // The labelled block gives every failed lookup a single exit: a break skips the constructor
    // and lands on the throw, with id still holding the id that was not found. For example, if
    // layoutNotes is missing, the six lookups before it succeed, id is R.id.layoutNotes at the
    // break, and none of the later views are looked up or reported.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.layoutDetail;
      LinearLayout layoutDetail = ViewBindings.findChildViewById(rootView, id);
      if (layoutDetail == null) {
        break missingId;
      }

      id = R.id.layoutEmail;
      LinearLayout layoutEmail = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmail == null) {
        break missingId;
      }

      id = R.id.layoutItems;
      LinearLayout layoutItems = ViewBindings.findChildViewById(rootView, id);
      if (layoutItems == null) {
        break missingId;
      }

      id = R.id.layoutNotes;
      LinearLayout layoutNotes = ViewBindings.findChildViewById(rootView, id);
      if (layoutNotes == null) {
        break missingId;
      }

      id = R.id.layoutPayment;
      LinearLayout layoutPayment = ViewBindings.findChildViewById(rootView, id);
      if (layoutPayment == null) {
        break missingId;
      }

      id = R.id.layoutPhone;
      LinearLayout layoutPhone = ViewBindings.findChildViewById(rootView, id);
      if (layoutPhone == null) {
        break missingId;
      }

      id = R.id.layoutPickup;
      LinearLayout layoutPickup = ViewBindings.findChildViewById(rootView, id);
      if (layoutPickup == null) {
        break missingId;
      }

      id = R.id.layoutSplash;
      LinearLayout layoutSplash = ViewBindings.findChildViewById(rootView, id);
      if (layoutSplash == null) {
        break missingId;
      }

      id = R.id.tvCustomer;
      TextView tvCustomer = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomer == null) {
        break missingId;
      }

      id = R.id.tvEmail;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tvHeaderOrderCode;
      TextView tvHeaderOrderCode = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderOrderCode == null) {
        break missingId;
      }

      id = R.id.tvNotes;
      TextView tvNotes = ViewBindings.findChildViewById(rootView, id);
      if (tvNotes == null) {
        break missingId;
      }

      id = R.id.tvPayment;
      TextView tvPayment = ViewBindings.findChildViewById(rootView, id);
      if (tvPayment == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tvPickupTime;
      TextView tvPickupTime = ViewBindings.findChildViewById(rootView, id);
      if (tvPickupTime == null) {
        break missingId;
      }

      id = R.id.tvSplashBrand;
      TextView tvSplashBrand = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashBrand == null) {
        break missingId;
      }

      id = R.id.tvSplashHint;
      TextView tvSplashHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashHint == null) {
        break missingId;
      }

      id = R.id.tvSplashMessage;
      TextView tvSplashMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashMessage == null) {
        break missingId;
      }

      id = R.id.tvSplashOrderCode;
      TextView tvSplashOrderCode = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashOrderCode == null) {
        break missingId;
      }

      id = R.id.tvTotal;
      TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvTotal == null) {
        break missingId;
      }

      // The cast assumes the root view itself is a FrameLayout. A root of another type raises
      // ClassCastException here instead of the missing-view error.
      return new ActivityNewOrderPopupBinding((FrameLayout) rootView, btnCancel, btnClose,
          btnConfirm, layoutDetail, layoutEmail, layoutItems, layoutNotes, layoutPayment,
          layoutPhone, layoutPickup, layoutSplash, tvCustomer, tvEmail, tvHeaderOrderCode, tvNotes,
          tvPayment, tvPhone, tvPickupTime, tvSplashBrand, tvSplashHint, tvSplashMessage,
          tvSplashOrderCode, tvTotal);
    }
    // getResourceName turns the numeric id into its full package:type/name form, so the message
    // names the view rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is built on this path; the only outcome is the exception, and its message carries
    // the resource name of the first missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
