/*
 * Draws a vertical, scrollable-height list of appointment slots, with a dark divider bar showing
 * the date above each run of slots that share a date, a "Prior Month's" bar on top and a "Next
 * Month's" bar at the bottom. SetConfig stores the slot maps and counts dividers and the widest
 * time label. onMeasure then sizes the view from those counts and rebuilds the rectangles in
 * calculateRectangles. onDraw walks the rectangles in slot order. The public rectangle arrays and
 * pixel positions exist only after a measure pass.
 */
package com.ixlezo.ixlezo.Views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ixlezo.ixlezo.Objects.Times;
import com.ixlezo.ixlezo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CustomMAPTSListView extends View
{
	//Constants
	private static final String tag = "CustomMAPTSListView";
	//Public
	public RectF[] rectArray;
	/**
	 * One rectangle per date run, in the same order as the slots; index matches dividerArray and
	 * dividerDatesArray.
	 */
	public RectF[] dividerRectArray;
	public RectF[] navRectArray;
	public ArrayList<String> dividerDatesArray;
	/**
	 * Y offset of the first divider whose date is today or later. It stays 0 when none is found; a
	 * found position is never 0 because layout starts at incrementHeight.
	 */
	public int todayPosition;
	/**
	 * Same as todayPosition, but measured against the scroll-to date passed to SetConfig.
	 */
	public int scrollToPosition;
	//Private

	//Settings
	private SharedPreferences apPreferences;
	private int fontHeight;
	private int incrementHeight;
	/**
	 * Three fifths of a row, used as the text baseline in the nav bars. Integer division runs
	 * first, so 52 gives (52 / 5) * 3 = 30.
	 */
	private int incrementHeight35;
	private int incrementHeightHalf;
	private int dividerHeight;
	private int dividerHeightHalf;
	private int leftPadding;
	private int topPadding;
	private int roundCornerRadius;
	/**
	 * Read from preferences with an empty default, so the nav labels can read just "Prior Month's
	 * ".
	 */
	private String appointmentTermPlural;
	
	//Objects
	private Paint canvasBackground;
	private Paint dividerBackground;
	private Paint dividerText;
	private Paint rectangleBorder;
	private Paint rectangleText;
	private Paint rectangleFill;
	private Paint circleFill;
	
	/**
	 * Each map needs date (yyyyMMdd), start_time, end_time, reserved, slotsOccupied and
	 * num_appts_per_slot. The numeric ones go through Integer.parseInt, so a missing or
	 * non-numeric value throws.
	 */
	private List<Map<String, String>> slots;
	private Context mContext;
	private ArrayList<String> dividerArray;
	
	//Variables
	private int parentWidth;
	private int parentHeight;
	/**
	 * Widest "start - end " label across all slots, so the occupancy labels line up in one column.
	 */
	private float maxTimeWidth;
	private int totalSlots;
	/**
	 * Counted in SetConfig for measuring, then recounted in calculateRectangles, where it doubles
	 * as the divider index.
	 */
	private int totalDividers;
	
	private String todayAP;
	private String scrollToDate;
	
	
	public CustomMAPTSListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mContext = context;
		fontHeight = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeight);		
		incrementHeight = mContext.getResources().getDimensionPixelSize(R.dimen.incrementHeight);	
		incrementHeight35 = (incrementHeight / 5) * 3;	
		incrementHeightHalf = incrementHeight / 2;
		dividerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.dividerHeight);	
		dividerHeightHalf = dividerHeight / 2;
		leftPadding = mContext.getResources().getDimensionPixelSize(R.dimen.leftPadding7);
		topPadding = mContext.getResources().getDimensionPixelSize(R.dimen.topPadding5);
		roundCornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.roundCornerRadius6);
		
		apPreferences = mContext.getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		appointmentTermPlural = apPreferences.getString("appts_name_plural", "");

		// Starts empty, so a measure and draw before SetConfig produce only the two nav bars.
		slots = new ArrayList<Map<String, String>>();
		
		dividerBackground = new Paint();
		dividerBackground.setStyle(Paint.Style.FILL);
		dividerBackground.setAntiAlias(true);
		dividerBackground.setColor(Color.DKGRAY);
		  
		dividerText = new Paint();
		dividerText.setStyle(Paint.Style.FILL);
		dividerText.setAntiAlias(true);
		dividerText.setTextSize(fontHeight);
		dividerText.setColor(Color.WHITE);
		dividerText.setTextSize(fontHeight);

		canvasBackground = new Paint();
		canvasBackground.setStyle(Paint.Style.FILL);
		canvasBackground.setAntiAlias(true);
		canvasBackground.setColor(Color.WHITE);

		rectangleBorder = new Paint();
		rectangleBorder.setStyle(Paint.Style.STROKE);
		rectangleBorder.setAntiAlias(true);
		rectangleBorder.setStrokeWidth(0);
		rectangleBorder.setColor(Color.BLACK);

		rectangleText = new Paint();
		rectangleText.setStyle(Paint.Style.FILL);
		rectangleText.setAntiAlias(true);
		rectangleText.setTextSize(fontHeight);
		rectangleText.setColor(Color.BLACK);

		rectangleFill = new Paint();
		rectangleFill.setStyle(Paint.Style.FILL);
		rectangleFill.setAntiAlias(true);
		
		circleFill = new Paint();
		circleFill.setStyle(Paint.Style.FILL);
		circleFill.setAntiAlias(true);
	}
	
	/**
	 * Keeps the given list itself, not a copy. The caller's later changes to it show up on the
	 * next measure and draw.
	 */
	public void SetConfig(List<Map<String, String>> slots, String listViewScrollTo) 
	{
		this.slots = slots;
		totalSlots = slots.size();
		
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Calendar today	= Calendar.getInstance();
		// yyyyMMdd strings compare numerically in the same order as the dates, which
		// calculateRectangles relies on.
		todayAP = df.format(today.getTime());
		scrollToDate = listViewScrollTo;
		

		//first we need to determine the dividers for the position in the list
		String lastDate = "";		
		// A divider is counted whenever a slot's date differs from the previous slot's. Slots must
		// therefore be grouped by date, and a date that reappears later gets a second divider.
		totalDividers = 0;
		maxTimeWidth = 0;
		for (Map<String, String> slot : slots) 
		{
			int startTime = Integer.parseInt(slot.get("start_time"));
			int endTime = Integer.parseInt(slot.get("end_time"));
			String slotST = Times.getSlotTime(startTime, false) + " - " + Times.getSlotTime(endTime, false) + " ";

			// Measured with the same paint onDraw uses, so the widths match what is drawn.
			float slotSTWidth = rectangleText.measureText(slotST);
			if (slotSTWidth > maxTimeWidth) 
			{
				maxTimeWidth = slotSTWidth;
			}
			
			String date = slot.get("date");
			if (!date.equals(lastDate)) 
			{
				totalDividers++;
			}
			lastDate = date;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//dimensions passed in are for the parent-most containing view
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		//calculate new height
		setMeasuredDimension(parentWidth, (totalSlots * incrementHeight) + (totalDividers * dividerHeight) + (incrementHeight * 2));
		//recalculate the rectangle array
		calculateRectangles();
	}
	
	private void calculateRectangles()
	{
		// Rectangles run from -1 to parentWidth + 1, so their left and right stroke edges fall
		// outside the view and only the horizontal lines show.
		navRectArray = new RectF[2];
		rectArray = new RectF[slots.size()];
		dividerRectArray = new RectF[totalDividers];
		
		//Set the initial position
		float lastBottom = incrementHeight;
		int count = 0;
		String lastDate = "";
		dividerArray = new ArrayList<String>();
		dividerDatesArray = new ArrayList<String>();
		
		//set the default
		totalDividers = 0;
		todayPosition = 0;
		scrollToPosition = 0;
		
		RectF navRectTop = new RectF(-1, 0, parentWidth + 1, incrementHeight);
		navRectArray[0] = navRectTop;
		
		for (Map<String, String> map : slots) 
		{
			String date = map.get("date");
			//create a divider whenever the date changes
			if (!date.equals(lastDate)) 
			{
				// Only the first divider at or after today sets the position; the == 0 check stops
				// later dividers from overwriting it.
				if ((Integer.parseInt(date) >= Integer.parseInt(todayAP)) && (todayPosition == 0)) 
				{
					todayPosition = (int) lastBottom;
				}
				
				// scrollToDate is parsed whenever there is at least one slot, so a null or
				// non-numeric value throws here.
				if ((Integer.parseInt(date) >= Integer.parseInt(scrollToDate)) && (scrollToPosition == 0)) 
				{
					scrollToPosition = (int) lastBottom;
				}
				
				dividerArray.add(convertDate(date));
				dividerDatesArray.add(date);
				dividerRectArray[totalDividers] = new RectF(-1, lastBottom, parentWidth + 1, lastBottom + dividerHeight);
				totalDividers++;
				lastBottom += dividerHeight;
			}
			lastDate = date;
			
	        // The slot row starts at lastBottom, which already includes any divider just added
	        // above it.
	        rectArray[count] = new RectF(-1, lastBottom, parentWidth + 1, lastBottom + incrementHeight);

			lastBottom += incrementHeight;
			count++;
		}
		
		// Sits directly below the last row. With no slots it sits at incrementHeight, just under
		// the top bar.
		RectF navRectBottom = new RectF(-1, lastBottom, parentWidth + 1, lastBottom + incrementHeight);
		navRectArray[1] = navRectBottom;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.save();

		// now do the rest of the canvas
		canvas.drawPaint(canvasBackground);
		canvas.drawRect(navRectArray[0], rectangleBorder);
        canvas.drawText("Prior Month's " + appointmentTermPlural, navRectArray[0].left + 10, incrementHeight35, rectangleText);
        
        
		//Now start array
        //counters
        int count = 0;
        int divCount = 0;
        String lastDate = "";
		float lastBottom = 0;
		// count walks slots in step with rectArray, so both must have the same length. That holds
		// only if slots has not changed since the last measure.
		for (RectF rect : rectArray) 
		{	
			Map<String, String> slot = slots.get(count);
			
			//start calc
	        String date = slot.get("date");
	        String reserved = slot.get("reserved");
	        int startTime = Integer.parseInt(slot.get("start_time"));
	        int endTime = Integer.parseInt(slot.get("end_time"));
	        int slotsOccupied = Integer.parseInt(slot.get("slotsOccupied"));
	        int appointmentsPerSlot = Integer.parseInt(slot.get("num_appts_per_slot"));
	        
	        // Uses the same date-change rule as calculateRectangles, so divCount matches the
	        // dividerRectArray and dividerArray index.
	        if (!date.equals(lastDate)) 
	        {
	        	canvas.drawRect(dividerRectArray[divCount], dividerBackground);
	        	canvas.drawText(dividerArray.get(divCount), leftPadding, dividerRectArray[divCount].top + (dividerHeightHalf) + topPadding, dividerText);
	        	divCount++;
	        }
	        lastDate = date;
	        
	        // Reserved wins over full: reserved slots are opaque grey, full ones translucent
	        // yellow, and the rest unfilled. With 3 occupied of 3, a non-reserved slot turns
	        // yellow.
	        if(reserved.equals("1") )
	        {
	        	rectangleFill.setColor(Color.argb(255, 168, 168, 168));
	        }
	        else if (slotsOccupied >= appointmentsPerSlot)
	        {
	        	rectangleFill.setColor(Color.argb(160, 255, 255, 170));
	        }
	        else 
	        {
	        	rectangleFill.setColor(Color.TRANSPARENT);
	        }

	        rectangleBorder.setColor(Color.BLACK);
	        canvas.drawRoundRect(rect, roundCornerRadius, roundCornerRadius, rectangleFill);
	        
			//border
			canvas.drawRoundRect(rect, roundCornerRadius, roundCornerRadius, rectangleBorder);

			//Render the time slot
	        String slotST = Times.getSlotTime(startTime, false) + " - " + Times.getSlotTime(endTime, false) + " ";
	        String slotLabel;
	        if (reserved.equals("1")) 
	        {
	        	slotLabel = "Reserved";
	        }
	        else 
	        {
	        	slotLabel = slotsOccupied + " / " + appointmentsPerSlot;
			}
     
			String military_time_formate;
			// When the device setting is 24-hour, the label is converted to that format; otherwise
			// the text from Times.getSlotTime is drawn as is.
			if(Times.getTimeFormate(mContext) == 24)
			{
				military_time_formate = Times.convert24HoursMinTimeFormate(slotST);
			}
			else 
			{
				military_time_formate = slotST;
			}
			canvas.drawText(military_time_formate, leftPadding + 10, rect.top + (incrementHeightHalf) + topPadding, rectangleText);

			// The x position is maxTimeWidth + 2 * leftPadding + 10, which starts every occupancy
			// label at the same column.
			canvas.drawText(slotLabel, maxTimeWidth + (leftPadding * 2) + 10 , rect.top + (incrementHeightHalf) + topPadding, rectangleText);
			
			count++;
			lastBottom = rect.bottom;
		}
		
		// With no slots, lastBottom is moved to incrementHeight, matching where
		// calculateRectangles placed the bottom bar.
		if (lastBottom == 0) 
		{
			  lastBottom = incrementHeight;
		}
		
		canvas.drawRect(navRectArray[1], rectangleBorder);
        // lastBottom equals the bottom bar's top, so this baseline sits at the same offset inside
        // it as the top label.
        canvas.drawText("Next Month's " + appointmentTermPlural, navRectArray[1].left + 10, incrementHeight35 + lastBottom, rectangleText);
		
		canvas.restore();
	}
	
	/**
	 * Turns a yyyyMMdd string into a label such as "Mon, Jan 05, 2015" in the default locale. A
	 * parse failure is only logged.
	 */
	private String convertDate(String oldDate)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date date = null;
		try 
		{
			date = df.parse(oldDate); 
		} 
		catch (ParseException e) 
		{
			Log.e(tag, "Couldn't set date: " + e.getMessage());
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		  
		SimpleDateFormat df1 = new SimpleDateFormat("EEE, MMM dd, yyyy");
		
		return df1.format(cal.getTime());
	}
	
	/**
	 * Reads "#RRGGBB" hex pairs from positions 1 to 7 into an opaque circleFill colour; "#FF8000"
	 * gives 255, 128, 0.
	 */
	private void convertColor(String color)
	{
		int alpha = 255;
		int red = Integer.parseInt(color.substring(1, 3), 16);
		int green = Integer.parseInt(color.substring(3, 5), 16);
		int blue = Integer.parseInt(color.substring(5, 7), 16);
		
		circleFill.setColor(Color.argb(alpha, red, green, blue)); 
	}
}
