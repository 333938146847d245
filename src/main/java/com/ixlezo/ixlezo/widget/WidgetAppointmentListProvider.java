/*
 * Turns the row data in a list adapter intent into rows for the widget. The constructor copies the
 * string-list extras set by AppointmentListWidget and builds the items at once, so each factory
 * shows a fixed snapshot and new data reaches the screen only through a new factory. Slot extras
 * take priority: if slotST is present the slot lists are used with a white status strip, otherwise
 * the appointment lists with each appointment's own colour. The first row of each run of equal
 * dates carries a heading.
 */
package com.ixlezo.ixlezo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixlezo.ixlezo.R;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class WidgetAppointmentListProvider implements
		RemoteViewsService.RemoteViewsFactory {

	/**
	 * Rows in display order, built once in the constructor and read by getCount and getViewAt.
	 */
	private ArrayList<WidgetAppointmentListItem> listItemList = new ArrayList<WidgetAppointmentListItem>();
	private ArrayList<String> strings_appts=new ArrayList<String>();
    private ArrayList<String> apptdatetime=new ArrayList<String>();
    private ArrayList<String> appt_color=new ArrayList<String>();
    private ArrayList<String> appt_date=new ArrayList<String>();
    //Slots
    private ArrayList<String> slotST=new ArrayList<String>();
    private ArrayList<String> slotST_dt=new ArrayList<String>();
    private ArrayList<String> displaydate=new ArrayList<String>();
	private Context context = null;
	private int appWidgetId;
	/**
	 * Raw date of the previous row while grouping; it starts as an empty string, which matches no
	 * yyyyMMdd date, so the first row always gets a heading.
	 */
	String lastDate="";

	public WidgetAppointmentListProvider(Context context, Intent intent) {
		this.context = context;
		
		appWidgetId=Integer.valueOf(intent.getData().getSchemeSpecificPart())-AppointmentListWidget.random;
		strings_appts=intent.getStringArrayListExtra("appts");
		appt_date=intent.getStringArrayListExtra("appt_date");
		apptdatetime=intent.getStringArrayListExtra("apptdatetime");
		appt_color=intent.getStringArrayListExtra("appointmentStatusColor");
		slotST=intent.getStringArrayListExtra("slotST");
		slotST_dt=intent.getStringArrayListExtra("slotST_dt");
		displaydate=intent.getStringArrayListExtra("displaydate");
		populateListItem();
	}

	/**
	 * Example: dates A, A, B give headings on rows 0 and 2 only. Only neighbouring rows are
	 * compared, so equal dates that are not adjacent get a heading each time. Grouping compares
	 * the raw date list, while the shown heading comes from the formatted list at the same index.
	 */
	private void populateListItem() {
		// Only MAPTS intents carry slot extras, so their presence picks the mode.
		if(slotST!=null){
			for (int i = 0; i < slotST.size(); i++) {
				WidgetAppointmentListItem listItem = new WidgetAppointmentListItem();
				if(slotST_dt.get(i).equals(lastDate)){
					listItem.content=slotST.get(i);
					listItem.status_color="#FFFFFF";						
	
				}
				else{
				listItem.heading = displaydate.get(i);
				listItem.content=slotST.get(i);
				listItem.status_color="#FFFFFF";
				}
				lastDate=slotST_dt.get(i);
				listItemList.add(listItem);
			}
		}
		else{
			for (int i = 0; i < strings_appts.size(); i++) {
				WidgetAppointmentListItem listItem = new WidgetAppointmentListItem();
				if(appt_date.get(i).equals(lastDate)){
					listItem.content=strings_appts.get(i);
					listItem.status_color=appt_color.get(i);	
	
				}
				else{
				listItem.heading = apptdatetime.get(i);
				listItem.content=strings_appts.get(i);
				listItem.status_color=appt_color.get(i);
				}
				lastDate=appt_date.get(i);
				listItemList.add(listItem);
			}
		}
		
	}

	@Override
	public int getCount() {
		return listItemList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	/**
	 * Every row uses one layout, so the heading view is set to GONE when the item has none and
	 * takes no space. The status strip colour goes through Color.parseColor, which needs a colour
	 * string such as #RRGGBB.
	 */
	@Override
	public RemoteViews getViewAt(int position) {

		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.widget_appointmentlist_listrow);
		WidgetAppointmentListItem listItem = listItemList.get(position);
		if(listItem.heading != null) {
			remoteView.setTextViewText(R.id.content, listItem.content);
			remoteView.setTextColor(R.id.content, Color.BLACK);
			remoteView.setViewVisibility(R.id.heading, View.VISIBLE);
			remoteView.setTextViewText(R.id.heading, listItem.heading);
			remoteView.setInt(R.id.status, "setBackgroundColor", Color.parseColor(listItem.status_color));
		}else{
			remoteView.setTextViewText(R.id.content, listItem.content);
			remoteView.setViewVisibility(R.id.heading, View.GONE);
			remoteView.setTextColor(R.id.content, Color.BLACK);
			remoteView.setInt(R.id.status, "setBackgroundColor", Color.parseColor(listItem.status_color));
		}
		return remoteView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {

	}

	@Override
	public void onDestroy() {

	}

}
