/*
 * Binds strings to dialog rows and marks one position as selected: that row gets the selected
 * color and a visible icon, and every other row gets the unselected color and a hidden icon.
 */
package com.dorravik.libs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.R;

import java.util.List;

public class DialogSelectListAdapter extends SimpleBaseAdapter<String> {

	/**
	 * Position to highlight, set once in the constructor; nothing in this class changes it later,
	 * and a value outside the list (such as -1) highlights no row.
	 */
	private int mCurrentSelect;

	public DialogSelectListAdapter(Context context, List<String> list, int select) {
		super(context, list);
		this.mCurrentSelect = select;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_dialog_select_string_list, null);
			holder.nameText = (TextView) getViewByID(convertView, R.id.tvName);
			holder.selectIcon = (ImageView) getViewByID(convertView, R.id.ivSelectIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameText.setText(list.get(position));
		// Both branches set both color and icon, since a recycled row may still show the other
		// state.
		if (position == mCurrentSelect) {
			holder.nameText.setTextColor(context.getResources().getColor(
					R.color.dialog_select_list_color));
			holder.selectIcon.setVisibility(View.VISIBLE);
		} else {
			holder.nameText.setTextColor(context.getResources().getColor(
					R.color.dialog_unselect_list_color));
			holder.selectIcon.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView nameText;
		ImageView selectIcon;
	}
}
