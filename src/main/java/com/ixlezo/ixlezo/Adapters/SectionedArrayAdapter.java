/*
 * Binds a list of appointment JSON strings to rows showing a time, title, service and status
 * color, with a date header above the first row and above each row whose date differs from the row
 * before it. getView reuses inflated rows through a StringHolder kept in the row tag, parses the
 * item's JSON, takes the header decision from a per-position cache in rowStates, then fills the
 * views. The cache is reset in notifyDataSetChanged, so it has one slot per current item and is
 * worked out again after the list changes.
 */
package com.ixlezo.ixlezo.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlezo.ixlezo.Objects.Times;
import com.ixlezo.ixlezo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionedArrayAdapter extends ArrayAdapter<String> {
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_SECTIONED_CELL = 1;
    private static final int STATE_REGULAR_CELL = 2;
    private static final String tag = "SectionedArrayAdapter";
    private Context context;
    private int layoutResourceId;
    /**
     * Same list object handed to the superclass, so getView reads the same items the base adapter
     * counts.
     */
    private ArrayList<String> appointments;
    /**
     * One slot per position: STATE_UNKNOWN (the zero each slot starts with) until getView first
     * decides, then STATE_SECTIONED_CELL or STATE_REGULAR_CELL, so the previous row need not be
     * parsed again.
     */
    private int[] rowStates;

    public SectionedArrayAdapter(Context context, int layoutResourceId,
            ArrayList<String> appts) {
        super(context, layoutResourceId, appts);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.appointments = appts;
        this.rowStates = new int[appts.size()];
    }
    
    @Override
    public void notifyDataSetChanged() {
    	super.notifyDataSetChanged();
    	// Reallocated after the base refresh so its length follows the list and every position is
    	// decided again, since an insertion or removal can move where the dates change.
    	this.rowStates = new int[appointments.size()];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        StringHolder holder = null;

        // A fresh row is inflated and its child views looked up once; recycled rows get them back
        // from the tag.
        if (row == null) {
            // The context must be an Activity here, or this cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);            
            
            holder = new StringHolder();
            holder.separator = (TextView) row.findViewById(R.id.separator);
            holder.apptStatusIndicator = row.findViewById(R.id.apptStatusIndicator);
            holder.txtTime = (TextView) row.findViewById(R.id.txtTime);
            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtSubTitle = (TextView) row.findViewById(R.id.txtSubTitle);
            
            if (position == 2) {
            	holder.separator.setVisibility(View.GONE);
            }  
                      
            row.setTag(holder);
        } else {
            holder = (StringHolder) row.getTag();
        }

        String date = "";
        String apptStatusColor = "#A8A8A8";
        String time = "";
        String title = "";
        String descripton = "";

        try {
            JSONObject jsonobject = new JSONObject(appointments.get(position));
            
            date = convertDate(jsonobject.getString("date"));
            apptStatusColor = jsonobject.getString("appointmentStatusColor");
            time = jsonobject.getString("apptST");
            title = jsonobject.getString("apptLabel");
            descripton = jsonobject.getString("service");
        }
        catch (JSONException e) {
            Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
            date = "";
            apptStatusColor = "#A8A8A8";
            title = "";
            descripton = "";
            time = "";
        }

        boolean shouldHaveSeparator = false;

        switch (rowStates[position]) {
        case STATE_SECTIONED_CELL:
            shouldHaveSeparator = true;
            break;
        case STATE_REGULAR_CELL:
            shouldHaveSeparator = false;
            break;
        // First visit to this position: the result is worked out and stored below, so later
        // scrolling reuses it.
        default:
            if (position == 0) {
                shouldHaveSeparator = true;
            } else {
                /*
                 * A new section starts where the date differs from the
                 * previous row's date.
                 */
            	String prevDate = "";
            	
            	try {
                    JSONObject jsonobject = new JSONObject(appointments.get(position - 1));
                    
                    prevDate = convertDate(jsonobject.getString("date"));
                }
                catch (JSONException e) {
                    Log.e(tag, "Couldn't parse JSON result: " + e.getMessage());
                }

                if (!date.equals(prevDate)) {
                	shouldHaveSeparator = true;
                }
            }

            rowStates[position] = shouldHaveSeparator ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
        }

        if (shouldHaveSeparator) {
            holder.separator.setVisibility(View.VISIBLE);
            holder.separator.setText(date);
        } else {
            holder.separator.setVisibility(View.GONE);
        }

        // mutate() gives this view its own drawable state, so setting the color does not tint
        // other rows that share the same background resource.
        GradientDrawable apptBackgroundDrawable = (GradientDrawable)holder.apptStatusIndicator.getBackground().mutate();
        
        convertColor(apptBackgroundDrawable, apptStatusColor);
        
        // When Times reports 24, the stored time goes through its conversion; any other value
        // shows the time as stored.
        if (Times.getTimeFormate(context) == 24) {
        	holder.txtTime.setText(Times.convert24HoursMinTimeFormate(time));
        } else {
        	holder.txtTime.setText(time);
        }
        
        holder.txtTitle.setText(title);
        holder.txtSubTitle.setText(descripton);
        
        return row;
    }
    
    /**
     * Turns an eight-digit yyyyMMdd string into a header such as weekday, abbreviated month,
     * two-digit day and year, using the default locale. A date that does not parse is shown as
     * it came.
     */
    private String convertDate(String oldDate) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	
    	Date date = null;
		try {
			date = sdf.parse(oldDate);
		} catch (ParseException e) {
			Log.e(tag, "Couldn't set date: " + e.getMessage());
			return oldDate;
		}	
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
    	
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM dd, yyyy");
		
		return formatter.format(cal.getTime());
    }
    
    /**
     * Reads a #RRGGBB string by fixed character positions and paints the drawable fully opaque;
     * for the default #A8A8A8, r, g and b are each 0xA8 = 168. A string shorter than seven
     * characters, or one with non-hex digits, throws, and nothing here catches it.
     */
    private void convertColor(GradientDrawable apptBackgroundDrawable,
    		String apptStatusColor) {
        int r = Integer.parseInt(apptStatusColor.substring(1, 3), 16);
        int g = Integer.parseInt(apptStatusColor.substring(3, 5), 16);
        int b = Integer.parseInt(apptStatusColor.substring(5, 7), 16);
        
        apptBackgroundDrawable.setColor(Color.argb(
        		255, r, g, b));
        
        apptBackgroundDrawable.invalidateSelf();
    }

    /**
     * Child views of one row, kept in the row's tag so recycled rows skip findViewById.
     */
    static class StringHolder {
        private TextView separator;
        private View apptStatusIndicator;
        private TextView txtTime;
        private TextView txtTitle;
        private TextView txtSubTitle;
    }
}
