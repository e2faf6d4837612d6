/*
 * Shows one row per recipe with its icon, name and the temperatures of its current step, and
 * tracks one selected row by position. Changes from callers find recipes by id, update the stored
 * list and then refresh the view. getView reads each stored recipe's current step again every time
 * it binds a row. After removals and explicit selection, adjustSelectItem pulls the selection
 * index back inside the list.
 */
package com.calmetia.ble.cloudbbq.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.DesiredTempManagerActivity;
import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Step;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

import java.util.ArrayList;

public class TemperatureSetListAdapter extends BaseAdapter {

    private final Activity mContext;
    /**
     * Held by reference: the constructor and setList store the caller's list itself, so changes
     * made outside show up in the rows at the next refresh.
     */
    private ArrayList<Recipe> mListValues;
    /**
     * Position of the selected row, not a recipe id; it starts at 0 and removeFromList shifts it
     * so it keeps pointing at the same recipe.
     */
    private int mSelectItem;

    public TemperatureSetListAdapter(final Activity c,
            final ArrayList<Recipe> values) {
        mContext = c;
        mListValues = new ArrayList<Recipe>();

        mListValues = values;
        mSelectItem = 0;
    }

    /**
     * Only an index past the end is changed, to the last row; on an empty list that gives -1, and
     * negative values are left alone.
     */
    private void adjustSelectItem() {
        if (mSelectItem >= mListValues.size()) {
            mSelectItem = mListValues.size() - 1;
        }
    }

    public void addToList(Recipe recipe) {
        mListValues.add(recipe);
        notifyDataSetChanged();
    }

    /**
     * copies the current step's temperatures of the given recipe into the matching list item
     */
    public void editItemFromList(Recipe recipe) {
        ArrayList<Recipe> lst = new ArrayList<Recipe>();
        lst.addAll(mListValues);

        for (Recipe r : lst) {
            // Matches by id, so every row with that id is updated, but only the three temperatures
            // of that row's own current step change, copied from the passed recipe's current step,
            // which may sit at a different index.
            if (r.getId() == recipe.getId()) {
                // get the step being edited
                Step stepEdited = r.getSteps().get(r.getCurrentStep());

                Step stepNew = recipe.getSteps().get(recipe.getCurrentStep());
                stepEdited.setTargetTemp(stepNew.getTargetTemp());
                stepEdited.setUpperLimit(stepNew.getUpperLimit());
                stepEdited.setLowerLimit(stepNew.getLowerLimit());
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListValues.size();
    }

    @Override
    public Object getItem(int index) {
        return mListValues.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row position is the id, so ids shift when rows are added or removed.
        return index;
    }

    /**
     * The index is not checked here, so this reads from the list with whatever mSelectItem holds.
     */
    public Recipe getSelectItem() {
        return (Recipe) getItem(mSelectItem);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Only a fresh row is inflated and has its child views cached; a recycled convertView
        // already carries its ViewHolder in its tag.
        if (null == convertView) {
            view = inflater.inflate(R.layout.item_desir, parent, false);
            holder = new ViewHolder();

            holder.checkIcon = (ImageView) view.findViewById(R.id.ivChoose);
            holder.flagIcon = (ImageView) view.findViewById(R.id.ivFlag);
            holder.moreIcon = (ImageView) view.findViewById(R.id.ivMore);
            holder.nameText = (TextView) view.findViewById(R.id.tvName);
            holder.tempText = (TextView) view.findViewById(R.id.tvTemp);
            holder.customView = view.findViewById(R.id.vCust);
            holder.defaultView = view.findViewById(R.id.vDefault);

            view.setTag(holder);
        }

        final Recipe recipe = (Recipe) getItem(position);

        holder = (ViewHolder) view.getTag();

        // set state image
        if (position == mSelectItem) {
            holder.checkIcon.setImageResource(R.mipmap.m_check);
        } else {
            holder.checkIcon.setImageResource(R.mipmap.m_uncheck);
        }

        holder.flagIcon.setImageResource(MeatHelper.getMeatImage(recipe));
        holder.nameText.setText(MeatHelper.getItemName(mContext, recipe));

        final ArrayList<Step> subSteps = recipe.getSteps();
        // Assumes currentStep is a valid index into this recipe's steps.
        Step step = subSteps.get(recipe.getCurrentStep());
        holder.tempText.setText(TempUtils.getTemperatureText(mContext, step));
        // The more icon marks recipes with several steps, the same condition under which the click
        // handler below opens the activity's modify popup.
        if (subSteps.size() > 1) {
            holder.moreIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.moreIcon.setVisibility(View.GONE);
        }

        // A new listener is set on every bind so a recycled row never keeps the previous recipe's
        // handler; the cast needs the adapter's activity to be a DesiredTempManagerActivity.
        holder.tempText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subSteps.size() <= 1) return;

                ((DesiredTempManagerActivity) mContext).showModifyPopupWindow(recipe);
            }
        });

        if (recipe.isBuiltIn()) {
            holder.customView.setVisibility(View.GONE);
            holder.defaultView.setVisibility(View.VISIBLE);
        } else {
            holder.customView.setVisibility(View.VISIBLE);
            holder.defaultView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Copies the given recipe's current step onto the first row with the same id and selects that
     * row; a null recipe returns before any refresh, while no match keeps the selection but still
     * refreshes.
     */
    public void initialItemSelect(final Recipe recipe) {
        if (recipe == null) return;

        for(int i = 0; i < mListValues.size(); ++i) {
            Recipe r = mListValues.get(i);
            if (r.getId() == recipe.getId()) {
                r.setCurrentStep(recipe.getCurrentStep());
                setSelectItem(i);
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Example: selection 3; removing the recipe at row 1 moves it to 2, while removing row 3
     * itself leaves it at 3, which now shows the next recipe or is clamped to the last row.
     */
    public void removeFromList(Recipe recipe) {
        // The loop walks a copy because rows are removed from mListValues inside it.
        ArrayList<Recipe> lst = new ArrayList<Recipe>();
        lst.addAll(mListValues);

        for (Recipe r : lst) {
            if (r.getId() == recipe.getId()) {
                if (mListValues.indexOf(r) < mSelectItem) {
                    mSelectItem--;
                }
                mListValues.remove(r);
            }
        }

        // A row removed before the selection moves it back one, so it stays on its recipe.
        adjustSelectItem();
        notifyDataSetChanged();
    }

    /**
     * Neither refreshes the view nor clamps the selection to the new list's size.
     */
    public void setList(ArrayList<Recipe> list) {
        mListValues = list;
    }

    /**
     * No refresh happens here; initialItemSelect refreshes after calling it.
     */
    public void setSelectItem(int position) {
        mSelectItem = position;
        adjustSelectItem();
    }

    /**
     * stepIdx is not range-checked, and getView later uses it as an index into the steps.
     */
    public void setSelectSubItem(Recipe recipe, int stepIdx) {
        for (Recipe r : mListValues) {
            if (r.getId() == recipe.getId()) {
                r.setCurrentStep(stepIdx);
            }
        }
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private ImageView checkIcon;
        private ImageView flagIcon;
        private ImageView moreIcon;
        private TextView nameText;
        private TextView tempText;
        private View customView;
        private View defaultView;
    }
}
