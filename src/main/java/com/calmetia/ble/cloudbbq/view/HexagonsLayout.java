package com.calmetia.ble.cloudbbq.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Six hexagons in a ring around the empty centre (1, 1) of a 3x3 grid. Rows 0 and 2 sit half a
 * cell to the left of row 1, so the cells touch like a honeycomb. Each cell has one probe color,
 * drawn as an outline, or filled when solid.
 */
public class HexagonsLayout extends ViewGroup {

    /** Cell positions as {row, column}, in color index order. */
    private static final int[][] CELLS = {{1, 0}, {0, 1}, {2, 1}, {0, 2}, {2, 2}, {1, 2}};
    /** Red, orange, yellow, green, blue, purple. */
    private static final int[] COLORS = {0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFFAB47BC};
    private static final float SQRT3 = (float) Math.sqrt(3);

    private OnHexagonClickListener listener;

    public interface OnHexagonClickListener {
        void onItemClick(int row, int column);
    }

    public HexagonsLayout(Context context) {
        this(context, null);
    }

    public HexagonsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < CELLS.length; i++) {
            final HexagonView cell = new HexagonView(context, CELLS[i][0], CELLS[i][1], COLORS[i]);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(cell.row, cell.column);
                    }
                }
            });
            addView(cell);
        }
    }

    public void setOnClickItemListener(OnHexagonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the cell at this position, or null for a position without a cell.
     */
    public HexagonView getChild(int row, int column) {
        for (int i = 0; i < getChildCount(); i++) {
            HexagonView cell = (HexagonView) getChildAt(i);
            if (cell.row == row && cell.column == column) {
                return cell;
            }
        }
        return null;
    }

    /**
     * The layout is three cells wide. A cell is as wide as its hexagon, sqrt(3) times the
     * radius, and twice the radius high; rows overlap by a quarter of the cell height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240,
                getResources().getDisplayMetrics());
        int width = resolveSize(defaultWidth, widthMeasureSpec);
        int cellWidth = width / 3;
        int cellHeight = (int) (cellWidth * 2 / SQRT3);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, resolveSize(cellHeight * 5 / 2, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            HexagonView cell = (HexagonView) getChildAt(i);
            int cellWidth = cell.getMeasuredWidth();
            int cellHeight = cell.getMeasuredHeight();
            int left = cell.column * cellWidth - (cell.row == 1 ? 0 : cellWidth / 2);
            int top = cell.row * cellHeight * 3 / 4;
            cell.layout(left, top, left + cellWidth, top + cellHeight);
        }
    }

    /**
     * One pointy-topped hexagon cell.
     */
    public static class HexagonView extends View {

        private final int row;
        private final int column;
        private boolean solid;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        HexagonView(Context context, int row, int column, int color) {
            super(context);
            this.row = row;
            this.column = column;
            paint.setColor(color);
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    context.getResources().getDisplayMetrics()));
        }

        public void setSolid(boolean solid) {
            this.solid = solid;
            invalidate();
        }

        public boolean isSolid() {
            return solid;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The inset leaves a small gap between neighbouring cells.
            float radius = Math.min(getWidth() / SQRT3, getHeight() / 2f) - paint.getStrokeWidth() * 2;
            path.reset();
            for (int i = 0; i < 6; i++) {
                double angle = Math.toRadians(60 * i - 90);
                float x = cx + radius * (float) Math.cos(angle);
                float y = cy + radius * (float) Math.sin(angle);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            path.close();
            paint.setStyle(solid ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
    }
}
