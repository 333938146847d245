package com.ixlezo.ixlezo.Views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixlezo.ixlezo.Objects.Months;
import com.ixlezo.ixlezo.Objects.Times;
import com.ixlezo.ixlezo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomReserveDetailView extends View
{
	private static final String tag = "CustomReserveDetailView";
	
	private int viewHeight;
	private int fontHeightLabel;
	private int fontHeightContent;
	private int topBorderPadding;
	private int borderPadding;
	private int incrementHeight;
	private int totalFields;
	private int parentWidth;
	private int parentHeight;
	
	private DashPathEffect dashPath;	
	private Paint canvasBackground;
	private Paint whiteRectangleFill;
	private Paint rectangleBlackBorder;
	private Paint rectangleTransparentBorder;
	private Paint labelText;
	private Paint contentText;
	private Paint dashedLine;

	private float leftRectWidth;
	private float rightRectWidth;
	
	private Context mContext;
	private String staffTerm = " ";
	private String roomTerm = " ";	
	private String reserveDate;
	private String reserveStartTime;
	private String reserveEndTime;
	private String reserveStaffName;
	private String reserveRoomName;
	private String reserveReason;
	private String staffOrRoomsIdName;
	
	private String [] fields;
	private String [] data;
	private ArrayList<String> displayNames;
	private ArrayList<String> customerData;
	private Map<String, Boolean> fieldsToShow;
	private SharedPreferences loginPreferences;
	private SharedPreferences apPreferences;
	
	public CustomReserveDetailView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		
		fontHeightLabel = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeightLeft);
		fontHeightContent = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeightRight);
		topBorderPadding = mContext.getResources().getDimensionPixelSize(R.dimen.topPadding);
		borderPadding = mContext.getResources().getDimensionPixelSize(R.dimen.borderPadding7);
		incrementHeight = borderPadding;
		// One pixel drawn, two skipped, starting one pixel into the pattern.
		dashPath = new DashPathEffect(new float[] {1,2},1);
		
		canvasBackground = new Paint();
		canvasBackground.setStyle(Paint.Style.FILL);
		canvasBackground.setAntiAlias(true);
		canvasBackground.setColor(Color.argb(255, 255, 255, 255));
		
		whiteRectangleFill = new Paint();
		whiteRectangleFill.setStyle(Paint.Style.FILL);
		whiteRectangleFill.setAntiAlias(true);
		whiteRectangleFill.setColor(Color.argb(255, 255, 255, 255));
		
		//this will be used to draw the left border
		//the border is a black hairline
		rectangleBlackBorder = new Paint();
		rectangleBlackBorder.setStyle(Paint.Style.STROKE);
		rectangleBlackBorder.setAntiAlias(true);
		rectangleBlackBorder.setStrokeWidth(0);
		rectangleBlackBorder.setColor(Color.BLACK);
		
		//transparent hairline border
		rectangleTransparentBorder = new Paint();
		rectangleTransparentBorder.setStyle(Paint.Style.STROKE);
		rectangleTransparentBorder.setAntiAlias(true);
		rectangleTransparentBorder.setStrokeWidth(0);
		rectangleTransparentBorder.setColor(Color.TRANSPARENT);
		
		labelText = new Paint();
		labelText.setStyle(Paint.Style.FILL);
		labelText.setAntiAlias(true);
		labelText.setTextSize(fontHeightLabel);
		labelText.setColor(Color.argb(255, 0, 0, 112));
		
		contentText = new Paint();
		contentText.setStyle(Paint.Style.FILL);
		contentText.setAntiAlias(true);
		contentText.setTextSize(fontHeightContent);
		contentText.setColor(Color.BLACK);
		
		dashedLine = new Paint();
		dashedLine.setStyle(Paint.Style.STROKE);
		dashedLine.setAntiAlias(true);
		dashedLine.setStrokeWidth(0);
		dashedLine.setColor(Color.GRAY);
		dashedLine.setPathEffect(dashPath);
	}
	
	public void SetConfig(String date, String startTime, String endTime, String staffName, String roomName, String reason)
	{
		reserveDate = date;
		reserveStartTime = startTime;
		reserveEndTime = endTime;
		reserveStaffName = staffName;
		reserveRoomName = roomName;
		reserveReason = reason;
		loginPreferences = mContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		staffOrRoomsIdName = loginPreferences.getString("staffOrRoomsIdName","");
		apPreferences = mContext.getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		staffTerm = apPreferences.getString("staff_name","");
		roomTerm = apPreferences.getString("rooms_name", "");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//the two variables below will store the parent width and height
		parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		
		//this calls the code to set up field names and data names
		//it will also calculate the height of the canvas and return it in pixels
		viewHeight = setupFields();
		
		//the view is as tall as its fields
		setMeasuredDimension(parentWidth, viewHeight);
	}
	
	/**
	 * Rebuilds the field arrays and both wrapped-text lists on every measure pass, so entries
	 * never pile up across passes. SetConfig must run first: staffOrRoomsIdName is null until then
	 * and equalsIgnoreCase would throw.
	 */
	private int setupFields()
	{
		//the code below sets up the field names
		fields = new String [] {(staffOrRoomsIdName.equalsIgnoreCase("employee_id")) ? staffTerm : roomTerm,
				"Duration", "Date", "Time", "Reason"};
		//we need to know how many fields were generated
		totalFields = fields.length;
		//the code below sets up the data names
		data = new String [] {(staffOrRoomsIdName.equalsIgnoreCase("employee_id")) ? "staff_screen_name" : "room_name",
				"duration", "date", "start_time", "reason"};
		
		//the rest of the code below will still figure out which fields are to be shown
		fieldsToShow = new HashMap<>();
		fieldsToShow.put((staffOrRoomsIdName.equalsIgnoreCase("employee_id")) ? staffTerm : roomTerm, true);
		fieldsToShow.put("Duration", true);
		fieldsToShow.put("Date", true);
		fieldsToShow.put("Time", true);
		fieldsToShow.put("Reason", true);			
		
		displayNames = new ArrayList<>();
		customerData = new ArrayList<>();
		
		// The wrap width reserves 128 px plus the left padding. For example, parentWidth 1080 with
		// borderPadding 14 gives 938 px.
		leftRectWidth = parentWidth - borderPadding - 128;
		float lastBottom = topBorderPadding;
		
		//the loop below prepares the data fields that are to be displayed and their values
		//it will also count the number of display name and value lines and use that
		//to determine how much space to give each field and value when they are displayed
		for (int i = 0; i < totalFields; i++)
		{
			// Every field is mapped to true, so all five fields are always shown. The map is keyed
			// by label, and get returns a Boolean that is unboxed here.
			if (fieldsToShow.get(fields[i]))//only do these if this field is to be shown
			{
				// Each shown field adds exactly one label entry and, at the next wordWrap call,
				// one content entry, so displayNames and customerData stay index-aligned for
				// onDraw.
				int displayNamesLines = wordWrap(fields[i], leftRectWidth, i, 0);	
				String apptData = "";
				if (data[i].equalsIgnoreCase("staff_screen_name"))
				{
					apptData = reserveStaffName;
				}
				else if (data[i].equalsIgnoreCase("room_name"))
				{
					apptData = reserveRoomName;
				}
				else if (data[i].equalsIgnoreCase("duration"))
				{
					// Start and end must be numeric strings, or parseInt throws
					// NumberFormatException.
					int startTime = Integer.parseInt(reserveStartTime);
					int endTime = Integer.parseInt(reserveEndTime);
					apptData = Times.formatDuration(startTime, endTime);
				}
				else if (data[i].equalsIgnoreCase("date"))
				{
					// The date is expected as yyyyMMdd, for example 20240105.
					apptData = Months.convertDate(reserveDate, "yyyyMMdd", "EEE, MMM dd, yyyy");
				}
				else if (data[i].equalsIgnoreCase("start_time"))
				{
					apptData = reserveStartTime;
					if (Times.getTimeFormate(mContext) == 24){
						apptData = Times.convert24HoursMinTimeFormate(Times.getSlotTime(Integer.parseInt(apptData), false));
					} else
						apptData = Times.getSlotTime(Integer.parseInt(apptData), false);
				}
				else if (data[i].equalsIgnoreCase("reason"))
				{
					apptData = reserveReason;
					// Null becomes "" so that wordWrap can split it.
					if(apptData == null){
						apptData = "";
					}
				}
				int contentLines = wordWrap(apptData, leftRectWidth, i, 1);
				// This must match the bottom formula in onDraw, or the border length and the drawn
				// rows disagree. For example, with incrementHeight 7, label 20 and content 18, one
				// line each gives (7+20) + (7+18) + 7 = 59 px per field.
				lastBottom = (incrementHeight + fontHeightLabel) * displayNamesLines + lastBottom + (incrementHeight + fontHeightContent) * contentLines + incrementHeight;
			}
		}
		//the returned lastBottom is the full height of the view
		return (int) lastBottom;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Paired with restore at the end of onDraw.
		canvas.save();
		
		canvas.drawPaint(canvasBackground);
		
		// The border is drawn as tall as the content computed in setupFields.
		canvas.drawLine(0, 0, 0, viewHeight, rectangleBlackBorder);
		
		float lastBottom = topBorderPadding;
		
		//the loop below displays the text (data/values) for each field
		int displayNamesSize = displayNames.size();
		for (int k = 0; k < displayNamesSize; k++)
		{
			String[] displayNamesTemp = displayNames.get(k).split("\\|");
			int displayNamesLines = displayNamesTemp.length;
			String[] fieldNamesTemp = customerData.get(k).split("\\|");
			int contentLines = fieldNamesTemp.length;
			float bottom = (incrementHeight + fontHeightLabel) * displayNamesLines + lastBottom + (incrementHeight + fontHeightContent) * contentLines + incrementHeight;
			
			float labelBottom = 0;
			
			//this loop will display the field names
			int count = 0;
			for (String leftText : displayNamesTemp)
			{
				// Text is drawn at its baseline, so each label row adds its font height plus one
				// increment.
				labelBottom = (fontHeightLabel + lastBottom + incrementHeight + (incrementHeight + fontHeightLabel) * count);
				canvas.drawText(leftText, borderPadding, labelBottom, labelText);
				++count;
			}
			
			float contentBottom;
			//this loop will display the corresponding data
			count = 0;
			for (String rightText : fieldNamesTemp)
			{
				// The first content line is placed below the baseline of the last label line.
				contentBottom = fontHeightContent + labelBottom + incrementHeight + (incrementHeight + fontHeightContent) * count;
				canvas.drawText(rightText, borderPadding + 5, contentBottom, contentText);
				++count;
			}
			
			// The separator sits in the trailing gap. incrementHeight / 2 is integer division, so
			// 7 gives 3.
			canvas.drawLine(borderPadding, bottom + incrementHeight / 2, parentWidth - borderPadding - 5, bottom + incrementHeight / 2, dashedLine);
			lastBottom = bottom;
		}
		canvas.restore();
	}
	
	//wraps the incoming text into pipe-delimited lines that fit the cell width,
	//measuring each word so characters of different widths are handled
	private int wordWrap(String incoming, float cellWidth, int increment, int type)
	{
		String outgoing;
		String currentLine = "";
		String finalLine = "";
		int lines = 1;
		String space;
		String pipe;

		//first step is to split out each word
		String[] temp = incoming.split(" ");

		//next is  to figure out how to parse the words (which is key in this case)
		for (String word : temp)
		{
			space = (currentLine.equals("")) ? "" : " ";
			pipe = (finalLine.equals("")) ? "" : "|";
			// A word wider than the cell is never broken. This decrement offsets the increment
			// below, so a too-wide first word still counts as one line.
			if (labelText.measureText(word) > cellWidth) lines--;
			if (labelText.measureText(currentLine + space + word) > cellWidth) // If the overall length of the new word and the line is longer than our draw area, then write out the finalLine to an array and start building the currentLine.
			{
				finalLine = finalLine + pipe + currentLine; // The final line is equal to whatever string we have already plus a pipe and then the words.
				currentLine = word;
				lines++;
			}
			else // If the currentLine + the new word is OK then keep adding words. 
			{
				currentLine = currentLine + space + word;
			}
		}
		// Lines are joined with '|', which onDraw splits on. A '|' inside the text itself also
		// starts a new line there.
		if (finalLine.length() > 0)
		{
			outgoing = finalLine + "|" + currentLine;
		}
		else
		{
			outgoing = currentLine;
		}
		switch (type)
		{
			case 0:
				displayNames.add(outgoing);// The outgoing string = the final line.
				break;
			case 1:
				customerData.add(outgoing);// The outgoing string = the final line.
				break;
			default:
				break;
		}
		return lines; // Returns the number of lines.
	}
}
