/*
 * Draws a six-week month calendar under a weekday header. It shades days outside the month, days
 * off and today, and gives each scheduled day a small vertical agenda bar with one segment per
 * slot, coloured by reservation and fullness. SetConfig must run before drawing. It parses the
 * start date, backs up to the preceding Sunday, indexes the slots per day and sorts the schedules
 * into slot counts and days off. onMeasure takes the full parent size and derives cell sizes.
 * onDraw walks the 42 cells from that Sunday and fills rectArray and cellDatesArray, so both are
 * meaningful only after a draw.
 */
package com.ixlezo.ixlezo.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ixlezo.ixlezo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomMAPTSMonthView extends View
{
	//Constants
	private static final String tag = "CustomAppointmentsMonthView";
	
	//Public
	public RectF[] rectArray;
	/**
	 * The yyyyMMdd date of each cell, at the same index as rectArray. It is rebuilt on every draw.
	 */
	public ArrayList<String> cellDatesArray;
	public ArrayList<String> appointmentDaysArray;
	/**
	 * Schedule dates that are in daysOff or have a slot count of 0.
	 */
	public ArrayList<String> daysOffArray;
	
	//Private
	//Settings
	private int fontHeight;
	private int smallFontHeight;
	private float headerHeight;
	private int halfFontHeight;
	private float halfHeaderHeight;
	
	//Objects
	private Paint canvasBackground;
	private Paint headerBackground;
	private Paint headerText;
	
	private Paint dayHeaderBackground;
	private Paint dayHeaderRectangle;
	private Paint dayHeaderText;

	private Paint dayRectangle;
	private Paint dayRectangleFilled;
	private Paint dayText;
	
	private Paint outsideMonthBackground;
	private Paint todayBackground;
	private Paint dayOffBackground;
	
    /**
     * Starts on Sunday to match the grid, which SetConfig aligns to a Sunday.
     */
    private String[] days = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"}; 
    private SimpleDateFormat df;
    private Calendar cal;
    private Calendar today;
    private String todayAP;
    /**
     * Calendar month (0-based) of the start date; cells in any other month get the grey fill.
     */
    private int currentMonth;
	public ArrayList<String> daysOff;
	/**
	 * Last date (yyyyMMdd) that gets a real rectangle; later cells get an empty one.
	 */
	private String lastDay;
	
	//Variables
	private int parentWidth;
	private int parentHeight;
	private float cellWidth;
	private float cellHeight;
	private Context mContext;
	/**
	 * Date to number of slots scheduled that day. Only non-zero counts are stored, since onDraw
	 * divides by it.
	 */
	private Map<String, Float> scheduleIncrement;
	/**
	 * Keyed "yyyyMMdd-n", where n is the slot's position within its date run. The value is
	 * {slotsOccupied, num_appts_per_slot, reserved}.
	 */
	private Map<String, Integer[]> slotsByDay;

	
	public CustomMAPTSMonthView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mContext = context;
		fontHeight = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeight);		
		smallFontHeight = mContext.getResources().getDimensionPixelSize(R.dimen.smallFontHeight);
		headerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.headerHeight);
		halfFontHeight = fontHeight / 2;
		halfHeaderHeight = headerHeight / 2;

		canvasBackground = new Paint();
		canvasBackground.setStyle(Paint.Style.FILL);
		canvasBackground.setAntiAlias(true);
		canvasBackground.setColor(Color.WHITE);
		  
		//monthHeader
		headerBackground = new Paint();
		headerBackground.setStyle(Paint.Style.FILL);
		headerBackground.setAntiAlias(true);
		headerBackground.setColor(Color.BLACK);

		headerText = new Paint();
		headerText.setStyle(Paint.Style.FILL);
		headerText.setAntiAlias(true);
		headerText.setTextSize(fontHeight);
		headerText.setColor(Color.WHITE);
		
		//dayHeader
		dayHeaderBackground = new Paint();
		dayHeaderBackground.setStyle(Paint.Style.FILL);
		dayHeaderBackground.setAntiAlias(true);
		dayHeaderBackground.setColor(Color.LTGRAY);
		
		dayHeaderRectangle = new Paint();
		dayHeaderRectangle.setStyle(Paint.Style.FILL);
		dayHeaderRectangle.setAntiAlias(true);
		dayHeaderRectangle.setColor(Color.TRANSPARENT);
		
		dayHeaderText = new Paint();
		dayHeaderText.setStyle(Paint.Style.FILL);
		dayHeaderText.setAntiAlias(true);
		dayHeaderText.setTextSize(smallFontHeight);
		dayHeaderText.setColor(Color.BLACK);
		
		//dayRectangle
		dayRectangle = new Paint();
		dayRectangle.setStyle(Paint.Style.STROKE);
		dayRectangle.setAntiAlias(true);
		dayRectangle.setColor(Color.BLACK);
		
		//dayRectangleFilled
		dayRectangleFilled = new Paint();
		dayRectangleFilled.setStyle(Paint.Style.FILL);
		dayRectangleFilled.setAntiAlias(true);
		dayRectangleFilled.setColor(Color.argb(255, 0, 0 , 255));
		
		//number Text
		dayText = new Paint();
		dayText.setStyle(Paint.Style.FILL);
		dayText.setAntiAlias(true);
		dayText.setTextSize(fontHeight);
		dayText.setColor(Color.BLACK);
		
		//outsideMonthBackground
		outsideMonthBackground = new Paint();
		outsideMonthBackground.setStyle(Paint.Style.FILL);
		outsideMonthBackground.setAntiAlias(true);
		outsideMonthBackground.setColor(Color.argb(255, 224, 224, 224));
		
		//todayBackground
		todayBackground = new Paint();
		todayBackground.setStyle(Paint.Style.FILL);
		todayBackground.setAntiAlias(true);
		todayBackground.setColor(Color.argb(255, 255,146, 0));
		
		//dayOffBackground
		dayOffBackground = new Paint();
		dayOffBackground.setStyle(Paint.Style.FILL);
		dayOffBackground.setAntiAlias(true);
		dayOffBackground.setColor(Color.argb(255, 176, 176, 176));
	}
	
	/**
	 * A startDate that fails to parse is only logged, leaving date null before cal.setTime.
	 */
	public void SetConfig(String startDate, String lastDay, 
			List<Map<String, String>> slots, List<Map<String, String>> schedules, 
			ArrayList<String> daysOff, int pass) 
	{
		this.lastDay = lastDay;
		this.daysOff = daysOff;
		
		df = new SimpleDateFormat("yyyyMMdd");
		             	
		Date date = null;
		try 
		{
			date = df.parse(startDate); 
		} 
		catch (ParseException e) 
		{
			Log.e(tag, "Couldn't set date: " + e.getMessage());
		}
		
		cal	= Calendar.getInstance();
		cal.setTime(date);
		currentMonth = cal.get(Calendar.MONTH);
		// DAY_OF_WEEK is 1 for Sunday, so this backs up to the Sunday on or before the start. A
		// Wednesday (4) moves back 3 days.
		cal.add(Calendar.DAY_OF_MONTH, (-cal.get(Calendar.DAY_OF_WEEK) + 1));

		today	= Calendar.getInstance();
		todayAP	= df.format(today.getTime());

	    rectArray = new RectF[42];
	    cellDatesArray = new ArrayList<String>();
	    daysOffArray = new ArrayList<String>();
	    scheduleIncrement = new HashMap<String, Float>();
	    slotsByDay = new HashMap<String, Integer[]>();
	    
	    //Start with the slots for the Background Color
		int count = 0;
		String lastDate = "";
		for (Map<String, String> slot : slots) 
		{
			String slotDate = slot.get("date");
			if (!slotDate.equals(lastDate)) 
			{
				// The index restarts at 0 on each new date. A date that reappears after another
				// date restarts at 0 and overwrites the earlier keys.
				count = 0;
				lastDate = slotDate;
			}
			int slotsOccupied = Integer.parseInt(slot.get("slotsOccupied"));
			int appointmentsPerSlot = Integer.parseInt(slot.get("num_appts_per_slot"));
			int reserved = Integer.parseInt(slot.get("reserved"));
			//create the array
			//add it
			Integer temp[] = new Integer[3];
			temp[0] = slotsOccupied;
			temp[1] = appointmentsPerSlot;
			temp[2] = reserved;
			slotsByDay.put(slotDate + "-" + Integer.toString(count), temp);
			count++;
		}
		
		// On pass 2 the view is marked for redraw and the cell sizes are recomputed from the last
		// measured width and height.
		if 	(pass == 2) 
		{
		    invalidate();
			calculateRectangles();
		}
				
		for (Map<String, String> schedule : schedules) 
		{
			String scheduleDate = schedule.get("date");
			float slotCount = Float.parseFloat(schedule.get("count"));
			
			// The daysOff list wins over any slot count, and a count of 0 is also treated as a day
			// off.
			if (daysOff.contains(scheduleDate)) 
			{
				daysOffArray.add(scheduleDate);
			}
			else if (slotCount != 0) 
			{
				scheduleIncrement.put(scheduleDate, slotCount);
			}
			else 
			{
				daysOffArray.add(scheduleDate);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//dimensions passed in are for the parent-most containing view
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Takes the whole size offered by the parent rather than wrapping content.
		setMeasuredDimension(parentWidth, parentHeight);
		calculateRectangles();
	}
	
	private void calculateRectangles()
	{
		// Seven columns and six rows below the header. For example, a 700 by 660 view with a 60
		// header gives 100 by 100 cells.
		cellWidth = parentWidth/7.0F;
		cellHeight = (parentHeight - headerHeight)/6;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.save();

		// now do the rest of the canvas
		canvas.drawPaint(canvasBackground);

		//Draw the days bar here
		canvas.drawRect(0, 0, parentWidth, headerHeight, dayHeaderBackground);

		for (int i = 0; i < 7; i++) 
		{
			RectF rect = new RectF(i * cellWidth , 0, (i * cellWidth) + cellWidth, headerHeight);
			canvas.drawRect(rect, dayHeaderRectangle);	
			// Centres each day name horizontally and places its baseline half a font below the
			// header's middle.
			canvas.drawText(days[i], rect.left + ((cellWidth/2) - dayHeaderText.measureText(days[i])/2) , rect.top + halfHeaderHeight + halfFontHeight, dayHeaderText);
		}		

		//Now start array
		int week = 0;
		float weekTop = headerHeight;
		// 42 cells are six full weeks. Any month fits: at most 6 leading days plus 31 days is 37.
		// Each cell advances cal by one day, from the grid's first Sunday that SetConfig worked out.
		Calendar cal = (Calendar) this.cal.clone();
		cellDatesArray.clear();
		for (int i = 0; i < 42; i++) 
		{
			String currentDate;
			
			currentDate	= df.format(cal.getTime());
			
			//check to see if we need to move row
			if (week == 7) 
			{
				weekTop += cellHeight;
				week = 0;
			}
			
			RectF rect;
			if (week == 0) 
			{
				//first one go from -1 to the right
				rect = new RectF(-1 , weekTop, (week * cellWidth) + cellWidth,  weekTop + cellHeight);
			}
			else if (week == 6) 
			{
				//last one to parentWidth + 1
				rect = new RectF(week * cellWidth , weekTop, parentWidth + 1,  weekTop + cellHeight);
			}
			else 
			{
				rect = new RectF(week * cellWidth , weekTop, (week * cellWidth) + cellWidth,  weekTop + cellHeight);
			}
			
			//dates after the last day get an empty rect
			if (Integer.parseInt(currentDate) <= Integer.parseInt(lastDay)) 
			{
				rectArray[i] = rect;
			}
			else 
			{
				rectArray[i] = new RectF(0,0,0,0);
			}
	        
			//Check to see if this rect is in the current month
	        if (cal.get(Calendar.MONTH) != currentMonth) 
	        {
		        //Need to flood fill rectangle with color
	        	canvas.drawRect(rect, outsideMonthBackground);
			}
	        
	        //Now check to see if this date is a day off
			if (daysOffArray.contains(currentDate)) 
			{
				canvas.drawRect(rect, dayOffBackground);		
			}

	        //Now Check to see if this date is today
	        if (todayAP.equals(currentDate)) 
	        {
				canvas.drawRect(rect, todayBackground);
			}

			//now render the foreground
			canvas.drawRect(rect, dayRectangle);	
			//date
			canvas.drawText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)), rect.left + 10, rect.bottom - 10, dayText);	

			//agenda bar
			RectF agendaRect = new RectF(rect.right - 25, rect.top + 15, rect.right - 15, rect.bottom - 8);
			float agendaRectHeight = agendaRect.bottom - agendaRect.top - 10;
			
			if (scheduleIncrement.containsKey(currentDate)) 
			{
				float slotCount = scheduleIncrement.get(currentDate);
				//how much box do we get?
				float agendaSlotHeight = agendaRectHeight/slotCount;
				
				//Now check for the day's slots
				for (String key : slotsByDay.keySet()) 
				{
					// Keys are matched on their first 8 characters, and the text after the dash
					// (from index 9) is the slot's position within the day.
					if (key.substring(0, 8).equals(currentDate)) 
					{
						float position = Float.parseFloat(key.substring(9));

						Integer temp[] = slotsByDay.get(key);
						int slotsOccupied = temp[0];
						int appointmentsPerSlot = temp[1];
						int reserved = temp[2];
						
						// Position 2 with 22.3-pixel segments starts 44.6 pixels plus the 5-pixel
						// margin below the bar's top.
						float startPosition = (agendaSlotHeight * position) + agendaRect.top + 5;
						float endPosition = startPosition + agendaSlotHeight;
						
						RectF apptRect = new RectF(agendaRect.left, startPosition,  agendaRect.right, endPosition);
				        // Reserved segments are grey, segments with free places are left unfilled,
				        // and full ones are solid blue.
				        if(reserved == 1 )
				        {
				        	dayRectangleFilled.setColor(Color.argb(255, 168, 168, 168));
				        }
				        else if (slotsOccupied < appointmentsPerSlot)
				        {
				        	dayRectangleFilled.setColor(Color.TRANSPARENT);
				        }
				        else 
				        {
				        	dayRectangleFilled.setColor(Color.argb(255, 0, 0 , 255));
				        }
						canvas.drawRect(apptRect, dayRectangleFilled);	
					}					
				}
				//now draw the outside box
				canvas.drawRoundRect(agendaRect, 5, 5, dayRectangle);	
			}
			
			cellDatesArray.add(currentDate);			
			// Advances one day per cell, which carries the grid across month ends into the
			// following month.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		    week++; 
		}
		canvas.restore();
	}
}
