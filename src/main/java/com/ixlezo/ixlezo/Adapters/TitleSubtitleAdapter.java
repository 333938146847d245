/*
 * Supplies spinner rows that pair each title with the subtitle at the same index, building both
 * the closed spinner view and each drop-down row through getRow. Rows are inflated once from the
 * given layout and then reused, with a holder kept in the row's tag so the two text views are
 * looked up only at inflation.
 */
package com.ixlezo.ixlezo.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlezo.ixlezo.R;

import java.util.ArrayList;

/**
 * Spinner rows with a title and, below it, a subtitle. The two lists must be the same length
 * and aligned; an empty subtitle is hidden.
 */
public class TitleSubtitleAdapter extends ArrayAdapter<String> {
	private Context context;
	private int layoutResourceId;
	private ArrayList<String> titles;
	private ArrayList<String> subtitles;

	public TitleSubtitleAdapter(Context context, int layoutResourceId,
			ArrayList<String> titles, ArrayList<String> subtitles) {
		// The superclass gets only titles, so getCount and getItem come from that list; subtitles
		// is read by index alone in getRow.
		super(context, layoutResourceId, titles);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.titles = titles;
		this.subtitles = subtitles;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent);
	}

	private View getRow(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		TitleHolder holder = null;

		// A null convertView means no recycled row is available; the layout must contain txtTitle
		// and txtSubTitle for the holder to get its views.
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new TitleHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
			holder.txtSubTitle = (TextView) row.findViewById(R.id.txtSubTitle);

			row.setTag(holder);
		} else {
			holder = (TitleHolder) row.getTag();
		}

		holder.txtTitle.setText(titles.get(position));

		String subtitle = subtitles.get(position);
		holder.txtSubTitle.setText(subtitle);
		// Visibility is set in both branches because a recycled row may arrive with its subtitle
		// hidden from an earlier empty one.
		if (subtitle.length() == 0) {
			holder.txtSubTitle.setVisibility(View.GONE);
		} else {
			holder.txtSubTitle.setVisibility(View.VISIBLE);
		}

		return row;
	}

	static class TitleHolder {
		private TextView txtTitle;
		private TextView txtSubTitle;
	}
}
