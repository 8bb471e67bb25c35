/*
 * Binds the views of the cancel-order dialog layout: two buttons, a text input, a radio group and
 * seven radio buttons. inflate creates R.layout.dialog_cancel_order and forwards the root to bind.
 * bind looks up all eleven views by id and stops at the first one that is missing, throwing with
 * its resource name. Otherwise it returns a holder whose final fields never change and whose root
 * is a ScrollView.
 */
package com.alrorix.tinhtien.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrorix.tinhtien.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * The root type here is ScrollView, not FrameLayout as in the other two bindings, so getRoot and
 * the cast in bind both use ScrollView.
 */
public final class DialogCancelOrderBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, which returns the exact view given to bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCancelConfirm;

  @NonNull
  public final Button btnCancelDismiss;

  @NonNull
  public final TextInputEditText editCancelMessage;

  @NonNull
  public final RadioGroup radioGroupReason;

  /**
   * Each reason button has its own field alongside radioGroupReason, so a caller can check or set
   * one specific choice directly by reference instead of searching the group.
   */
  @NonNull
  public final RadioButton reasonCannotConfirm;

  @NonNull
  public final RadioButton reasonCustomerRequest;

  @NonNull
  public final RadioButton reasonItemUnavailable;

  @NonNull
  public final RadioButton reasonOrderMistake;

  @NonNull
  public final RadioButton reasonOther;

  @NonNull
  public final RadioButton reasonPickupTime;

  @NonNull
  public final RadioButton reasonSuspicious;

  /**
   * Private, so instances come only from bind, after every lookup has returned a non-null view;
   * the constructor just stores the references.
   */
  private DialogCancelOrderBinding(@NonNull ScrollView rootView, @NonNull Button btnCancelConfirm,
      @NonNull Button btnCancelDismiss, @NonNull TextInputEditText editCancelMessage,
      @NonNull RadioGroup radioGroupReason, @NonNull RadioButton reasonCannotConfirm,
      @NonNull RadioButton reasonCustomerRequest, @NonNull RadioButton reasonItemUnavailable,
      @NonNull RadioButton reasonOrderMistake, @NonNull RadioButton reasonOther,
      @NonNull RadioButton reasonPickupTime, @NonNull RadioButton reasonSuspicious) {
    this.rootView = rootView;
    this.btnCancelConfirm = btnCancelConfirm;
    this.btnCancelDismiss = btnCancelDismiss;
    this.editCancelMessage = editCancelMessage;
    this.radioGroupReason = radioGroupReason;
    this.reasonCannotConfirm = reasonCannotConfirm;
    this.reasonCustomerRequest = reasonCustomerRequest;
    this.reasonItemUnavailable = reasonItemUnavailable;
    this.reasonOrderMistake = reasonOrderMistake;
    this.reasonOther = reasonOther;
    this.reasonPickupTime = reasonPickupTime;
    this.reasonSuspicious = reasonSuspicious;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment, which suits content that is handed
   * to a dialog as a bare view.
   */
  @NonNull
  public static DialogCancelOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCancelOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so the inflater returns the layout root rather than the
    // parent, and parent is used only to size that root.
    View root = inflater.inflate(R.layout.dialog_cancel_order, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCancelOrderBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so a missing one can be reported by name.
    int id;
    // Every failed lookup breaks out to the throw, with id left at the value that failed. For
    // example, if reasonOther is missing, the eight lookups before it succeed, id equals
    // R.id.reasonOther at the break, and reasonPickupTime and reasonSuspicious are never checked.
    missingId: {
      id = R.id.btnCancelConfirm;
      Button btnCancelConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelConfirm == null) {
        break missingId;
      }

      id = R.id.btnCancelDismiss;
      Button btnCancelDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelDismiss == null) {
        break missingId;
      }

      id = R.id.editCancelMessage;
      TextInputEditText editCancelMessage = ViewBindings.findChildViewById(rootView, id);
      if (editCancelMessage == null) {
        break missingId;
      }

      id = R.id.radioGroupReason;
      RadioGroup radioGroupReason = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupReason == null) {
        break missingId;
      }

      id = R.id.reasonCannotConfirm;
      RadioButton reasonCannotConfirm = ViewBindings.findChildViewById(rootView, id);
      if (reasonCannotConfirm == null) {
        break missingId;
      }

      id = R.id.reasonCustomerRequest;
      RadioButton reasonCustomerRequest = ViewBindings.findChildViewById(rootView, id);
      if (reasonCustomerRequest == null) {
        break missingId;
      }

      id = R.id.reasonItemUnavailable;
      RadioButton reasonItemUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (reasonItemUnavailable == null) {
        break missingId;
      }

      id = R.id.reasonOrderMistake;
      RadioButton reasonOrderMistake = ViewBindings.findChildViewById(rootView, id);
      if (reasonOrderMistake == null) {
        break missingId;
      }

      id = R.id.reasonOther;
      RadioButton reasonOther = ViewBindings.findChildViewById(rootView, id);
      if (reasonOther == null) {
        break missingId;
      }

      id = R.id.reasonPickupTime;
      RadioButton reasonPickupTime = ViewBindings.findChildViewById(rootView, id);
      if (reasonPickupTime == null) {
        break missingId;
      }

      id = R.id.reasonSuspicious;
      RadioButton reasonSuspicious = ViewBindings.findChildViewById(rootView, id);
      if (reasonSuspicious == null) {
        break missingId;
      }

      // The cast requires the root itself to be a ScrollView; any other root type gives
      // ClassCastException here rather than the missing-view message.
      return new DialogCancelOrderBinding((ScrollView) rootView, btnCancelConfirm,
          btnCancelDismiss, editCancelMessage, radioGroupReason, reasonCannotConfirm,
          reasonCustomerRequest, reasonItemUnavailable, reasonOrderMistake, reasonOther,
          reasonPickupTime, reasonSuspicious);
    }
    // Converts the failing numeric id into its package:type/name resource string, so the exception
    // message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
