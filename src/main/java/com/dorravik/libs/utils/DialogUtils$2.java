package com.dorravik.libs.utils;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import lib.ui.dialog.listener.OnListItemSelectedListener;

/**
 * Reports the position of the checked radio button among rgColor's children. Every child must be a
 * RadioButton, or the cast throws.
 */
class DialogUtils$2
        implements View.OnClickListener {
    final Dialog dialog;
    final RadioGroup rgColor;
    final OnListItemSelectedListener sureListener;

    DialogUtils$2(Dialog dialog, RadioGroup rgColor, OnListItemSelectedListener sureListener) {
        this.dialog = dialog;
        this.rgColor = rgColor;
        this.sureListener = sureListener;
    }

    public void onClick(View view) {
        this.dialog.dismiss();
        // first checked button wins; 0 when none is checked
        int i = 0;
        for (int index = 0; index < this.rgColor.getChildCount(); index++) {
            if (((RadioButton) this.rgColor.getChildAt(index)).isChecked()) {
                i = index;
                break;
            }
        }
        if (this.sureListener != null) {
            // The label is the index as text, for example "2".
            this.sureListener.onItemSelected(i, "" + i);
        }
    }
}
