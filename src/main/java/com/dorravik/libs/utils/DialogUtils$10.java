package com.dorravik.libs.utils;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import lib.ui.dialog.listener.OnDialogClickListener;

class DialogUtils$10
        implements View.OnClickListener {
    final Dialog dialog;
    final OnDialogClickListener cancelListener;
    final TextView cancelTextView;

    DialogUtils$10(Dialog dialog, OnDialogClickListener cancelListener, TextView cancelTextView) {
        this.dialog = dialog;
        this.cancelListener = cancelListener;
        this.cancelTextView = cancelTextView;
    }

    /**
     * Dismisses first, then notifies the optional cancel listener with the dialog and the cancel
     * view. The listener therefore sees a dismissed dialog.
     */
    public void onClick(View view) {
        this.dialog.dismiss();
        if (this.cancelListener != null) {
            this.cancelListener.onClick(this.dialog, this.cancelTextView);
        }
    }
}
