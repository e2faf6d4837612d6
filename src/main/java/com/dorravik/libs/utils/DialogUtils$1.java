package com.dorravik.libs.utils;

import android.app.Dialog;
import android.view.View;

class DialogUtils$1
        implements View.OnClickListener {
    final Dialog dialog;

    /**
     * Dismisses the dialog and notifies nobody.
     */
    DialogUtils$1(Dialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View view) {
        this.dialog.dismiss();
    }
}
