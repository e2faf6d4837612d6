/*
 * Draws a temperature-over-time chart into a new bitmap. render converts the target and limit to
 * display units, then setupData thins the samples and lays out the axes. updateTimeLabels builds
 * four time labels. The axes, the optional limit and target lines, and the curve are drawn last.
 * State carries over between renders: setupData thins with the density chosen by the previous
 * render. The overflow fields are set once, on the first render whose data spans at least 24
 * hours, and from then on they limit how many points are kept.
 */
package com.calmetia.ble.cloudbbq.view;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.PathEffect;

import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.model.Sample;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 绘制温度曲线
 * 
 */
public class TemperatureChart {
	private boolean celsius;
	private Paint paint;// 画笔属性
	private float originX;// 原点位置
	private float originY;
	private float axisWidth;// 坐标轴宽度
	private float axisHeight;// 坐标轴高度
	private float xStep;// x轴方向默认间距
	private float yStep;// y轴方向默认间距
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	String TAG = TemperatureChart.class.getSimpleName();
	private List<Sample> samples = new ArrayList<Sample>();// data array
	private int offset = 0;// 曲线过长时首次记录的数据点数
	private int startIndex = 0;//数据提取起始点
	private boolean hasOverflow = false;// 曲线过长标识
	private boolean firstLoad = true; // true->false
	private int range = 100;// y轴默认范围
	/**
	 * Values of the ticks at yStep, 2 yStep and 3 yStep; the top one also sets the vertical scale
	 * in tempToY.
	 */
	private int[] yLabelValues = new int[3];
	private float density = 1.0f;// 数据抽样密度
	private List<String> xLabels = new ArrayList<String>();// x轴的时间标签
	private PathEffect solidDash = new DashPathEffect(new float[] { 8, 4 }, 1);// 目标线虚线
	private PathEffect dotDash = new DashPathEffect(new float[] { 2, 2 }, 1);// 上下两个数据样本时间不连续时的虚线
	private int targetTemp;		// 目标温度(显示单位)
	private int maxTemp;		// 范围上限(显示单位)
	private boolean manualRange;	// 是否手动设置温度范围(false时，maxTemp值无意义)
	private int mode;			// 模式(为2时绘制目标温度线)
	
	public TemperatureChart() {
	}

	/**
	 * Draws both axes with three ticks each. X labels sit at 0 to 3 xStep; y labels are
	 * right-aligned so they end at the y axis.
	 */
	private void drawAxes(Canvas canvas) {
		paint.setAntiAlias(true);
		
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2.0f);
		paint.setTextSize(30.0f);
		// x轴
		FontMetrics fontMetrics = paint.getFontMetrics();
		// X labels get their baseline one full font height below the axis so the text clears it.
		float fontHeight = fontMetrics.bottom - fontMetrics.top;// 字体高度
		canvas.drawLine(originX, originY, originX + axisWidth, originY, paint);// x轴
		float value;
		for (int i = 1; i < 4; i++) {
			value = (i * xStep);
			canvas.drawLine(value + originX, originY, value + originX,originY - 5.0f, paint);//三个x轴坐标分割线（刻度）
		}
		// Drawn only when this render has samples; updateTimeLabels then added exactly four labels.
		if(samples.size() != 0){
			paint.setTextAlign(Align.CENTER);
			String xlb = "";
			for (int i = 0; i < 4; i++) {
				xlb = xLabels.get(i);
				canvas.drawText(xlb, originX + (i * xStep), originY + fontHeight, paint);//添加时间数值
			}
		}
		// y轴
		canvas.drawLine(originX, originY, originX, originY - axisHeight, paint);// y轴左侧竖直分割线
		for (int i = 1; i < 4; i++) {
			value = (i * yStep);
			canvas.drawLine(originX, originY - value, originX + 5.0f, originY - value, paint);//三个y轴坐标分割线（刻度）
		}
		paint.setTextAlign(Align.RIGHT);
		for (int i = 1; i < 4; i++) {
			value = i * yStep;
			canvas.drawText(yLabelValues[i - 1] + "°", originX, originY - value, paint);// y轴温度数值
		}
	}

	
	/**
	 * Draws only with a manual range. The dashed top line is at 3 yStep, where the top label
	 * equals maxTemp. In mode 2 a positive target adds a second dashed line at its scaled height.
	 * The dash stays on the paint, but drawCurve sets its own effect for each segment.
	 */
	private void drawTargetLine(Canvas canvas){
		paint.setPathEffect(solidDash);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Align.RIGHT);
		if(manualRange){
			canvas.drawLine(originX, originY - 3 * yStep, originX + axisWidth, originY - 3 * yStep, paint);
			paint.setColor(Color.RED);
			canvas.drawText(maxTemp + "°", originX + axisWidth, originY - 3 * yStep - 5.0f, paint);
			if(mode == 2 && targetTemp > 0){
				paint.setColor(Color.BLACK);
				canvas.drawLine(originX, originY - tempToY(targetTemp), originX + axisWidth, originY - tempToY(targetTemp), paint);
				canvas.drawText(targetTemp + "°", originX + axisWidth, originY - tempToY(targetTemp) - 5.0f, paint);
			}
		}
	}
	
	private void drawCurve(Canvas canvas) {
		// 绘制曲线
		paint.setColor(Color.RED);
		for (int i = 1; i < samples.size(); i++) {
			// A segment is dotted when its two samples are more than 10 * density seconds apart,
			// for example over 30 s at density 3.
			if(samples.get(i).getTime().getTime() - samples.get(i-1).getTime().getTime()
					> 10 * density * 1000){
				paint.setPathEffect(dotDash);
				LogUtils.error(TAG, "previous time: " + samples.get(i - 1).getTime());
				LogUtils.error(TAG, "this time: " + samples.get(i).getTime());
			}else{
				paint.setPathEffect(null);
			}
			// Temperatures are cast to int both before and after unit conversion, so the curve
			// follows whole display degrees.
			float last = TempUtils.toDisplayTemperature(celsius, (int)samples.get(i-1).getTemperature());
			float current = TempUtils.toDisplayTemperature(celsius, (int)samples.get(i).getTemperature());
			canvas.drawLine(originX + timeToX(samples.get(i - 1).getTime().getTime()), originY - tempToY((int)last),
					originX + timeToX(samples.get(i).getTime().getTime()), originY - tempToY((int)current), paint);
		}
	}
	
	/**
	 * Keeps every density-th input sample, starting at thinned position startIndex, and sets the
	 * layout for the given bitmap size.
	 */
	private void setupData(List<Sample> samples, boolean celsius, float scrWidth, float scrHeight) {
		this.samples.clear();
		if (hasOverflow) {
			// After overflow, the oldest points are dropped so only offset thinned points remain.
			// For example, 200 thinned slots with offset 180 give startIndex 20, leaving 180
			// points.
			startIndex = (int) (samples.size() / density - offset);
		} else {
			startIndex = 0;
		}
		// 按密度抽取数据点
		for (int i = 0; i < samples.size() / density - startIndex; i++) {
			this.samples.add(samples.get((int) ((i + startIndex) * density)));
		}

		// Leaves 70 px at the left for y labels and 50 px at the bottom for time labels. The y
		// axis holds four yStep, of which three are labelled, and the x axis holds 3.5 xStep.
		paint = new Paint();
			originX = 70;
			axisWidth = scrWidth - originX;
			originY = scrHeight - 50;
			axisHeight = originY;
			xStep = (float) (axisWidth / 3.5);
			yStep = axisHeight / 4;

		// 动态刷新 Y轴数值label
		for (int i = 0; i < 3; i++) {
			if(manualRange){
				// For example, maxTemp 300 gives 100, 200 and 300.
				yLabelValues[i] = maxTemp * (i + 1) / 3;
			}else{
				yLabelValues[i] = TempUtils.toDisplayTemperature(celsius, range) * (i + 1) / 3;
			}
		}
	}

	/**
	 * dynamic resetting labels on x ;
	 * default: 00:00 - 00:03 - 00:06 - 00:09
	 * @param locationBase time of the first element on the dataset.
	 */
	private void updateTimeLabels(Long locationBase) {
		// Picks the thinning density and the minutes between labels from how long ago the first
		// thinned sample was taken. Under 10 min, every sample is kept and labels are 3 min apart.
		// From 30 min on, gap equals density * 10 / 3, so 90 minutes gives density 12 and labels
		// 40 min apart.
		long current = System.currentTimeMillis();
		int gap = 3;
		if (current - locationBase < 10 * 60 * 1000) {
			density = 1.0f;
			gap = 3;
		} else if ((current - locationBase) < 30 * 60 * 1000) {
			density = 3f;
			gap = 10;
		} else if ((current - locationBase) < 60 * 60 * 1000) {
			density = 6f;
			gap = 20;
		} else if ((current - locationBase) < 120 * 60 * 1000) {
			density = 12f;
			gap = 40;
		} else if ((current - locationBase) < 180 * 60 * 1000) {
			density = 18f;
			gap = 60;
		} else if ((current - locationBase) < 240 * 60 * 1000) {
			density = 24f;
			gap = 80;
		} else if ((current - locationBase) < 300 * 60 * 1000) {
			density = 30f;
			gap = 100;
		} else if ((current - locationBase) < 360 * 60 * 1000) {
			density = 36f;
			gap = 120;
		} else if ((current - locationBase) < 420 * 60 * 1000) {
			density = 42f;
			gap = 140;
		} else if ((current - locationBase) < 480 * 60 * 1000) {
			density = 48f;
			gap = 160;
		} else if ((current - locationBase) < 540 * 60 * 1000) {
			density = 54f;
			gap = 180;
		} else if ((current - locationBase) < 600 * 60 * 1000) {
			density = 60f;
			gap = 200;
		} else if ((current - locationBase) < 660 * 60 * 1000) {
			density = 66f;
			gap = 220;
		} else if ((current - locationBase) < 720 * 60 * 1000) {
			density = 72f;
			gap = 240;
		} else if ((current - locationBase) < 780 * 60 * 1000) {
			density = 78f;
			gap = 260;
		} else if ((current - locationBase) < 840 * 60 * 1000) {
			density = 84f;
			gap = 280;
		} else if ((current - locationBase) < 900 * 60 * 1000) {
			density = 90f;
			gap = 300;
		} else if ((current - locationBase) < 960 * 60 * 1000) {
			density = 96f;
			gap = 320;
		} else if ((current - locationBase) < 1020 * 60 * 1000) {
			density = 102f;
			gap = 340;
		} else if ((current - locationBase) < 1080 * 60 * 1000) {
			density = 108f;
			gap = 360;
		} else if ((current - locationBase) < 1140 * 60 * 1000) {
			density = 114f;
			gap = 380;
		} else if ((current - locationBase) < 1200 * 60 * 1000) {
			density = 120f;
			gap = 400;
		} else if ((current - locationBase) < 1260 * 60 * 1000) {
			density = 126f;
			gap = 420;
		} else if ((current - locationBase) < 1320 * 60 * 1000) {
			density = 132f;
			gap = 440;
		} else if ((current - locationBase) < 1380 * 60 * 1000) {
			density = 138f;
			gap = 460;
		} else if ((current - locationBase) < 1440 * 60 * 1000) {
			density = 144f;
			gap = 480;
		} else {
			// The gap follows the density kept. Only on the first render past 24 h, offset is the
			// count of the already thinned list.
			gap = (int) (density * 10 / 3);
			if (firstLoad) {
				hasOverflow = true;
				firstLoad = false;
				offset = samples.size();
			}
		}

		String xlb = "";
		for (int i = 0; i < 4; i++) {
			// Labels fall at the base time plus 0, 1, 2 and 3 gaps, formatted HH:mm in the default
			// time zone.
			xlb = timeFormat.format(new Date(locationBase + i * gap * 60 * 1000));
			xLabels.add(xlb);
		}
	}

	/**
	 * 根据X轴时间计算位置
	 * 
	 */
	private float timeToX(long ms) {
		// Whole seconds since the first thinned sample times the pixels per second, where 3 xStep
		// spans density * 600 s. For example, density 1 with xStep 200 gives 1 px per second.
		return (ms - samples.get(0).getTime().getTime()) / 1000 * (3 * xStep / (density * 10 * 60));
	}

	/**
	 * 根据Y轴温度计算位置
	 * 
	 */
	private float tempToY(int temp) {
		float position = 0;
		// Scales temperatures so the top label lands at 3 yStep. For example, a top label of 300
		// with yStep 100 puts 150° at 150 px.
		position = (3 * yStep / yLabelValues[2]) * temp;
		return position;
	}

	public Bitmap render(boolean celsius, List<Sample> samples, int targetTemp, int maxTemp,
			int width, int height, int mode, boolean manualRange) {
		// Each call returns a new ARGB bitmap of the requested size.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		this.celsius = celsius;
		this.targetTemp = TempUtils.toDisplayTemperature(this.celsius, targetTemp);		// 转换为显示单位
		this.maxTemp = TempUtils.toDisplayTemperature(this.celsius, maxTemp);
		this.manualRange = manualRange;
		this.mode = mode;
		if (samples == null) {
			// A null list is treated as empty, which draws no curve and no time labels.
			samples = new ArrayList<Sample>();
		}
		setupData(samples, this.celsius, width, height);
		// With no samples xLabels is not cleared, but drawAxes then draws no labels.
		if (samples.size() > 0) {
			// clear prev-labels
			if (xLabels == null) {
				xLabels = new ArrayList<String>();
			} else {
				xLabels.clear();
			}
			// Time of the first thinned sample, which is samples[startIndex * density].
			updateTimeLabels(this.samples.get(0).getTime().getTime());// 更新坐标轴上刻度数值
		}
		drawAxes(canvas);//画坐标轴
		this.drawTargetLine(canvas);//画目标线
		this.drawCurve(canvas);
		return bitmap;
	}
}
