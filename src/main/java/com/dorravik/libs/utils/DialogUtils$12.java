package com.dorravik.libs.utils;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import lib.ui.dialog.listener.OnListItemSelectedListener;

class DialogUtils$12
        implements AdapterView.OnItemClickListener {
    final Dialog dialog;
    final List list;
    final OnListItemSelectedListener listListener;

    DialogUtils$12(OnListItemSelectedListener listListener, List list, Dialog dialog) {
        this.listListener = listListener;
        this.list = list;
        this.dialog = dialog;
    }

    /**
     * Reports the clicked position and its string, then dismisses. The list must hold Strings at
     * the same positions the adapter shows.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.listListener != null) {
            this.listListener.onItemSelected(position, (String) this.list.get(position));
        }
        this.dialog.dismiss();
    }
}
