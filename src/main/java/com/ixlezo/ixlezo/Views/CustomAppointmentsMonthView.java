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

import com.ixlezo.ixlezo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomAppointmentsMonthView extends View {
	private static final String tag = "CustomAppointmentsMonthView";
	
	private String[] days = {"Sun", "Mon" ,"Tue", "Wed", "Thu", "Fri", "Sat"};
	
	private Context mContext;
	
	private float headerHeight, halfHeaderHeight;
	
	private int parentWidth, parentHeight, fontHeight, smallFontHeight, halfFontHeight;
	private float cellWidth, cellHeight;
	
	//Used to track each day cell and the appointments so that we can draw them on the View
	public RectF[] rectArray;
	public ArrayList<String> cellDatesArray;
	public ArrayList<String> daysOffArray;
	public ArrayList<String> appointmentDaysArray;
	private Map<String,Float[]> scheduleIncrement;
	private Map<String,Float[]> appointmentsByDay;
	private SimpleDateFormat df;
	private Calendar cal, today;
	private String todayAP, lastDay;
	private float defStartTime;
	private int currentMonth;
	
	private SharedPreferences apPreferences;
	
	//Setting up the different paint colors we'll be using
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
	 * Constructor method for the appointments month view
	 * @param context
	 * @param attributeSet
	 */
    public CustomAppointmentsMonthView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        
        mContext = context;
        
        //Get the font and header height attributes from the xml file
        fontHeight = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeight);
        smallFontHeight = mContext.getResources().getDimensionPixelSize(R.dimen.smallFontHeight);
        headerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.headerHeight);
        halfFontHeight = fontHeight / 2;
        halfHeaderHeight = headerHeight / 2;
        
        //Setup painting canvasBackground
        canvasBackground = new Paint();
        canvasBackground.setStyle(Paint.Style.FILL);
        canvasBackground.setAntiAlias(true);
        canvasBackground.setColor(Color.WHITE);
        
        //black header Background
        headerBackground = new Paint();
        headerBackground.setStyle(Paint.Style.FILL);
        headerBackground.setAntiAlias(true);
        headerBackground.setColor(Color.BLACK);
        
        //header text
        headerText = new Paint();
        headerText.setStyle(Paint.Style.FILL);
        headerText.setAntiAlias(true);
        headerText.setTextSize(fontHeight);
        headerText.setColor(Color.WHITE);
        
        //day header Background
        dayHeaderBackground = new Paint();
        dayHeaderBackground.setStyle(Paint.Style.FILL);
        dayHeaderBackground.setAntiAlias(true);
        dayHeaderBackground.setColor(Color.LTGRAY);
        
        //day header rectangle
        dayHeaderRectangle = new Paint();
        dayHeaderRectangle.setStyle(Paint.Style.FILL);
        dayHeaderRectangle.setAntiAlias(true);
        dayHeaderRectangle.setColor(Color.TRANSPARENT);
        
        //day header text
        dayHeaderText = new Paint();
        dayHeaderText.setStyle(Paint.Style.FILL);
        dayHeaderText.setAntiAlias(true);
        dayHeaderText.setTextSize(smallFontHeight);
        dayHeaderText.setColor(Color.BLACK);
        
        //listStroke - so that we can see the different rectangles
        dayRectangle = new Paint();
        dayRectangle.setStyle(Paint.Style.STROKE);
        dayRectangle.setAntiAlias(true);
        dayRectangle.setColor(Color.BLACK);
        
        //Filled appointment
        dayRectangleFilled = new Paint();
        dayRectangleFilled.setStyle(Paint.Style.FILL);
        dayRectangleFilled.setAntiAlias(true);
        dayRectangleFilled.setColor(Color.argb(255, 0, 0, 255));
        
        //day text
        dayText = new Paint();
        dayText.setStyle(Paint.Style.FILL);
        dayText.setAntiAlias(true);
        dayText.setTextSize(fontHeight);
        dayText.setColor(Color.BLACK);
        
        //outside month highlighting background
        outsideMonthBackground = new Paint();
        outsideMonthBackground.setStyle(Paint.Style.FILL);
        outsideMonthBackground.setAntiAlias(true);
        outsideMonthBackground.setColor(Color.argb(255, 224, 224, 224));
        
        //today highlighting background
        todayBackground = new Paint();
        todayBackground.setStyle(Paint.Style.FILL);
        todayBackground.setAntiAlias(true);
        todayBackground.setColor(Color.argb(255, 255, 146, 0));
        
        //dayOff highlighting background
        dayOffBackground = new Paint();
        dayOffBackground.setStyle(Paint.Style.FILL);
        dayOffBackground.setAntiAlias(true);
        dayOffBackground.setColor(Color.argb(255, 176, 176, 176));

    }//CustomAppointmentsMonthView()
    
    public void SetConfig(String startDate, String lastDay, List<Map<String,String>> appointments, List<Map<String,String>> schedules, int pass){
    	this.lastDay = lastDay;
    	
    	apPreferences = mContext.getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
        // The stored default must hold a number, since Float.parseFloat throws on anything else.
        // Every schedule and appointment span is divided by it.
        this.defStartTime = Float.parseFloat(apPreferences.getString("appt_start_times_default", ""));
    	
		Date date = null;
		df = new SimpleDateFormat("yyyyMMdd");
		try{
			date = df.parse(startDate);
		}catch(ParseException e){
			Log.e(tag, "Couldn't set date: " + e.getMessage());
		}
		cal = Calendar.getInstance();
		cal.setTime(date);
		currentMonth = cal.get(Calendar.MONTH);
		// Moves cal back to the Sunday on or before startDate, because DAY_OF_WEEK runs from 1 for
		// Sunday to 7 for Saturday and the columns follow the days array. A Wednesday (4) steps
		// back 3 days, and a Sunday stays put.
		cal.add(Calendar.DAY_OF_MONTH, (-cal.get(Calendar.DAY_OF_WEEK) + 1));
		today = Calendar.getInstance();
		todayAP = df.format(today.getTime());
		
		//Instantiate the arrays so that we can reset them every time that the view is configured
		rectArray = new RectF[42];
		cellDatesArray = new ArrayList<String>();
		daysOffArray = new ArrayList<String>();
		appointmentDaysArray = new ArrayList<String>();
		scheduleIncrement = new HashMap<String,Float[]>();
		appointmentsByDay = new HashMap<String,Float[]>();
		
		int x = 0;
		for(Map<String,String> appointment : appointments){
			String apptDay = appointment.get("date");
			float apptStart = Float.parseFloat(appointment.get("start_time"));
			float apptEnd = Float.parseFloat(appointment.get("end_time"));
			float apptDuration = apptEnd - apptStart;
			
			Float[] temp = {apptStart, apptDuration, apptEnd};
			// The running index x keeps keys unique, so several appointments on one day don't
			// overwrite each other. onDraw reads the date back from the first 8 characters, so
			// "date" must be in yyyyMMdd form.
			appointmentsByDay.put(apptDay + "-" + x, temp);
			appointmentDaysArray.add(apptDay);
			x++;
		}//for
		
		// Only the second pass schedules a redraw and recomputes the cell size from the last
		// measured dimensions.
		if(pass == 2){
			this.invalidate();
			calculateRectangles();
		}
		
		// This loop must run after the appointment loop, because the closed-day check below reads
		// appointmentDaysArray.
		for(Map<String,String> schedule : schedules){
			float beginStart = Float.parseFloat(schedule.get("open"));
			
			float beginEndEdit = Float.parseFloat(schedule.get("close"));
			// A close of 0 is taken as 1440 so that close minus open stays positive. Open 540 with
			// close 0 gives a span of 900.
			if(beginEndEdit == 0){
				beginEndEdit = 1440;
			}
			
			String dateEdit = schedule.get("date");
			// This is the number of slots the bar is split into. A span of 900 with defStartTime
			// 30 gives 30 slots.
			float beginIncrement = (beginEndEdit - beginStart) / defStartTime;
			
			Float[] temp = {beginStart, beginIncrement, beginEndEdit};
			
			// A closed day gets an agenda bar only when it has at least one appointment. An open
			// day always gets one.
			if(schedule.get("status").equals("closed")){
				daysOffArray.add(schedule.get("date"));

				if(appointmentDaysArray.contains(dateEdit)){
					scheduleIncrement.put(dateEdit, temp);
				}
			}else{
				scheduleIncrement.put(dateEdit, temp);
			}
		}//for
	}//SetConfig
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //performs the initial calculation of the calendar day rectangles based on the parent width, parent height and sets the MeasuredDimension
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
 
        setMeasuredDimension(parentWidth, parentHeight);
        
        calculateRectangles();
    }//onMeasure
    
    private void calculateRectangles(){
        //breaks the rectangle into a 7x6 grid based on the view dimensions
		cellWidth = parentWidth / 7f;
		// Six rows sit below the header. A 700-pixel height with a 40-pixel header gives 110-pixel
		// cells.
		cellHeight = (parentHeight - headerHeight) / 6f;
    }//calculateRectangles
    
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        //save the current state of the canvas before painting to it
        canvas.save();

        //paint the canvas with the background color specified at the beginning of the constructor method
        canvas.drawPaint(canvasBackground);

        //add the day header bar rectangle on top
        canvas.drawRect(0, 0, parentWidth, headerHeight, dayHeaderBackground);
        
        for(int i = 0; i < 7; i++){
        	RectF rect = new RectF(i * cellWidth, 0, (i * cellWidth) + cellWidth, headerHeight);
        	canvas.drawRect(rect, dayHeaderRectangle);
        	// Centres the name in its column. The baseline sits half a font height below the
        	// header middle.
        	canvas.drawText(days[i], rect.left + ((cellWidth / 2f) - (dayHeaderText.measureText(days[i]) / 2f)), rect.top + halfHeaderHeight + halfFontHeight, dayHeaderText);
        }//for
        
        int week = 0;
        float weekTop = headerHeight;
        // All 42 cells are always drawn, including days from the neighbouring months that fill the
        // first and last rows.
        // Each draw starts from the grid's first Sunday that SetConfig worked out.
        Calendar cal = (Calendar) this.cal.clone();
        cellDatesArray.clear();
        for(int i = 0; i < 42; i++){
        	// cal moves on one day per cell.
        	String currentDate = df.format(cal.getTime());
        	
        	// After 7 cells the next row starts one cell height lower and the column count
        	// restarts at 0.
        	if(week == 7){
        		weekTop += cellHeight;
        		
        		week = 0;
        	}//if
        	
        	RectF rect;
        	// The first and last columns reach one pixel past the view edges, so their outer
        	// stroke falls off-screen and only the inner grid lines show.
        	if(week == 0){
        		rect = new RectF(-1, weekTop, (week * cellWidth) + cellWidth, cellHeight + weekTop);
        	}else if(week == 6){
        		rect = new RectF(week * cellWidth, weekTop, parentWidth + 1, cellHeight + weekTop);
        	}else{
        		rect = new RectF(week * cellWidth, weekTop, (week * cellWidth) + cellWidth, cellHeight + weekTop);
        	}
        	
        	// yyyyMMdd strings compare correctly as integers because the digits run from year down
        	// to day. Cells after lastDay get an empty rect.
        	if(Integer.parseInt(currentDate) <= Integer.parseInt(lastDay)){
        		rectArray[i] = rect;
        	}else{
        		rectArray[i] = new RectF(0, 0, 0, 0);
        	}
        	
           // Fills are drawn in order, so today's colour covers a day off, which covers the
           // outside-month shade. The border goes on last.
           if(cal.get(Calendar.MONTH) != currentMonth){
        	   canvas.drawRect(rect, outsideMonthBackground);
           }//if
           
           if(daysOffArray.contains(currentDate)){
        	   canvas.drawRect(rect, dayOffBackground);
           }//if
           
           if(todayAP.equals(currentDate)){
        	   canvas.drawRect(rect, todayBackground);
           }//if
           
           canvas.drawRect(rect, dayRectangle);
           
           canvas.drawText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)), rect.left + 10, rect.bottom - 10, dayText);
           
           RectF agendaRect = new RectF((rect.right - 25), (rect.top + 15), (rect.right - 15), (rect.bottom - 8));
           // 10 pixels are held back for the 5-pixel margins above and below the slots, which
           // match the +5 offsets used for bar positions.
           float agendaRectHeight = (agendaRect.bottom - agendaRect.top) - 10;
           
           if(scheduleIncrement.containsKey(currentDate)){
        	   Float[] schedTemp = scheduleIncrement.get(currentDate);
        	   float open = schedTemp[0];
        	   float currentDateIncrements = schedTemp[1];
        	   float close = schedTemp[2];
        	   
        	   // Pixels per slot. A 60-pixel bar with 30 slots gives 2 pixels each.
        	   float agendaSlotHeight = agendaRectHeight / currentDateIncrements;
        	   
        	   for(String key : appointmentsByDay.keySet()){
        		   if(key.substring(0, 8).equals(currentDate)){
        			   Float[] temp = appointmentsByDay.get(key);
        			   
        			   float startTime = temp[0];
        			   float duration = temp[1];
        			   float endTime = temp[2];
        			   
        			   float apptIncrements = duration / defStartTime;
        			   
        			   // The branches run in order: an appointment ending before open gets the top
        			   // cap only, and one starting before open gets the cap plus a bar from the
        			   // top. One crossing close gets a bar plus the bottom cap, and one starting
        			   // after close gets the bottom cap only. Anything else is placed by its
        			   // offset from open, including an end exactly at open or a start exactly at
        			   // close.
        			   if(endTime < open){
        				   float startPosition = agendaRect.top;
        				   float endPosition = agendaRect.top + 10;

        				   RectF apptRect = new RectF(agendaRect.left, startPosition, agendaRect.right, endPosition);
        				   // An arc from 180 degrees sweeping 180 is the upper half of the oval,
        				   // the rounded top cap.
        				   canvas.drawArc(apptRect, 180, 180, true, dayRectangleFilled);
        			   }else if((startTime < open) && (endTime > open)){
        				   //draw the top part
        				   float startPosition = agendaRect.top;
        				   float endPosition = agendaRect.top + 10;

        				   RectF apptRect = new RectF(agendaRect.left, startPosition, agendaRect.right, endPosition);
        				   canvas.drawArc(apptRect, 180, 180, true, dayRectangleFilled);
        				   
        				   //recalculate the duration and the increments
	        			   float adjustedDuration = ((endTime > close) ? close : endTime) - open;
	        			   // Only the part between opening and closing is measured, so this bar
	        			   // starts at the top of the slot area and ends by its bottom.
	        			   apptIncrements = adjustedDuration / defStartTime;
	        			   
	        			   //Draw the rest of the appointment
	        			   startPosition = agendaRect.top + 5;
	        			   endPosition = startPosition + (apptIncrements * agendaSlotHeight);
	        			   
	        			   RectF apptRect2 = new RectF(agendaRect.left, startPosition, agendaRect.right, endPosition);
	        			   canvas.drawRect(apptRect2, dayRectangleFilled);
        			   }else if((startTime < close) && (endTime > close)){
	        			   //recalculate the duration and the increments
	        			   float adjustedDuration = (close - startTime);
	        			   apptIncrements = adjustedDuration / defStartTime;
	        			   
	        			   float startingInc = (startTime - open) / defStartTime;
	        			   
	        			   // Offset from opening in slots, times the slot height. A start of 600
	        			   // with open 540 and defStartTime 30 sits 2 slots down.
	        			   float startPosition = ((agendaSlotHeight * startingInc) + agendaRect.top) + 5;
	        			   float endPosition = startPosition + (apptIncrements * agendaSlotHeight);
	        			   
	        			   RectF apptRect = new RectF(agendaRect.left, startPosition, agendaRect.right, endPosition);
	        			   canvas.drawRect(apptRect, dayRectangleFilled);
	        			   
	        			   //adjust the starting and ending positions and draw the rounded bottoms where the day ends
	        			   startPosition = agendaRect.bottom - 10;
	        			   endPosition = agendaRect.bottom;
	        			   RectF apptRect2 = new RectF(agendaRect.left, startPosition, agendaRect.right, endPosition);
	        			   // An arc from 0 degrees sweeping 180 is the lower half of the oval, the
	        			   // rounded bottom cap.
	        			   canvas.drawArc(apptRect2, 0, 180, true, dayRectangleFilled);
        			   }else if(startTime > close){
	        			   //adjust the starting and ending positions and draw the rounded bottoms where the day ends
	        			   float startPosition = agendaRect.bottom - 10;
	        			   float endPosition = agendaRect.bottom;
	        			   RectF apptRect = new RectF(agendaRect.left, startPosition, agendaRect.right, endPosition);
	        			   canvas.drawArc(apptRect, 0, 180, true, dayRectangleFilled);
        			   }else{
	        			   float startingInc = (startTime - open) / defStartTime;
	        			   
	        			   float startPosition = ((agendaSlotHeight * startingInc) + agendaRect.top) + 5;
	        			   float endPosition = startPosition + (apptIncrements * agendaSlotHeight);
	        			   
	        			   RectF apptRect = new RectF(agendaRect.left, startPosition, agendaRect.right, endPosition);
	        			   canvas.drawRect(apptRect, dayRectangleFilled);
        			   }//if
        			   
        		   }//if - appointment date matches the current Calendar date
        	   }//for - going through appointments
        	   
        	   // The outline is drawn after the appointment fills so it stays on top.
        	   canvas.drawRoundRect(agendaRect, 5, 5, dayRectangle);
           }//if
           
           // Holds the 42 grid dates in drawing order, so index i lines up with rectArray[i].
           cellDatesArray.add(currentDate);
           cal.add(Calendar.DATE, 1);
           
           week++;
        }//for
        
        canvas.restore();
    }//onDraw

}
