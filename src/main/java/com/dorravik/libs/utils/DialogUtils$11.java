package com.dorravik.libs.utils;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import lib.ui.dialog.listener.OnDialogClickListener;

class DialogUtils$11
        implements View.OnClickListener {
    final Dialog dialog;
    final OnDialogClickListener sureListener;
    final TextView sureTextView;

    DialogUtils$11(Dialog dialog, OnDialogClickListener sureListener, TextView sureTextView) {
        this.dialog = dialog;
        this.sureListener = sureListener;
        this.sureTextView = sureTextView;
    }

    /**
     * Dismisses first, then notifies the optional sure listener with the dialog and the sure view.
     * The listener sees a dismissed dialog.
     */
    public void onClick(View view) {
        this.dialog.dismiss();
        if (this.sureListener != null) {
            this.sureListener.onClick(this.dialog, this.sureTextView);
        }
    }
}
