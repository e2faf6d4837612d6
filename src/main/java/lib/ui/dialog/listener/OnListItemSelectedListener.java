package lib.ui.dialog.listener;

/**
 * Called with the position and the label of the item chosen in a dialog.
 */
public interface OnListItemSelectedListener {
    void onItemSelected(int index, String text);
}
