package com.dorravik.libs.utils;

import android.app.Dialog;
import android.view.View;

class DialogUtils$16
        implements View.OnClickListener {
    final Dialog dialog;

    DialogUtils$16(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Dismisses the dialog and notifies nobody.
     */
    public void onClick(View view) {
        this.dialog.dismiss();
    }
}
