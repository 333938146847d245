package com.ixlezo.ixlezo.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.ixlezo.ixlezo.Objects.Items;

import java.util.ArrayList;

/**
 * Multi-choice list: each row shows an item's name, ticked when the item is checked.
 */
public class ItemSelectedAdapter extends ArrayAdapter<Items> {
	private static final int layoutResourceId = android.R.layout.simple_list_item_multiple_choice;
	private Activity context;
	private ArrayList<Items> items;

	public ItemSelectedAdapter(Activity context, ArrayList<Items> items) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		ItemHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ItemHolder();
			holder.txtName = (CheckedTextView) row.findViewById(android.R.id.text1);

			row.setTag(holder);
		} else {
			holder = (ItemHolder) row.getTag();
		}

		Items item = items.get(position);
		holder.txtName.setText(item.getName());
		holder.txtName.setChecked(item.isCheckbox());

		return row;
	}

	/**
	 * Flips the checked state of the item at position and redraws the list.
	 */
	public void setCheckBox(int position) {
		Items item = items.get(position);
		item.setCheckbox(!item.isCheckbox());
		notifyDataSetChanged();
	}

	/**
	 * All items, checked or not, in row order.
	 */
	public ArrayList<Items> getAllData() {
		return items;
	}

	static class ItemHolder {
		private CheckedTextView txtName;
	}
}
