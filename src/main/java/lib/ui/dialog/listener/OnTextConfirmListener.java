package lib.ui.dialog.listener;

import android.app.Dialog;
import android.view.View;

/**
 * Called with the text entered in a dialog when it is confirmed.
 */
public interface OnTextConfirmListener {
    void onConfirm(Dialog dialog, View view, String text);
}
