/*
 * Binds a list of strings to dialog rows that all look unselected: each row shows its string in
 * the unselected color with the select icon hidden.
 */
package com.dorravik.libs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.R;

import java.util.List;

public class DialogListAdapter extends SimpleBaseAdapter<String> {

	public DialogListAdapter(Context context, List<String> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no recycled row, so one is inflated and its two views
		// are kept in a holder tagged on it; reused rows then skip the lookups.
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
		holder.nameText.setTextColor(context.getResources().getColor(
				R.color.dialog_unselect_list_color));
		// INVISIBLE rather than GONE, so the hidden icon keeps its space in the row.
		holder.selectIcon.setVisibility(View.INVISIBLE);

		return convertView;
	}

	private class ViewHolder {
		TextView nameText;
		ImageView selectIcon;
	}
}
