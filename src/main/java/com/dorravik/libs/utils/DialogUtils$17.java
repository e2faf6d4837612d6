package com.dorravik.libs.utils;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import lib.ui.dialog.listener.OnTextConfirmListener;

class DialogUtils$17
        implements View.OnClickListener {
    final Dialog dialog;
    final EditText edtText;
    final TextView sureTextView;
    final OnTextConfirmListener sureListener;

    DialogUtils$17(OnTextConfirmListener sureListener, Dialog dialog, TextView sureTextView, EditText edtText) {
        this.sureListener = sureListener;
        this.dialog = dialog;
        this.sureTextView = sureTextView;
        this.edtText = edtText;
    }

    /**
     * Passes the text field's current content, possibly empty, to the optional listener. The
     * dialog is dismissed only after the listener returns.
     */
    public void onClick(View view) {
        if (this.sureListener != null) {
            this.sureListener.onConfirm(this.dialog, this.sureTextView, this.edtText.getText().toString());
        }
        this.dialog.dismiss();
    }
}
