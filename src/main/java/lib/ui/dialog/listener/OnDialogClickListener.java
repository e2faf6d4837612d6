package lib.ui.dialog.listener;

import android.app.Dialog;
import android.view.View;

/**
 * Called when a dialog's button is clicked, after the dialog is dismissed.
 */
public interface OnDialogClickListener {
    void onClick(Dialog dialog, View view);
}
