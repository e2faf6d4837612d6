/*
 * Feeds the main screen's probe list. Each row shows the probe number, its current temperature or
 * a lid image, an alarm colour, the recipe name and its target temperatures, whether trend samples
 * exist, and a countdown timer. Clicks on a row's icons call MainActivity, so the context must be
 * a MainActivity. updateList copies the caller's probes into the adapter's own list, with probes
 * that have a valid reading first. The two static helpers turn a number of seconds into display
 * text.
 */
package com.calmetia.ble.cloudbbq.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.MainActivity;
import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.model.Cook;
import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.utils.DegreeSpanFormatter;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.ProbeStore;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

import java.util.ArrayList;

/**
 * 获取当前温度列表数.
 *
 */
public class ProbeListAdapter extends BaseAdapter {
	private static final String TAG = ProbeListAdapter.class.getName();

	/**
	 * 数据
	 */
	private ArrayList<Probe> mListValues = new ArrayList<Probe>();
	/**
	 * 上下文对象
	 */
	private final Context mContext;

	/**
	 * One formatter is shared by all rows and is applied to each row's temperature text after that
	 * text is set.
	 */
	DegreeSpanFormatter formatter = new DegreeSpanFormatter(new SpannableStringBuilder());

	/**
	 * 初始化
	 * @param context
	 * @param listValues
	 */
	public ProbeListAdapter(Context context, ArrayList<Probe> listValues) {
		mContext = context;
		// Going through updateList means the first list is also reordered and copied, not kept by
		// reference.
		updateList(listValues);
	}

	/**
	 * 获取格式化时间
	 * @param time
	 * @return
	 */
	public static String getTimeSetShowString( int time){
		// Hours are dropped and minutes wrap at 60. For example, 3725 gives minute 62 % 60 = 2 and
		// second 5, so the text is "2′5″". The minute part is left out when it is zero, so 45
		// gives "45″".
		int minute = (time/60)%60;
		int second = time%60;
		StringBuilder sb = new StringBuilder();
		if(minute>0)
		{
			sb.append(minute+"′");
		}
		sb.append(second+"″");

		return sb.toString();
	}

	/**
	 * 获取工作时间
	 * @param time
	 * @return
	 */
	public static String getWorkTime( int time)
	{
		// For example, 3725 gives hour 1, minute 2 and second 5, so the text is "01:02:05". Each
		// field gets a leading zero below 10, and hours are not capped, so 360000 gives
		// "100:00:00".
		int hour=time/3600;
		int minute=(time%3600)/60;
		int second=(time%3600)%60;
		return (hour<10?("0"+hour):hour)+":"+(minute<10?("0"+minute):minute)+":"+(second<10?("0"+second):second);
	}

	@Override
	public int getCount() {
		return mListValues.size();
	}

	@Override
	public Object getItem(int position) {
		return mListValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so it changes whenever updateList reorders the probes.
		return position;
	}

	/**
	 * 列表item的hold控件类
	 *
	 */
	private class ProbeViewHolder
	{
		/**
		 * 探针排列
		 */
		private TextView setView;
		/**
		 * 温度
		 */
		private TextView tempView;
		/**
		 * 盖子
		 */
		private ImageView fugaiView;
		/**
		 * 图标
		 */
		private ImageView flagView;
		/**
		 * 牛排类型
		 */
		private TextView meatTypeView;
		/**
		 * 熟度
		 */
		private TextView cookTypeView;
		/**
		 * 温度view
		 */
		private LinearLayout tempLayout;
		/**
		 * 设定温度
		 */
		private ImageView desTempFlag;
		/**
		 * 预设温度
		 */
		private TextView desiredTempView;
		/**
		 * 低温
		 */
		private ImageView desLowFlag;
		/**
		 * 低温
		 */
		private TextView desiredLowView;
		/**
		 * 定时icon
		 */
		private ImageView clockIcon;
		/**
		 * 预设icon
		 */
		private ImageView tempIcon;
		/**
		 * 温度趋势
		 */
		private ImageView trendIcon;
		/**
		 * 定时tv时间
		 */
		private TextView clockTimeView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflate = LayoutInflater.from(mContext);
		ProbeViewHolder holder = null;
		// Views are looked up only when a row is inflated; recycled rows reuse the holder kept in
		// their tag.
		if (convertView == null) {
			convertView = inflate.inflate(R.layout.item_main_probe, parent,
					false);
			holder = new ProbeViewHolder();
			holder.setView = (TextView) convertView.findViewById(R.id.ch1_set);
			holder.tempView = (TextView) convertView.findViewById(R.id.ch1_tv_temp);
			holder.fugaiView = (ImageView) convertView.findViewById(R.id.ch1_fugai);
			holder.flagView = (ImageView) convertView.findViewById(R.id.ch1_flag);
			holder.meatTypeView = (TextView) convertView.findViewById(R.id.ch1_tv_meat_type);
			holder.cookTypeView = (TextView) convertView.findViewById(R.id.ch1_tv_cook_type);
			holder.tempLayout = (LinearLayout) convertView.findViewById(R.id.ch1_rl_temp);
			holder.desTempFlag = (ImageView) convertView.findViewById(R.id.ch1_des_tem_flag);
			holder.desiredTempView = (TextView) convertView.findViewById(R.id.ch1_desired_temp);
			holder.desLowFlag = (ImageView) convertView.findViewById(R.id.ch1_des_low_flag);
			holder.desiredLowView = (TextView) convertView.findViewById(R.id.ch1_desired_low);
			holder.clockIcon = (ImageView) convertView.findViewById(R.id.ch1_iv_clock);
			holder.tempIcon = (ImageView) convertView.findViewById(R.id.ch1_iv_temp);
			holder.trendIcon = (ImageView) convertView.findViewById(R.id.ch1_iv_trend);
			holder.clockTimeView = (TextView) convertView.findViewById(R.id.ch1_tv_clock);
			convertView.setTag(holder);
		}
		Probe probe = (Probe) getItem(position);
		holder = (ProbeViewHolder) convertView.getTag();
		final Cook cook = probe.getCook();
		final Recipe recipe = cook.getRecipe();
		Settings2 settings = MeatHelper.loadSettings(mContext);
		// The number badge's background comes from the cook, and the number is one-based.
		holder.setView.setBackground(mContext.getResources().getDrawable(ProbeStore.getMainIconRes(cook)));
		// The probe id is shown one-based.
		holder.setView.setText(""+(cook.getProbeId()+1));

		// With a valid reading the temperature text is shown and the lid image hidden; otherwise
		// the lid image shows and the text is hidden.
		if(probe.isProbeTempValid())
		{
			holder.fugaiView.setVisibility(View.INVISIBLE);
			holder.tempView.setVisibility(View.VISIBLE);
			holder.tempView.setText(TempUtils.toDisplayTemperature(settings.isUseCelsius(), probe.getProbeTemp())+TempUtils.getUnitSymbol(mContext, settings.isUseCelsius()));
		}else
		{
			holder.fugaiView.setVisibility(View.VISIBLE);
			holder.tempView.setVisibility(View.INVISIBLE);
			holder.tempView.setText("128"+TempUtils.getUnitSymbol(mContext, settings.isUseCelsius()));
		}

		// The formatter runs after either branch, so it always sees text that ends in a unit
		// symbol.
		formatter.formatDegrees(holder.tempView);

		// An alarm state of 0 uses the normal colour; any other value uses the alarm colour.
		if(probe.getAlarmState() == 0)
		{
			holder.tempView.setTextColor(mContext.getResources().getColor(R.color.temp_color_normal));
		}
		else
		{
			holder.tempView.setTextColor(mContext.getResources().getColor(R.color.temp_color_alarm));
		}

		// A recipe shows its name and target temperatures; without one the row shows the no-preset
		// text and the target area is hidden, though it keeps its space.
		if(recipe!=null)
		{
			if(probe.isProbeTempValid())
			{
				holder.tempIcon.setImageResource(R.mipmap.main_temp_select);
			}else
			{
				holder.tempIcon.setImageResource(R.mipmap.main_temp_not_select);
			}
			holder.flagView.setImageResource(MeatHelper.getMainIcon(recipe));
			holder.cookTypeView.setVisibility(View.GONE);
			holder.meatTypeView.setVisibility(View.VISIBLE);
			holder.meatTypeView.setText(MeatHelper.getItemName(mContext,
					recipe));
			// The recipe's current step index must be within its steps list, or get throws.
			Step step = recipe.getSteps().get(recipe.getCurrentStep());
			holder.cookTypeView.setText(
					TempUtils.getStageName(mContext, step));
			holder.tempLayout.setVisibility(View.VISIBLE);
			// Type 1 shows a single target temperature. Any other type shows an upper and a lower
			// limit with both flags.
			if(step.getType()==1)//普通预设
			{
				holder.desTempFlag.setVisibility(View.VISIBLE);
				holder.desiredTempView.setVisibility(View.VISIBLE);
				holder.desLowFlag.setVisibility(View.GONE);
				holder.desiredLowView.setVisibility(View.GONE);
				holder.desiredTempView.setText(
						TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getTargetTemp())
								+TempUtils.getUnitSymbol(mContext, settings.isUseCelsius()));
			}else
			{
				holder.desTempFlag.setVisibility(View.VISIBLE);
				holder.desiredTempView.setVisibility(View.VISIBLE);
				holder.desLowFlag.setVisibility(View.VISIBLE);
				holder.desiredLowView.setVisibility(View.VISIBLE);
				holder.desiredTempView.setText(
						TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getUpperLimit())
								+TempUtils.getUnitSymbol(mContext, settings.isUseCelsius()));
				holder.desiredLowView.setText(
						TempUtils.toDisplayTemperature(settings.isUseCelsius(), step.getLowerLimit())
								+TempUtils.getUnitSymbol(mContext, settings.isUseCelsius()));
			}
		}else
		{
			holder.tempIcon.setImageResource(R.mipmap.main_temp_not_select);
			holder.flagView.setImageResource(R.mipmap.no_preset_icon);
			holder.meatTypeView.setVisibility(View.GONE);
			holder.cookTypeView.setVisibility(View.VISIBLE);
			holder.cookTypeView.setText(R.string.main_no_preset);
			holder.tempLayout.setVisibility(View.INVISIBLE);
		}

		// The trend icon is highlighted only when the probe has at least one sample.
		if(probe.getSamples()!=null&&probe.getSamples().size()>0)
		{
			holder.trendIcon.setImageResource(R.mipmap.main_trend_select);
		}else
		{
			holder.trendIcon.setImageResource(R.mipmap.main_trend_not_select);
		}

		// Listeners are set again on every bind, so a recycled row acts on the probe it now shows.
		// The cook and recipe are captured as final locals for that bind.
		holder.tempIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity)mContext).showDesiredTempActivity(cook.getProbeId(), recipe);
			}
		});
		holder.clockIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity)mContext).showEditTimeActivity(cook.getProbeId());
			}
		});
		holder.setView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity)mContext).showColorDialog(cook.getProbeId());
			}
		});

		holder.trendIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity)mContext).showGraphSingleActivity(cook.getProbeId());
			}
		});
		int timeSum = probe.getTimerElapsed();
		int timeEnd = probe.getTimerLength();
		boolean timerAlarmed = probe.isTimerAlarmed();
		// A timer length of 0 means no timer, so the code skips straight to hiding the clock.
		if(timeEnd!=0)
		{
			holder.clockTimeView.setVisibility(View.VISIBLE);
			holder.clockTimeView.setBackgroundResource(R.drawable.background_clock_time);
			holder.clockTimeView.setTextColor(mContext.getResources().getColor(R.color.temp_color_normal));
			holder.clockIcon.setImageResource(R.mipmap.main_time_select);
			// While the timer is running, the remaining time is shown. For example, length 600 and
			// elapsed 125 leave 475 seconds, shown as "00:07:55".
			if(timeSum<timeEnd)
			{
				holder.clockTimeView.setText(getWorkTime(timeEnd - timeSum));
				// The early return keeps the running timer visible.
				return convertView;
			}
			// At or past the end, a row whose timer has not alarmed yet shows the fired style. Once
			// the timer alarm was raised, the row falls through and the clock is hidden.
			holder.clockTimeView.setText(getWorkTime(0));
			if(!timerAlarmed)
			{
				holder.clockTimeView.setBackgroundResource(R.drawable.background_clock_time_time_fired);
				holder.clockTimeView.setTextColor(mContext.getResources().getColor(R.color.white));
				return convertView;
			}
		}
		// This is reached when there is no timer, or when the timer has ended and its alarm was
		// raised.
		holder.clockTimeView.setVisibility(View.INVISIBLE);
		holder.clockIcon.setImageResource(R.mipmap.main_time_not_select);
		return convertView;
	}

	/**
	 * 是否包含时间标示
	 * @return
	 */
	public boolean isIncludeTimeInfo(){
		// Returns true as soon as any probe has a positive timer length; an empty or null list
		// gives false.
		if(mListValues!=null){
			for(int i=0;i<mListValues.size();i++){
				if(mListValues.get(i).getTimerLength()>0){
					return true;
				}
			}
			return false;
		}else{
			return false;
		}
	}

	/**
	 * 更新数值
	 * @param list
	 */
	public void updateList(ArrayList<Probe> list){
		// The incoming list must be a different object from the adapter's own list, because this
		// list is cleared before copying. Two passes keep the original order inside each group, so
		// [A invalid, B valid, C valid] becomes [B, C, A].
		mListValues.clear();
		for(int i =0;i<list.size();i++){
			Probe model = list.get(i);
			if(model.isProbeTempValid())
				mListValues.add(model);
		}
		for(int i =0;i<list.size();i++){
			Probe model = list.get(i);
			if(!model.isProbeTempValid())
				mListValues.add(model);
		}
		notifyDataSetChanged();
	}

}
