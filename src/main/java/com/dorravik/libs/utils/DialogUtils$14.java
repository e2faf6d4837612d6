package com.dorravik.libs.utils;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import lib.ui.dialog.listener.OnDialogClickListener;

class DialogUtils$14
        implements View.OnClickListener {
    final OnDialogClickListener cancelListener;
    final Dialog dialog;
    final TextView cancelTextView;

    DialogUtils$14(OnDialogClickListener cancelListener, Dialog dialog, TextView cancelTextView) {
        this.cancelListener = cancelListener;
        this.dialog = dialog;
        this.cancelTextView = cancelTextView;
    }

    /**
     * Notifies the optional cancel listener before dismissing, so the dialog is still showing
     * during the callback.
     */
    public void onClick(View view) {
        if (this.cancelListener != null) {
            this.cancelListener.onClick(this.dialog, this.cancelTextView);
        }
        this.dialog.dismiss();
    }
}
