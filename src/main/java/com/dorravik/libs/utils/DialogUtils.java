/*
 * Builds and shows modal dialogs: two confirm dialogs with cancel and sure buttons that differ
 * only in layout, and a color picker over a hexagon grid that reports the chosen color index. Each
 * dialog is inflated, sized to the screen width minus a margin, wired with click handlers that
 * dismiss it and call the optional caller listener, and then shown. The static cells table ties
 * each selectable hexagon's row and column to its index, and it is read both when painting the
 * grid and when reading the choice. The nested listener classes package the same
 * dismiss-and-notify steps as reusable objects, differing in whether the callback runs before or
 * after dismiss.
 */
package com.dorravik.libs.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.view.HexagonsLayout;

import java.util.List;

import lib.ui.dialog.listener.OnDialogClickListener;
import lib.ui.dialog.listener.OnListItemSelectedListener;
import lib.ui.dialog.listener.OnTextConfirmListener;

public class DialogUtils {

    // Selectable hexagon cells and the color index each one stands for
    private static GridCell[] cells = {
            new GridCell(1, 0, 0),
            new GridCell(0, 1, 1),
            new GridCell(2, 1, 2),
            new GridCell(0, 2, 3),
            new GridCell(2, 2, 4),
            new GridCell(1, 2, 5)
    };

    /**
     * Shows a confirm dialog; either listener may be null. Both buttons dismiss first and then
     * call their listener with the dialog and the pressed TextView, so the callback gets an
     * already dismissed dialog. When isShowCancelButton is false, the cancel button is GONE and
     * only sure remains.
     */
    public static void showDeleteDialog(Context context, final OnDialogClickListener sureListener, final OnDialogClickListener cancelListener, boolean isShowCancelButton) {
        final Dialog dialog = new Dialog(context, R.style.huahan_dialog);
        View view = View.inflate(context, R.layout.dialog_delete_device, null);
        final TextView cancelTextView = (TextView) ViewUtils.findView(view, R.id.tvCancel);
        final TextView sureTextView = (TextView) ViewUtils.findView(view, R.id.tvSure);

        dialog.setContentView(view);
        // The width is the screen width less the dpToPx value for 60; if that value is 180 on a
        // 1080-wide screen, the dialog is 900 wide. The window attributes are read after
        // setContentView and written back so the window picks up the new width.
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = ScreenUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 60.0F);
        dialog.getWindow().setAttributes(attributes);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, cancelTextView);
                }
            }
        });

        sureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (sureListener != null) {
                    sureListener.onClick(dialog, sureTextView);
                }
            }
        });

        if (!isShowCancelButton) {
            // GONE rather than INVISIBLE, so the hidden button leaves no gap.
            cancelTextView.setVisibility(View.GONE);
        }
        dialog.show();
    }

    /**
     * Same flow as showDeleteDialog with the reset work time layout: each button dismisses and
     * then calls its optional listener, and cancel is hidden when isShowCancelButton is false.
     */
    public static void showResetWorkTimeDialog(Context context, final OnDialogClickListener sureListener, final OnDialogClickListener cancelListener, boolean isShowCancelButton) {
        final Dialog dialog = new Dialog(context, R.style.huahan_dialog);
        View view = View.inflate(context, R.layout.dialog_reset_work_time, null);
        final TextView cancelTextView = (TextView) ViewUtils.findView(view, R.id.tvCancel);
        final TextView sureTextView = (TextView) ViewUtils.findView(view, R.id.tvSure);

        dialog.setContentView(view);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = ScreenUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 60.0F);
        dialog.getWindow().setAttributes(attributes);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, cancelTextView);
                }
            }
        });

        sureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (sureListener != null) {
                    sureListener.onClick(dialog, sureTextView);
                }
            }
        });

        if (!isShowCancelButton) {
            cancelTextView.setVisibility(View.GONE);
        }
        dialog.show();
    }

    /**
     * Shows the hexagon color picker with current preselected; sureListener gets the chosen index
     * and its decimal string. Cancel only dismisses, with no callback, and isShowCancelButton can
     * hide it.
     */
    public static void showColorSelectDialog(Context context, int current, final OnListItemSelectedListener sureListener, boolean isShowCancelButton) {
        final Dialog dialog = new Dialog(context, R.style.huahan_dialog);
        View view = View.inflate(context, R.layout.dialog_color_select_new, null);

        final HexagonsLayout hexagonsLayout = (HexagonsLayout) ViewUtils.findView(view, R.id.hexagons_layout);

        // Fills exactly the cell whose index equals current; a current outside 0..5 leaves every
        // cell hollow.
        for (GridCell cell : cells) {
            if (current == cell.index) {
                hexagonsLayout.getChild(cell.row, cell.column).setSolid(true);
            } else {
                hexagonsLayout.getChild(cell.row, cell.column).setSolid(false);
            }
        }

        // A tap makes the tapped cell the only solid one; a tap on a row and column not in cells
        // clears all six.
        hexagonsLayout.setOnClickItemListener(new HexagonsLayout.OnHexagonClickListener() {
            @Override
            public void onItemClick(int row, int column) {
                for (GridCell cell : cells) {
                    if ((row == cell.row) && (column == cell.column)) {
                        hexagonsLayout.getChild(cell.row, cell.column).setSolid(true);
                    } else {
                        hexagonsLayout.getChild(cell.row, cell.column).setSolid(false);
                    }
                }
            }
        });

        final TextView cancelTextView = (TextView) ViewUtils.findView(view, R.id.tvCancel);
        final TextView sureTextView = (TextView) ViewUtils.findView(view, R.id.tvSure);

        dialog.setContentView(view);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = ScreenUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 60.0F);
        dialog.getWindow().setAttributes(attributes);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        sureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Scans all cells and keeps the last solid one's index; with no solid cell the
                // result stays 0, the same as for the cell at row 1, column 0.
                int selected = 0;
                for (GridCell cell: cells) {
                    if (hexagonsLayout.getChild(cell.row, cell.column).isSolid()) {
                        selected = cell.index;
                    }
                }

                if (sureListener != null) {
                    // The string form is just the number, for example index 3 gives "3".
                    sureListener.onItemSelected(selected, "" + selected);
                }
            }
        });

        if (!isShowCancelButton) {
            cancelTextView.setVisibility(View.GONE);
        }
        dialog.show();
    }

    /**
     * Ties one hexagon position in the grid to the index reported for it.
     */
    private static class GridCell {
        public int row;
        public int column;
        public int index;

        public GridCell(int row, int column, int index) {
            this.row = row;
            this.column = column;
            this.index = index;
        }
    }

    /**
     * Dismisses the dialog on click and does nothing else.
     */
    static class DismissClickListener
            implements View.OnClickListener {
        final Dialog dialog;

        DismissClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        public void onClick(View view) {
            this.dialog.dismiss();
        }
    }

    /**
     * Picks a color from a RadioGroup: dismisses, then reports the position of the checked button.
     */
    static class ColorRadioClickListener
            implements View.OnClickListener {
        final Dialog dialog;
        final RadioGroup rgColor;
        final OnListItemSelectedListener sureListener;

        ColorRadioClickListener(Dialog dialog, RadioGroup rgColor, OnListItemSelectedListener sureListener) {
            this.dialog = dialog;
            this.rgColor = rgColor;
            this.sureListener = sureListener;
        }

        public void onClick(View view) {
            this.dialog.dismiss();
            // first checked button wins; 0 when none is checked
            int i = 0;
            // Each child up to the checked one is cast to RadioButton, so any other view type
            // before it throws ClassCastException. With the third child checked, the listener gets
            // 2 and "2".
            for (int index = 0; index < this.rgColor.getChildCount(); index++) {
                if (((RadioButton) this.rgColor.getChildAt(index)).isChecked()) {
                    i = index;
                    break;
                }
            }
            if (this.sureListener != null) {
                this.sureListener.onItemSelected(i, "" + i);
            }
        }
    }

    /**
     * Dismisses first, then calls the optional cancel listener with the dialog and cancel view,
     * the same order the show methods use inline.
     */
    static class DismissThenCancelClickListener
            implements View.OnClickListener {
        final Dialog dialog;
        final OnDialogClickListener cancelListener;
        final TextView cancelTextView;

        DismissThenCancelClickListener(Dialog dialog, OnDialogClickListener cancelListener, TextView cancelTextView) {
            this.dialog = dialog;
            this.cancelListener = cancelListener;
            this.cancelTextView = cancelTextView;
        }

        public void onClick(View view) {
            this.dialog.dismiss();
            if (this.cancelListener != null) {
                this.cancelListener.onClick(this.dialog, this.cancelTextView);
            }
        }
    }

    /**
     * Same as DismissThenCancelClickListener for the sure button: dismiss, then call the optional
     * sure listener.
     */
    static class DismissThenSureClickListener
            implements View.OnClickListener {
        final Dialog dialog;
        final OnDialogClickListener sureListener;
        final TextView sureTextView;

        DismissThenSureClickListener(Dialog dialog, OnDialogClickListener sureListener, TextView sureTextView) {
            this.dialog = dialog;
            this.sureListener = sureListener;
            this.sureTextView = sureTextView;
        }

        public void onClick(View view) {
            this.dialog.dismiss();
            if (this.sureListener != null) {
                this.sureListener.onClick(this.dialog, this.sureTextView);
            }
        }
    }

    /**
     * Reports a tapped list row by its position and its list entry, then dismisses.
     */
    static class ListItemClickListener
            implements AdapterView.OnItemClickListener {
        final Dialog dialog;
        final List list;
        final OnListItemSelectedListener listListener;

        ListItemClickListener(OnListItemSelectedListener listListener, List list, Dialog dialog) {
            this.listListener = listListener;
            this.list = list;
            this.dialog = dialog;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (this.listListener != null) {
                // The raw list entry is cast to String, so list must hold strings at the tapped
                // positions; the listener runs while the dialog is still showing.
                this.listListener.onItemSelected(position, (String) this.list.get(position));
            }
            this.dialog.dismiss();
        }
    }

    /**
     * Calls the optional cancel listener first and dismisses after, so the callback sees the
     * dialog still showing; dismiss runs even when the listener is null.
     */
    static class CancelThenDismissClickListener
            implements View.OnClickListener {
        final OnDialogClickListener cancelListener;
        final Dialog dialog;
        final TextView cancelTextView;

        CancelThenDismissClickListener(OnDialogClickListener cancelListener, Dialog dialog, TextView cancelTextView) {
            this.cancelListener = cancelListener;
            this.dialog = dialog;
            this.cancelTextView = cancelTextView;
        }

        public void onClick(View view) {
            if (this.cancelListener != null) {
                this.cancelListener.onClick(this.dialog, this.cancelTextView);
            }
            this.dialog.dismiss();
        }
    }

    /**
     * Mirror of CancelThenDismissClickListener for the sure button: listener first, then dismiss.
     */
    static class SureThenDismissClickListener
            implements View.OnClickListener {
        final Dialog dialog;
        final TextView sureTextView;
        final OnDialogClickListener sureListener;

        SureThenDismissClickListener(OnDialogClickListener sureListener, Dialog dialog, TextView sureTextView) {
            this.sureListener = sureListener;
            this.dialog = dialog;
            this.sureTextView = sureTextView;
        }

        public void onClick(View view) {
            if (this.sureListener != null) {
                this.sureListener.onClick(this.dialog, this.sureTextView);
            }
            this.dialog.dismiss();
        }
    }

    /**
     * Confirms text input: passes the EditText's current content as a String to the optional
     * listener, then dismisses.
     */
    static class TextConfirmClickListener
            implements View.OnClickListener {
        final Dialog dialog;
        final EditText edtText;
        final TextView sureTextView;
        final OnTextConfirmListener sureListener;

        TextConfirmClickListener(OnTextConfirmListener sureListener, Dialog dialog, TextView sureTextView, EditText edtText) {
            this.sureListener = sureListener;
            this.dialog = dialog;
            this.sureTextView = sureTextView;
            this.edtText = edtText;
        }

        public void onClick(View view) {
            if (this.sureListener != null) {
                // The text is read at click time, not when the listener is built.
                this.sureListener.onConfirm(this.dialog, this.sureTextView, this.edtText.getText().toString());
            }
            this.dialog.dismiss();
        }
    }

}
