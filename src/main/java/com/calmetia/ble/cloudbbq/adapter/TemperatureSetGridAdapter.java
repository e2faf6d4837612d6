/*
 * Shows saved recipes in a grid with one extra trailing cell, which holds the animated "more"
 * layout. mSelectItem holds the index of the highlighted recipe, and getSelectItem returns that
 * recipe. editItemFromList, initialItemSelect and setSelectSubItem find stored recipes by id and
 * copy the current step, and in some cases the step temperatures, into them. Tapping a recipe's
 * temperature opens an editor in DesiredTempManagerActivity, so the context must be that activity.
 */
package com.calmetia.ble.cloudbbq.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.DesiredTempManagerActivity;
import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

import java.util.ArrayList;

/**
 * 综合预设的GridView
 *
 */
public class TemperatureSetGridAdapter extends BaseAdapter {

	/**
	 * 数据
	 */
	private ArrayList<Recipe> mListValues = new ArrayList<Recipe>();
	/**
	 * 选择的
	 */
	private int mSelectItem;
	/**
	 * activity对象
	 */
	private final Activity mContext;

	/**
	 * 初始化
	 * @param context
	 * @param listValues
	 */
	public TemperatureSetGridAdapter(Activity context,
									 ArrayList<Recipe> listValues) {
		mContext = context;
		mListValues = listValues;
		// The selection starts at the first cell.
		mSelectItem = 0;
	}

	/**
	 * 调整选择
	 */
	private void adjustSelectItem() {
		// The selection is only clamped from above. An empty list sets it to -1, and a negative
		// value is left as it is.
		if (mSelectItem >= mListValues.size()) {
			mSelectItem = mListValues.size() - 1;
		}
	}

	/**
	 * 添加数据
	 * @param model
	 */
	public void addToList(Recipe model) {
		mListValues.add(model);
		notifyDataSetChanged();
	}

	/**
	 * 更新数据
	 * @param model
	 */
	public void editItemFromList(Recipe model){
		// Every stored recipe with a matching id is updated in place, including the step
		// temperatures inside it.
		ArrayList<Recipe> listValues = new ArrayList<Recipe>();
		listValues.addAll(mListValues);

		for (Recipe value : listValues) {
			if (value.getId() == model.getId()) {
				value.setCurrentStep(model.getCurrentStep());
				// A stored recipe must have at least as many steps as the edited model, or get
				// throws.
				for(int i =0;i<model.getSteps().size();i++){
					Step storedStep = value.getSteps().get(i);
					Step editedStep =model.getSteps().get(i);
					storedStep.setTargetTemp(editedStep.getTargetTemp());
					storedStep.setUpperLimit(editedStep.getUpperLimit());
					storedStep.setLowerLimit(editedStep.getLowerLimit());
				}
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The extra count is the trailing "more" cell after the last recipe.
		return getSize() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the recipe range, such as the trailing cell or -1, give null.
		if (position >= 0 && position < getSize())
			return mListValues.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 获取当前选择项
	 * @return
	 */
	public Recipe getSelectItem(){
		// This returns null when the selection points at the trailing cell, or is -1 after the
		// last recipe was removed.
		return (Recipe) getItem(mSelectItem);
	}

	/**
	 * 获取数据长度
	 * @return
	 */
	public int getSize() {
		int count = 0;
		// A null list counts as zero recipes.
		if (mListValues != null)
			count = mListValues.size();

		return count;
	}

	/**
	 * item的控件
	 *
	 */
	private class GridViewHolder {
		/**
		 * 背景view
		 */
		private LinearLayout backLayout;
		/**
		 * 标记
		 */
		private ImageView flagIcon;
		/**
		 * 更多功能图标
		 */
		private ImageView moreIcon;
		/**
		 * 名称
		 */
		private TextView nameView;
		/**
		 * 温度
		 */
		private TextView tempView;
		/**
		 * 正常的layout
		 */
		private LinearLayout normalLayout;
		/**
		 * 自定义layout
		 */
		private LinearLayout moreLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflate = LayoutInflater.from(mContext);

		GridViewHolder holder = null;
		if (convertView == null) {
			convertView = inflate.inflate(R.layout.item_desir_grid, parent,
					false);
			holder = new GridViewHolder();
			holder.backLayout = (LinearLayout) convertView.findViewById(R.id.llBack);
			holder.flagIcon = (ImageView) convertView.findViewById(R.id.ivFlag);
			holder.moreIcon = (ImageView) convertView.findViewById(R.id.ivMore);
			holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			holder.tempView = (TextView) convertView.findViewById(R.id.tvTemp);
			holder.normalLayout = (LinearLayout) convertView.findViewById(R.id.llNormal);
			holder.moreLayout = (LinearLayout) convertView.findViewById(R.id.llMore);

			convertView.setTag(holder);
		}

		final Recipe model = (Recipe) getItem(position);
		holder = (GridViewHolder) convertView.getTag();
		int back  = R.drawable.background_desir_gird_normal ;

		// A null model means this is the trailing cell.
		if (model != null) {
			holder.moreLayout.setVisibility(View.GONE);
			holder.moreIcon.setVisibility(View.VISIBLE);
			holder.normalLayout.setVisibility(View.VISIBLE);
			// Only the cell whose position equals the selection gets the selected background.
			boolean isSelectItem = (position == mSelectItem);
			if (isSelectItem) {
				back  = R.drawable.background_desir_gird_select ;
			}

			holder.backLayout.setBackgroundResource(back);
			holder.flagIcon.setImageResource(MeatHelper.getMeatImage(model));
			holder.nameView.setText(MeatHelper.getItemName(mContext, model));
			final ArrayList<Step> steps = model.getSteps();
			// The recipe's current step index must be a valid index into its steps.
			Step currentStep = steps
					.get(model.getCurrentStep());
			holder.tempView.setText(TempUtils.getTemperatureText(mContext, currentStep));

			holder.tempView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// A recipe with one step or fewer opens the normal editor; more steps open the
					// special editor.
					if (steps.size() <= 1 ) {
						((DesiredTempManagerActivity) mContext)
								.showEditMeatNormalActivity(model);
					} else {
						((DesiredTempManagerActivity) mContext)
								.showEditMeatSpecialActivity(model);
					}
				}
			});

		} else {
			holder.moreLayout.setVisibility(View.VISIBLE);
			holder.normalLayout.setVisibility(View.GONE);
			// The trailing cell always gets the normal background, even if the selection points at
			// it.
			holder.backLayout.setBackgroundResource(R.drawable.background_desir_gird_normal);
		}

		//增加动画
		AnimationDrawable moreAnim = (AnimationDrawable) holder.moreIcon.getBackground();
		moreAnim.setOneShot(false);
		moreAnim.start();

		return convertView;
	}

	/**
	 * A null model returns without a refresh. Only the first recipe with a matching id is selected
	 * and has its step copied; with no match the selection stays as it was.
	 */
	public void initialItemSelect(Recipe model) {
		if(model==null){
			return ;
		}
		for (int i=0;i<mListValues.size();i++) {
			Recipe value = mListValues.get(i);
			if (value.getId() == model.getId()) {
				value.setCurrentStep(model.getCurrentStep());
				setSelectItem(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * 删除数据
	 * @param model
	 */
	public void removeFromList(Recipe model) {
		ArrayList<Recipe> listValues = new ArrayList<Recipe>();
		listValues.addAll(mListValues);

		// Iterating a copy lets entries be removed from the real list during the loop. Every
		// recipe with the same id is removed, and one before the selection moves it back a cell.
		for (Recipe value : listValues) {
			if (value.getId() == model.getId()) {
				// For example, with [A, B, C] and C selected at 2, removing B at index 1 moves the
				// selection to 1, so it stays on C. Removing the selected recipe leaves the index
				// as it is, so the selection moves to the next recipe, or is clamped at the end.
				if (mListValues.indexOf(value) < mSelectItem)
					mSelectItem--;
				mListValues.remove(value);
			}
		}
		adjustSelectItem();
		notifyDataSetChanged();
	}

	/**
	 * 设置数据
	 * @param listValues
	 */
	public void setList(ArrayList<Recipe> listValues) {
		mListValues = listValues;
	}

	/**
	 * 设置选择
	 * @param idx
	 */
	public void setSelectItem(int idx) {
		// No refresh is done here; callers such as initialItemSelect call notifyDataSetChanged
		// afterwards.
		mSelectItem = idx;
		adjustSelectItem();
	}

	/**
	 * 设置选择子项
	 * @param model
	 * @param idx
	 */
	public void setSelectSubItem(Recipe model, int idx) {
		// The step index is not checked here; getView later reads the steps list at that index.
		for (Recipe value : mListValues) {
			if (value.getId() == model.getId()) {
				value.setCurrentStep(idx);
			}
		}
		notifyDataSetChanged();
	}

}
