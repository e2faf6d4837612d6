/*
 * Draws a temperature-over-time chart for a list of Sample readings into a new bitmap, with axes,
 * optional high and low limit lines and a curve. render is the only public entry point. It stores
 * the display settings, calls prepareData to thin the samples and lay out the plot area, then
 * calls updateTimeLabels to pick the time scale and x labels, and finally draws axes, limits and
 * curve in that order. The methods share state through fields: zoom, origin, tick spacings,
 * yLabels, timeLabels and one Paint that each draw step reconfigures. zoom and the scroll fields
 * persist between renders, so prepareData thins with the zoom chosen by the previous render.
 */
package com.calmetia.ble.cloudbbq.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Shader;

import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.model.Sample;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GraphViewNew {
    private Context context;

    private boolean useCelsius;
    private int lowLimit;
    private int highLimit;

    /**
     * Number of source samples per kept sample, and the time scale: three x tick spacings span 10
     * × zoom minutes. updateTimeLabels sets it and prepareData reads it on the next render.
     */
    private float zoom;
    private float graphWidth;
    private float originX;
    private float originY;
    private float axisHeight;
    private float xTickSpacing;
    private float yTickSpacing;

    private Paint paint;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private List<Sample> samples;
    /**
     * Index, in kept samples, of the first sample drawn; it stays 0 until scrolling is switched
     * on.
     */
    private int sampleOffset;
    /**
     * Once scrolling is on, the number of kept samples shown, so the window keeps this length and
     * slides to the newest data.
     */
    private int startOffset;
    private boolean scrolled;
    /**
     * Guards the one-time setup of scrolling in updateTimeLabels.
     */
    private boolean needsRangeSetup;
    private int defaultTemp;
    private boolean showLimits;
    private int limitMode; //2 low high
    /**
     * Values shown at the first three y ticks; yLabels[2] also sets the vertical scale in
     * valueToY.
     */
    private int[] yLabels;
    private List<String> timeLabels;//x轴坐标刻度

    /**
     * The dashed effect draws limit lines; the dotted effect draws curve segments that cross a
     * time gap.
     */
    private PathEffect dashedEffect = new DashPathEffect(new float[]{8, 4}, 1);
    private PathEffect dottedEffect = new DashPathEffect(new float[]{2, 2}, 1);

    String logTag = GraphViewNew.class.getSimpleName();

    public GraphViewNew(Context context) {
        this.context = context;
        samples = new ArrayList<>();
        startOffset = 0;
        sampleOffset = 0;
        scrolled = false;
        needsRangeSetup = true;
        defaultTemp = 100;
        yLabels = new int[3];
        zoom = 1.0f;
        timeLabels = new ArrayList<>();
    }

    private void drawAxes(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        paint.setTextSize(30);
        // Full line height of the 30 px font, used to place the time labels just below the x axis.
        float ssp = paint.getFontMetrics().bottom - paint.getFontMetrics().top;

        //draw time axis

        canvas.drawLine(originX, originY, originX + graphWidth, originY, paint);


        for (int i = 1; i < 4; i++) {//设置x轴刻度
            canvas.drawLine(originX + i * xTickSpacing, originY, originX + i * xTickSpacing, originY - 5, paint);
        }

        // The labels are drawn only when this render has samples; they were filled from them.
        if (samples.size() != 0) {//显示x轴刻度信息
            paint.setTextAlign(Paint.Align.CENTER);
            // Reads exactly four labels, which updateTimeLabels appends after render clears the
            // list.
            for (int i = 0; i < 4; ++i) {
                canvas.drawText(timeLabels.get(i), originX + i * xTickSpacing, originY + ssp, paint);
            }
        }

        canvas.drawLine(originX, originY, originX, originY - axisHeight, paint);

        for (int i = 1; i < 4; i++) {//设置Y轴刻度
            canvas.drawLine(originX, originY - i * yTickSpacing, originX + 5, originY - i * yTickSpacing, paint);
        }

        paint.setTextAlign(Paint.Align.RIGHT);//设置Y轴刻度文本信息
        // Label i sits on tick i. The top tick is at three quarters of axisHeight, so the top
        // quarter is headroom.
        for (int i = 1; i < 4; i++) {
            canvas.drawText(yLabels[i - 1] + "°", originX, originY - i * yTickSpacing, paint);
        }
    }

    private void drawLimits(Canvas canvas) {
        // The path effect and colour stay set on the paint after this method; drawCurve sets its
        // own path effect for each segment.
        paint.setPathEffect(dashedEffect);//设置虚线的样式
        paint.setColor(context.getResources().getColor(R.color.graph_color_limit_high));
        paint.setTextAlign(Paint.Align.RIGHT);
        if (showLimits) {//如果显示limits
            // The high line uses the third tick because yLabels[2] equals highLimit whenever
            // limits are shown.
            canvas.drawLine(originX, originY - 3 * yTickSpacing, originX + graphWidth, originY - 3 * yTickSpacing, paint);//绘制limit虚线

            //画文字limit value
            canvas.drawText("high " + highLimit + "°", originX + graphWidth, originY - 3 * yTickSpacing - 5, paint);
            //解析limit mode
            if (limitMode == 2 && lowLimit > 0) {
                paint.setColor(context.getResources().getColor(R.color.graph_color_limit_low));
                // The low line is placed with valueToY, the same scale as the curve, so it lines
                // up with the plotted temperatures.
                canvas.drawLine(originX, originY - valueToY(lowLimit), originX + graphWidth, originY - valueToY(lowLimit), paint);
                //画文字limit value
                canvas.drawText("low " + lowLimit + "°", originX + graphWidth, originY - valueToY(lowLimit) - 5, paint);
            }
        }
    }

    private void drawCurve(Canvas canvas) {
        paint.setColor(Color.RED);
        for (int i = 1; i < samples.size(); ++i) {
            // A segment is dotted when kept samples are more than 10 s × zoom apart; at zoom 3
            // that is 30 s.
            if (samples.get(i).getTime().getTime() - samples.get(i - 1).getTime().getTime() > 10000 * zoom) {
                paint.setPathEffect(dottedEffect);
                LogUtils.error(logTag, "previous time: " + samples.get(i - 1).getTime());
                LogUtils.error(logTag, "this time: " + samples.get(i).getTime());
            } else {
                paint.setPathEffect(null);
            }

            // Stop positions are fractions of originY, and duplicated stops make hard colour
            // changes. The curve takes the high-limit colour above highLimitY, blue between the
            // lines and the low-limit colour below lowLimitY. Example: originY 450 gives
            // highLimitY 112.5, a stop at 0.25.
            if (showLimits) {//显示上/下limit
                float highLimitY = originY - 3 * yTickSpacing;
                if (limitMode == 2 && lowLimit > 0) {//高低limit
                    float lowLimitY = originY - valueToY(lowLimit);
                    //分段渲染颜色
                    LinearGradient gradient = new LinearGradient(0, 0, 0, originY,//分段渲染
                            new int[]{context.getResources().getColor(R.color.graph_color_limit_high), context.getResources().getColor(R.color.graph_color_limit_high),
                                    Color.BLUE, Color.BLUE,
                                    context.getResources().getColor(R.color.graph_color_limit_low), context.getResources().getColor(R.color.graph_color_limit_low)},
                            new float[]{0, highLimitY / originY, highLimitY / originY, lowLimitY / originY, lowLimitY / originY, 1.0f}, Shader.TileMode.CLAMP);

                    paint.setShader(gradient);
                } else {
                    //分段渲染颜色
                    LinearGradient gradient = new LinearGradient(0, 0, 0, originY,//分段渲染
                            new int[]{context.getResources().getColor(R.color.graph_color_limit_high), context.getResources().getColor(R.color.graph_color_limit_high),
                                    Color.BLACK, Color.BLACK},
                            new float[]{0, highLimitY / originY, highLimitY / originY, 1.0f}, Shader.TileMode.CLAMP);

                    paint.setShader(gradient);
                }
            }

            // Temperatures are converted to the display unit and truncated to int before scaling.
            float prevTemp = TempUtils.toDisplayTemperature(useCelsius, (int) samples.get(i - 1).getTemperature());
            float currentTemp = TempUtils.toDisplayTemperature(useCelsius, (int) samples.get(i).getTemperature());
            canvas.drawLine(originX + timeToX(samples.get(i - 1).getTime().getTime()), originY - valueToY((int) prevTemp), originX + timeToX(samples.get(i).getTime().getTime()), originY - valueToY((int) currentTemp), paint);
        }
    }

    private void prepareData(List<Sample> _samples, boolean useCelsius, float width, float height) {
        samples.clear();
        //count offset
        if (this.scrolled) {
            // The drawn count is size/zoom − sampleOffset, which stays about startOffset, so the
            // newest samples stay in view. Example: 2000 samples, zoom 144, startOffset 10 gives
            // sampleOffset 3 and kept indices 3..13.
            sampleOffset = (int) (_samples.size() / zoom - startOffset);
        } else {
            sampleOffset = 0;
        }

        // Keeps every zoom-th sample starting at the sampleOffset-th kept one. For example, 100
        // samples at zoom 3 give i = 0..33 and source indices 0, 3, …, 99.
        for (int i = 0; i < _samples.size() / zoom - sampleOffset; i++) {
            samples.add(_samples.get((int) ((i + sampleOffset) * zoom)));
        }

        // A new Paint for each render means no shader or path effect carries over from a previous
        // bitmap.
        paint = new Paint();

        // A 70 px left margin holds the y labels, and the 50 px bottom margin holds the time
        // labels.
        originX = 70;
        graphWidth = width - originX;

        originY = height - 50;

        axisHeight = originY;


        // Dividing by 3.5 fits three ticks plus half a spacing of room on the right.
        xTickSpacing = (float) (graphWidth / 3.5);

        yTickSpacing = axisHeight / 4;

        for (int i = 0; i < 3; ++i) {
            if (showLimits) {
                // Integer division: highLimit 200 gives 66, 133 and 200, so the third label equals
                // highLimit.
                yLabels[i] = highLimit * (i + 1) / 3;

            } else {
                // Without limits, the scale comes from defaultTemp converted to the display unit.
                yLabels[i] = TempUtils.toDisplayTemperature(useCelsius, defaultTemp) * (i + 1) / 3;
            }
        }
    }

    private void updateTimeLabels(Long startTime) {
        //获取开始时间并添加前4个时间显示需要显示
        long currentTime = System.currentTimeMillis();

        int multiplier = 3;//默认时间粒度为三分钟

        int current = 0;


        // The span is measured from the first kept sample to the current clock time, not to the
        // last sample.
        if (currentTime - startTime < 600000) {//coverd time < 10min 3 min
            // Under 10 minutes, zoom 1 with labels 3 minutes apart.
            if (zoom != 1.0f) {
                zoom = 1;
            }
        } else {
            // In every bracket the multiplier equals zoom × 10 / 3, matching timeToX, which spaces
            // ticks 10 × zoom / 3 minutes apart. Example: zoom 6 gives 20 minutes per tick.
            if (currentTime - startTime < 1800000) {//coverd time < 30min 10 min
                multiplier = 10;
                zoom = 3;
            } else if (currentTime - startTime < 3600000) {//coverd time < 1h 20 min
                multiplier = 20;
                zoom = 6;
            } else if (currentTime - startTime < 7200000) {//coverd time < 2h 40 min
                multiplier = 40;
                zoom = 12;
            } else if (currentTime - startTime < 10800000) {//coverd time < 3h 60 min //1 h
                multiplier = 60;
                zoom = 18;
            } else if (currentTime - startTime < 14400000) {//coverd time < 4h 80 min
                multiplier = 80;
                zoom = 24;
            } else if (currentTime - startTime < 18000000) {//coverd time < 5h 100 min
                multiplier = 100;
                zoom = 30;
            } else if (currentTime - startTime < 21600000) {//coverd time < 6h 120 min // 2h
                multiplier = 120;
                zoom = 36;
            } else if (currentTime - startTime < 25200000) {//coverd time < 7h 140 min
                multiplier = 140;
                zoom = 42;
            } else if (currentTime - startTime < 28800000) {//coverd time < 8h 160 min
                multiplier = 160;
                zoom = 48;
            } else if (currentTime - startTime < 32400000) {//coverd time < 9h 180 min
                multiplier = 180;
                zoom = 54;
            } else if (currentTime - startTime < 36000000) {//coverd time < 10h
                multiplier = 200;
                zoom = 60;
            } else if (currentTime - startTime < 39600000) {//coverd time < 11h
                multiplier = 220;
                zoom = 66;
            } else if (currentTime - startTime < 43200000) {//coverd time < 12h
                multiplier = 240;
                zoom = 72;
            } else if (currentTime - startTime < 46800000) {//coverd time < 13h
                multiplier = 260;
                zoom = 78;
            } else if (currentTime - startTime < 50400000) {//coverd time < 14h
                multiplier = 280;
                zoom = 84;
            } else if (currentTime - startTime < 54000000) {//coverd time < 15h
                multiplier = 300;
                zoom = 90;
            } else if (currentTime - startTime < 57600000) {//coverd time < 16h
                multiplier = 320;
                zoom = 96;
            } else if (currentTime - startTime < 61200000) {//coverd time < 17h
                multiplier = 340;
                zoom = 102;
            } else if (currentTime - startTime < 64800000) {//coverd time < 18h
                multiplier = 360;
                zoom = 108;
            } else if (currentTime - startTime < 68400000) {//coverd time < 19h
                multiplier = 380;
                zoom = 114;
            } else if (currentTime - startTime < 72000000) {//coverd time < 20h
                multiplier = 400;
                zoom = 120;
            } else if (currentTime - startTime < 75600000) {//coverd time < 21h
                multiplier = 420;
                zoom = 126;
            } else if (currentTime - startTime < 79200000) {//coverd time < 22h
                multiplier = 440;
                zoom = 132;
            } else if (currentTime - startTime < 82800000) {//coverd time < 23h
                multiplier = 460;
                zoom = 138;
            } else if (currentTime - startTime < 86400000) {//coverd time < 24h
                multiplier = 480;
                zoom = 144;
            } else {
                // At 24 h or more, zoom keeps its last value and the label step follows it.
                // Scrolling is switched on only once, since needsRangeSetup is never set back to
                // true here; startOffset is the count of samples already kept at this zoom.
                multiplier = (int) (zoom * 10 / 3);
                if (needsRangeSetup) {
                    scrolled = true;
                    needsRangeSetup = false;
                    startOffset = samples.size();
                }
            }

        }

        for (int i = 0; i < 4; i++) {
            // Label i reads startTime plus i × multiplier minutes; multiplier 20 gives offsets of
            // 0, 20, 40 and 60 minutes.
            timeLabels.add(timeFormat.format(new Date(startTime + 60000 * i * multiplier)));
        }
    }

    private float timeToX(long time) {
        // Seconds since the first kept sample; integer division drops the milliseconds.
        long seconds = (time - samples.get(0).getTime().getTime()) / 1000;
        // Three tick spacings cover 600 × zoom seconds. Example: xTickSpacing 100 at zoom 1 gives
        // 0.5 px per second, so 10 minutes maps to 300 px.
        return seconds * (3 * xTickSpacing / (10 * 60 * zoom));
    }

    private float valueToY(int value) {
        // Float arithmetic maps yLabels[2] onto the third tick. Example: yTickSpacing 112.5 and
        // yLabels[2] 300 put 150 at 168.75 px above the origin.
        return 3 * yTickSpacing / yLabels[2] * value;
    }

    public Bitmap render(boolean useCelsius, List<Sample> _samples, int lowLimit, int highLimit, int width, int height, int limitMode, boolean showLimits) {
        // The canvas draws straight onto this bitmap, and no background is filled.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        this.useCelsius = useCelsius;

        // Limits are converted to the display unit once here; yLabels and the drawing code use
        // these converted values.
        this.lowLimit = TempUtils.toDisplayTemperature(useCelsius, lowLimit);

        this.highLimit = TempUtils.toDisplayTemperature(useCelsius, highLimit);

        this.showLimits = showLimits;

        this.limitMode = limitMode;

        // A null list is treated as empty, so the axes are still drawn but no time labels or
        // curve.
        if (_samples == null) {
            _samples = new ArrayList<Sample>();
        }
        // prepareData runs before updateTimeLabels, so it thins with the zoom left by the previous
        // render.
        prepareData(_samples, useCelsius, width, height);

        if (_samples.size() > 0) {

            // Cleared because updateTimeLabels appends and drawAxes reads only the first four
            // entries.
            if (timeLabels == null) {
                timeLabels = new ArrayList<>();
            } else {
                timeLabels.clear();
            }
            // The start time comes from the first kept sample, which is source index sampleOffset
            // × zoom.
            updateTimeLabels(samples.get(0).getTime().getTime());
        }


        // The curve is drawn last so it sits on top of the axes and limit lines.
        drawAxes(canvas);
        drawLimits(canvas);
        drawCurve(canvas);

        return bitmap;

    }


}
