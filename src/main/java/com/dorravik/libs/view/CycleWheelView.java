package com.dorravik.libs.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker: shows VISIBLE_ROWS labels, the centre one is the selection and is highlighted.
 * Blank rows above and below let the first and last label reach the centre. When scrolling
 * stops, the wheel snaps to the label nearest the centre.
 */
public class CycleWheelView extends ListView {

    private static final int VISIBLE_ROWS = 5;
    private static final int PADDING_ROWS = VISIBLE_ROWS / 2;
    private static final int COLOR_SELECTED = 0xFF333333;
    private static final int COLOR_NORMAL = 0xFFAAAAAA;

    private final int itemHeight;
    private List<String> labels = new ArrayList<>();
    private int selection;
    private final WheelAdapter adapter = new WheelAdapter();

    public CycleWheelView(Context context) {
        this(context, null);
    }

    public CycleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                context.getResources().getDisplayMetrics());
        setDivider(null);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setAdapter(adapter);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && getChildCount() > 0) {
                    selection = centrePosition();
                    refreshHighlight();
                    // Ends with the selected row at the top, which puts its label at the centre.
                    int distance = (selection - getFirstVisiblePosition()) * itemHeight
                            + getChildAt(0).getTop();
                    if (distance != 0) {
                        smoothScrollBy(distance, 150);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                refreshHighlight();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(itemHeight * VISIBLE_ROWS, MeasureSpec.EXACTLY));
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
        adapter.notifyDataSetChanged();
    }

    /**
     * Scrolls the label at this index to the centre. The index is kept within the labels, so it
     * always names the label shown at the centre.
     */
    @Override
    public void setSelection(int position) {
        selection = Math.max(0, Math.min(position, labels.size() - 1));
        // With PADDING_ROWS blank rows on top, label i is centred when row i is the top row.
        super.setSelection(selection);
        refreshHighlight();
    }

    /**
     * Returns the index of the label at the centre.
     */
    public int getSelection() {
        return selection;
    }

    /**
     * Index of the label nearest the centre while the wheel is laid out.
     */
    private int centrePosition() {
        int position = getFirstVisiblePosition();
        if (-getChildAt(0).getTop() > itemHeight / 2) {
            position++;
        }
        return Math.min(position, labels.size() - 1);
    }

    private void refreshHighlight() {
        int centre = getChildCount() > 0 ? centrePosition() : selection;
        for (int i = 0; i < getChildCount(); i++) {
            int label = getFirstVisiblePosition() + i - PADDING_ROWS;
            ((TextView) getChildAt(i)).setTextColor(label == centre ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    private class WheelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return labels.size() + 2 * PADDING_ROWS;
        }

        /**
         * Returns the label of this row, or "" for a blank padding row.
         */
        @Override
        public String getItem(int position) {
            int label = position - PADDING_ROWS;
            return label >= 0 && label < labels.size() ? labels.get(label) : "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(getContext());
                textView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            textView.setText(getItem(position));
            textView.setTextColor(position - PADDING_ROWS == selection ? COLOR_SELECTED : COLOR_NORMAL);
            return textView;
        }
    }
}
