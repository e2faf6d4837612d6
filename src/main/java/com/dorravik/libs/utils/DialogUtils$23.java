package com.dorravik.libs.utils;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import lib.ui.dialog.listener.OnDialogClickListener;

class DialogUtils$23
        implements View.OnClickListener {
    final Dialog dialog;
    final TextView sureTextView;
    final OnDialogClickListener sureListener;

    DialogUtils$23(OnDialogClickListener sureListener, Dialog dialog, TextView sureTextView) {
        this.sureListener = sureListener;
        this.dialog = dialog;
        this.sureTextView = sureTextView;
    }

    /**
     * Notifies the optional sure listener before dismissing, so the dialog is still showing during
     * the callback.
     */
    public void onClick(View view) {
        if (this.sureListener != null) {
            this.sureListener.onClick(this.dialog, this.sureTextView);
        }
        this.dialog.dismiss();
    }
}
