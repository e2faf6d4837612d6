package com.dorravik.libs.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.view.HexagonsLayout;

import lib.ui.dialog.listener.OnDialogClickListener;
import lib.ui.dialog.listener.OnListItemSelectedListener;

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
     * Both buttons dismiss before calling their listener, and either listener may be null.
     */
    public static void showDeleteDialog(Context context, final OnDialogClickListener sureListener, final OnDialogClickListener cancelListener, boolean isShowCancelButton) {
        final Dialog dialog = new Dialog(context, R.style.huahan_dialog);
        View view = View.inflate(context, R.layout.dialog_delete_device, null);
        final TextView cancelTextView = (TextView) ViewUtils.findView(view, R.id.tvCancel);
        final TextView sureTextView = (TextView) ViewUtils.findView(view, R.id.tvSure);

        dialog.setContentView(view);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // The dialog is 60dp narrower than the screen. For example, a 1080 px screen at 3x density
        // gives 1080 - 180 = 900 px.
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

        // GONE rather than INVISIBLE, so the hidden cancel button takes no space.
        if (!isShowCancelButton) {
            cancelTextView.setVisibility(View.GONE);
        }
        dialog.show();
    }

    /**
     * Same behavior as showDeleteDialog, with a different layout.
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
     * current is a color index from 0 to 5. A value that matches no cell leaves every hexagon
     * unfilled.
     */
    public static void showColorSelectDialog(Context context, int current, final OnListItemSelectedListener sureListener, boolean isShowCancelButton) {
        final Dialog dialog = new Dialog(context, R.style.huahan_dialog);
        View view = View.inflate(context, R.layout.dialog_color_select_new, null);

        final HexagonsLayout hexagonsLayout = (HexagonsLayout) ViewUtils.findView(view, R.id.hexagons_layout);

        for (GridCell cell : cells) {
            if (current == cell.index) {
                hexagonsLayout.getChild(cell.row, cell.column).setSoild(true);
            } else {
                hexagonsLayout.getChild(cell.row, cell.column).setSoild(false);
            }
        }

        // A tap fills the tapped cell and clears all others, so at most one cell is filled. A tap
        // on a position outside the six cells clears them all.
        hexagonsLayout.setOnClickItemListener(new HexagonsLayout.OnHexagonClickListener() {
            @Override
            public void onItemClick(int row, int column) {
                for (GridCell cell : cells) {
                    if ((row == cell.row) && (column == cell.column)) {
                        hexagonsLayout.getChild(cell.row, cell.column).setSoild(true);
                    } else {
                        hexagonsLayout.getChild(cell.row, cell.column).setSoild(false);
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

        // Cancel only dismisses. No callback runs and the chosen cell is dropped.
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

                // If no cell is filled, 0 is reported, the same value as the first cell. If
                // several were filled, the last one in cells would win.
                int selected = 0;
                for (GridCell cell: cells) {
                    if (hexagonsLayout.getChild(cell.row, cell.column).isSoild()) {
                        selected = cell.index;
                    }
                }

                if (sureListener != null) {
                    // The label is the index as text, for example "3".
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
     * row and column address a child of the hexagon layout, and index is the value reported for
     * it.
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

}
