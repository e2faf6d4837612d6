/*
 * Shows a list of alarm records, one row per record, built from the item_alarm layout. Row views
 * are found once, kept in a holder stored in the row's tag, and reused when the row is recycled.
 * getView fills the title, content and time text from the record's alarm type, and loads the
 * settings to choose Celsius or Fahrenheit. addToList appends and refreshes, while setList swaps
 * the list without notifying, so the caller must call notifyDataSetChanged afterwards.
 */
package com.calmetia.ble.cloudbbq.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.WarningDialogActivity;
import com.calmetia.ble.cloudbbq.model.Record;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 报警值列表Adapter
 *
 */
public class AlarmInfoListAdapter extends BaseAdapter {

	/**
	 * 数据
	 */
	private ArrayList<Record> mListValues = new ArrayList<Record>();
	/**
	 * activity对象
	 */
	private final Activity mContext;

	/**
	 * 初始化
	 * @param context
	 * @param listValues
	 */
	public AlarmInfoListAdapter(Activity context, ArrayList<Record> listValues) {
		mContext = context;
		// The caller's list is kept by reference, so later changes the caller makes to it appear
		// on the next refresh.
		mListValues = listValues;
	}

	/**
	 * 添加数据
	 * @param model
	 */
	public void addToList(Record model){
		mListValues.add(model);
		// Without this call the ListView keeps its old row count and does not show the new record.
		notifyDataSetChanged();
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
		// The position is used as the id, so ids are not stable when records are added or the list
		// is replaced.
		return position;
	}

	/**
	 * item的hold类
	 *
	 */
	private class AlarmViewHolder {
		/**
		 * 图标
		 */
		private ImageView newIcon;
		/**
		 * 标题
		 */
		private TextView titleView;
		/**
		 * 内容
		 */
		private TextView contentView;
		/**
		 * 时间
		 */
		private TextView timeView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflate = LayoutInflater.from(mContext);
		AlarmViewHolder holder = null;
		// A holder is made only when a new row is inflated; a recycled row already carries its
		// holder in its tag.
		if (convertView == null) {
			convertView = inflate.inflate(R.layout.item_alarm, parent,
					false);
			holder = new AlarmViewHolder();
			holder.newIcon = (ImageView) convertView.findViewById(R.id.ivNew);
			// 标题;
			holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			// 内容;
			holder.contentView = (TextView) convertView.findViewById(R.id.tvContent);
			// 时间;
			holder.timeView = (TextView) convertView.findViewById(R.id.tvTime);
			convertView.setTag(holder);
		}

		Record model = (Record) getItem(position);
		// The holder is read back from the tag in both cases, so new and recycled rows are handled
		// the same way.
		holder = (AlarmViewHolder) convertView.getTag();

		Date time = model.getTime();
		int type = model.getAlarmType();
		int index = model.getProbeIndex();
		int probeTemp = model.getProbeTemp();
		int alarmState = model.getAlarmState();
		String info = model.getLabel();
		// The settings are reloaded on each bind, so a change of unit shows on the next redraw.
		Settings2 settings = MeatHelper.loadSettings(mContext);
		TempMonitorManager.getInstance().getProbeManager().findProbe(index).getCook().getRecipe();

		// Only alarm types 0, 1 and 2 set any text. Other values leave the row as it was inflated or
		// recycled.
		if (type == WarningDialogActivity.TYPE_TIME_ALARM) {
			holder.titleView.setText(mContext.getString(R.string.probe) + " "
					+ (index + 1) + " - "
					+ mContext.getString(R.string.alarm_timer_ended_title));
			// The pattern gives month-day and 24-hour time with no year, in the device's default
			// time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
			holder.timeView.setText(sdf.format(time));

			// A null or empty label falls back to the generic timer-ended text.
			if (TextUtils.isEmpty(info)) {
				holder.contentView.setText(R.string.alarm_timer_ended_title);
			} else {
				holder.contentView.setText(info);
			}
		} else if (type == WarningDialogActivity.TYPE_MEAT_ALARM) {
			holder.titleView.setText(mContext.getString(R.string.probe) + " "
					+ (index + 1) + " - " + "Temp."
					+ TempUtils.formatTemperature(mContext, settings.isUseCelsius(), probeTemp));
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
			holder.timeView.setText(sdf.format(time));

			// State 3 means reached and 1 means higher; every other value, 0 included, is shown as
			// lower.
			if (alarmState == 3) {
				holder.contentView.setText(R.string.temp_reached);
			} else if (alarmState == 1) {
				holder.contentView.setText(R.string.temp_higher);
			} else {
				holder.contentView.setText(R.string.temp_lower);
			}
		}else if(type== WarningDialogActivity.TYPE_DISCONNECT_ALARM)
		{
			holder.titleView.setText("Device"
					+ " - " + "Connection");
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
			holder.timeView.setText(sdf.format(time));
			holder.contentView.setText(R.string.phone_disconnected);
		}

		return convertView;
	}

	/**
	 * No refresh happens here.
	 */
	public void setList(ArrayList<Record> listValues) {
		mListValues = listValues;
	}
}
