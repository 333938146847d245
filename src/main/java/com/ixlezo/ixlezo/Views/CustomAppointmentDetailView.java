/*
 * Lays out and draws an appointment's details as label/value rows on a Canvas, followed by a notes
 * section. SetConfig must run first. It keeps the appointment map, the cursor of appointment-level
 * fields and the notes list, and reads display terms from two SharedPreferences files. On each
 * measure with emptyView false, setupFields picks the rows to show from preference flags and the
 * cursor, and formats each value. It word-wraps labels, values and notes into "|"-joined strings
 * stored in three lists, and sums their heights for onMeasure. onDraw walks those same lists and
 * draws one text line per "|"-separated piece, so it relies on a measure pass having filled them.
 */
package com.ixlezo.ixlezo.Views;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ixlezo.ixlezo.Objects.Months;
import com.ixlezo.ixlezo.Objects.PaymentTypes;
import com.ixlezo.ixlezo.Objects.Services;
import com.ixlezo.ixlezo.Objects.Times;
import com.ixlezo.ixlezo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomAppointmentDetailView extends View {

	private static final String tag = "CustomAppointmentDetailView";
	/**
	 * While true, onMeasure reports zero height and setupFields is not run. It must be false,
	 * after SetConfig, for any rows to be laid out.
	 */
	public boolean emptyView = true;

	private Context mContext;
	/**
	 * Set in onDraw to the value area of the first drawn row, whose text uses the underlined link
	 * paint. It stays null until a draw with at least one row.
	 */
	public RectF customerRect;
	private SharedPreferences apPreferences , displayPreferences;

	/**
	 * Read in SetConfig. These terms serve both as row labels and as keys in fieldsToShow.
	 */
	private String customerTerm, staffTerm, locationTerm, roomTerm, serviceTerm, appointmentTerm, petsOrChildren, petChildTerm;
	private String addOnServiceTermPlural;
	
	private int totalFields;
	/**
	 * fields holds row labels and data the matching appointment map keys. Both are rebuilt in
	 * setupFields in the same order, so index i of one pairs with index i of the other.
	 */
	private String[] fields;
	private String[] data;
	private Map<String, String> appointment;
	private Map<String, Boolean> fieldsToShow;
	private Cursor appointmentLevelFieldsCursor;
	/**
	 * Display names read from the cursor. The PO, vehicle and confirmation rows are shown only
	 * when their label appears here.
	 */
	private ArrayList<String> alFields;
	private ArrayList<String> notesList;

	/**
	 * Filled by wordWrap during setupFields: one entry per shown row for labels and for values,
	 * and one per note. Inside an entry, "|" separates drawn lines.
	 */
	private ArrayList<String> displayNames;
	private ArrayList<String> customerData;
	private ArrayList<String> notes;
	
	private int topBorderPadding;
	private int borderPadding;
	private int fontHeightLabel, fontHeightContent;
	/**
	 * Gap added above every text line and once after each row; equal to borderPadding.
	 */
	private int incrementHeight;
	private int viewHeight;
	private int parentWidth, parentHeight;
	private float leftRectWidth, rightRectWidth;

	private DashPathEffect dashPath;
	private Paint canvasBackground, whiteRectangleFill, rectangleBlackBorder, rectangleTransparentBorder, 
		labelText, contentText, dashedLine, rectangleLinkText;

	public CustomAppointmentDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		//get sizes of paddings and spacing from XML resources
    	fontHeightLabel = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeightLeft);
    	fontHeightContent = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeightRight);
    	topBorderPadding = mContext.getResources().getDimensionPixelSize(R.dimen.topPadding);
    	borderPadding = mContext.getResources().getDimensionPixelSize(R.dimen.borderPadding7);
    	// Reuses the border padding as the vertical gap between lines.
    	incrementHeight = borderPadding;
    	
    	//pattern line
    	dashPath = new DashPathEffect(new float[]{1,2}, 1);
    	
		//define all "painters"
    	canvasBackground = new Paint();
    	canvasBackground.setStyle(Paint.Style.FILL);
    	canvasBackground.setAntiAlias(true);
    	canvasBackground.setColor(Color.argb(255,255,255,255));
    	whiteRectangleFill = new Paint();
    	whiteRectangleFill.setStyle(Paint.Style.FILL);
    	whiteRectangleFill.setAntiAlias(true);
    	whiteRectangleFill.setColor(Color.argb(255,255,255,255));
    	rectangleBlackBorder = new Paint();
    	rectangleBlackBorder.setStyle(Paint.Style.STROKE);
    	rectangleBlackBorder.setAntiAlias(true);
    	rectangleBlackBorder.setStrokeWidth(0.0f);
    	rectangleBlackBorder.setColor(Color.BLACK);
    	rectangleTransparentBorder = new Paint();
    	rectangleTransparentBorder.setStyle(Paint.Style.STROKE);
    	rectangleTransparentBorder.setAntiAlias(true);
    	rectangleTransparentBorder.setStrokeWidth(0.0f);
    	rectangleTransparentBorder.setColor(Color.TRANSPARENT);

    	labelText = new Paint();
    	labelText.setStyle(Paint.Style.FILL);
    	labelText.setAntiAlias(true);
    	labelText.setTextSize(fontHeightLabel);
    	labelText.setColor(Color.argb(255,0,0,112));
    	contentText = new Paint();
    	contentText.setStyle(Paint.Style.FILL);
    	contentText.setAntiAlias(true);
    	contentText.setTextSize(fontHeightContent);
    	contentText.setColor(Color.BLACK);
    	dashedLine = new Paint();
    	dashedLine.setStyle(Paint.Style.STROKE);
    	dashedLine.setAntiAlias(true);
    	dashedLine.setStrokeWidth(0.0f); 
        dashedLine.setColor(Color.GRAY);
        dashedLine.setPathEffect(dashPath);
    	rectangleLinkText = new Paint();
    	rectangleLinkText.setStyle(Paint.Style.FILL);
    	rectangleLinkText.setAntiAlias(true);
    	rectangleLinkText.setTextSize(fontHeightContent);
    	// Used only for the first row's value, drawn blue and underlined.
    	rectangleLinkText.setColor(Color.argb(255,39,131,186));
    	rectangleLinkText.setUnderlineText(true);
	}
	
	/**
	 * Keeps references to the caller's map, cursor and list and reads the term strings. Must run
	 * before any measure with emptyView false, since setupFields reads everything set here.
	 */
	public void SetConfig(Map<String, String> appt, Cursor appointmentLevelFields, ArrayList<String> notesListIn, Map<String, String> customer) {

		appointment = appt;
		notesList = notesListIn;
		
		//get global config values
		appointmentLevelFieldsCursor = appointmentLevelFields;
		
		apPreferences = mContext.getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
		displayPreferences = mContext.getSharedPreferences("displayPrefs", Context.MODE_PRIVATE);
		
        // With the "children" default, the pet/child row shows unless a stored value other than
        // pets or children exists. Missing terms default to empty labels.
        petsOrChildren = displayPreferences.getString("petsChildren", "children");
        addOnServiceTermPlural = apPreferences.getString("addon_services_name_plural", "");
        appointmentTerm = apPreferences.getString("appts_name", "");
		customerTerm = apPreferences.getString("customers_name", "");
		petChildTerm = apPreferences.getString("pet_name", "");
		locationTerm = apPreferences.getString("location_name", "");
		roomTerm = apPreferences.getString("rooms_name", "");
        serviceTerm = apPreferences.getString("services_name", "");
		staffTerm = apPreferences.getString("staff_name", "");
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    // Get the width measurement
	    parentWidth = MeasureSpec.getSize(widthMeasureSpec);

	    // Get the height measurement
	    parentHeight = MeasureSpec.getSize(heightMeasureSpec);
	    
	    if (!emptyView) {
	    	// Height is the summed content height plus a fixed 50 px. Width is the spec size
	    	// whatever its mode.
	    	viewHeight = setupFields() + 50;
	    } else viewHeight = 0;

	    setMeasuredDimension(parentWidth, viewHeight);
	}
	
	/**
	 * Rebuilds the field lists and the three wrapped-text lists from scratch and returns the total
	 * content height in pixels. onMeasure calls it on every measure pass, so onDraw always reads
	 * the lists from the latest measure.
	 */
	public int setupFields() {
		
		int i;
		
		//hardcoded - values we care about
		fields = new String[]{
				customerTerm,
				petChildTerm,
				staffTerm,
				locationTerm,
				roomTerm,
				serviceTerm,
				addOnServiceTermPlural,
				"Duration",
				"Package",
				"Number In Group",
				"Date",
				"Time",
				"Status",
				"Cost",
				"Tip",
				"Via",
				"PO Number",
				"Make",
				"Model",
				"Year",
				"Other Vehicle",
				"VIN",
				"Odometer",
				"Confirmation Number",
				"Special Instructions from/for "+ customerTerm.toLowerCase(),
				appointmentTerm+" Notes (internal only)"
		};
		
		// 26 labels. data must keep the same length and order, because the loop below indexes both
		// arrays with i.
		totalFields = fields.length;
		
		data = new String[] {
				"customerDisplay",
				"petName",
				"staff_screen_name",
				"location_name",
				"room_name",
				"service",
				"addOnService_id",
				"duration",
				"package_name",
				"spots",
				"date",
				"start_time",
				"appt_status_description",
				"cost",
				"tip",
				"payment_type_id",
				"po_number",
				"vehicle_make_description",
				"vehicle_model_description",
				"model_year",
				"other_vehicle",
				"vin",
				"odometer",
				"appt_id_unique",
				"customer_notes",
				"employee_notes"
		};
		
		int totalALFields = appointmentLevelFieldsCursor.getCount();
		
		alFields = new ArrayList<String>();
		
		// Collects each cursor row's display_name. The cursor is left past its last row.
		appointmentLevelFieldsCursor.moveToFirst();
		for (i = 0; i < totalALFields; i++) {
			alFields.add(appointmentLevelFieldsCursor.getString(appointmentLevelFieldsCursor.getColumnIndex("display_name")));
			appointmentLevelFieldsCursor.moveToNext();
		}
		
		//which fields to display
		fieldsToShow = new HashMap<String, Boolean>();
		// Keys are label texts, so labels that compare equal, such as two empty terms, share one
		// entry, and the later put decides for both.
		fieldsToShow.put(customerTerm, true);
		fieldsToShow.put(petChildTerm, (petsOrChildren.equalsIgnoreCase("pets")||petsOrChildren.equalsIgnoreCase("children")));
		// "hide_" flags are inverted: the row shows unless the flag is "yes". The other flags show
		// a row only when "yes".
		fieldsToShow.put(staffTerm, !apPreferences.getString("hide_one_staff", "").equalsIgnoreCase("yes"));
		fieldsToShow.put(locationTerm, apPreferences.getString("locations_share_staff", "").equalsIgnoreCase("yes"));
		fieldsToShow.put(roomTerm, apPreferences.getString("room_sharing", "").equalsIgnoreCase("yes"));
		fieldsToShow.put(serviceTerm, !apPreferences.getString("hide_one_service","").equalsIgnoreCase("yes"));
		fieldsToShow.put(addOnServiceTermPlural, displayPreferences.getString("showAddonServices", "").equalsIgnoreCase("yes"));
		fieldsToShow.put("Duration", !apPreferences.getString("hide_duration", "").equalsIgnoreCase("yes"));
		fieldsToShow.put("Package", apPreferences.getString("use_packages","").equalsIgnoreCase("yes"));
		fieldsToShow.put("Number In Group", apPreferences.getString("show_spots_admin","").equalsIgnoreCase("yes"));
		fieldsToShow.put("Date", true);
		fieldsToShow.put("Time", true);
		fieldsToShow.put("Status", true);
		// Cost, Tip and Via all follow the single show_cost flag.
		fieldsToShow.put("Cost", apPreferences.getString("show_cost","").equalsIgnoreCase("yes"));
		fieldsToShow.put("Tip", apPreferences.getString("show_cost","").equalsIgnoreCase("yes"));
		fieldsToShow.put("Via", apPreferences.getString("show_cost","").equalsIgnoreCase("yes"));
		// These rows appear only when the cursor listed a field with exactly this display name.
		fieldsToShow.put("PO Number", alFields.contains("PO Number"));
		fieldsToShow.put("Make", alFields.contains("Make"));
		fieldsToShow.put("Model", alFields.contains("Model"));
		fieldsToShow.put("Year", alFields.contains("Year"));
		fieldsToShow.put("Other Vehicle", alFields.contains("Other Vehicle"));
		fieldsToShow.put("VIN", alFields.contains("VIN"));
		fieldsToShow.put("Odometer", alFields.contains("Odometer"));
		fieldsToShow.put("Confirmation Number", alFields.contains("Confirmation Number"));
		fieldsToShow.put("Special Instructions from/for "+customerTerm.toLowerCase(), true);
		fieldsToShow.put(appointmentTerm+" Notes (internal only)", true);
		
		displayNames = new ArrayList<String>();
		customerData = new ArrayList<String>();
		notes = new ArrayList<String>();
    	
    	// Wrap width is the view width minus the padding and a fixed 210 px. For example, 720 wide
    	// with 7 padding gives 503.
    	leftRectWidth = parentWidth - borderPadding - 210;
		
		float lastBottom;
    	float bottom;
    	// Layout starts below the top padding. onDraw starts its rows at 0 instead.
    	lastBottom = topBorderPadding;
		String apptData;
		int displayNamesLines, contentLines;
		
		for (i = 0; i < totalFields; i++) {
			
			if (fieldsToShow.get(fields[i])) {
				
				// Both wraps run only for shown rows, so displayNames and customerData stay
				// index-aligned for onDraw.
				displayNamesLines = wordWrap(fields[i], leftRectWidth, 0);

				if (data[i].equalsIgnoreCase("duration")) {
					
					int startTime, endTime;

					try {
						// Integer.parseInt throws NumberFormatException on null, so a missing or
						// non-numeric time becomes 0.
						startTime = Integer.parseInt(appointment.get("start_time"));
					} catch(NumberFormatException e) {
						Log.e("Error setting start time.", e.toString());
						startTime = 0;
					}

					try {
						endTime = Integer.parseInt(appointment.get("end_time"));
					} catch(NumberFormatException e) {
						Log.e("Error setting end time.", e.toString());
						endTime = 0;
					}

					apptData = Times.formatDuration(startTime, endTime);
					
				} else {
					
					apptData = appointment.get(data[i]);
					
					// A missing key becomes an empty string, which skips every conversion below
					// and wraps to one empty line.
					if (apptData == null) apptData = "";
					
					// Expects the stored date as yyyyMMdd and turns it into a form like a weekday,
					// month, day and year.
					if (data[i].equalsIgnoreCase("date") && !apptData.equals("")) {
						apptData = Months.convertDate(apptData, "yyyyMMdd", "EEE, MMM dd, yyyy");
					}
					
					if (data[i].equalsIgnoreCase("start_time") && !apptData.equals("")) {
						
						// Chooses the 24-hour or slot-based rendering of the stored start time,
						// depending on the device's time format.
						if (Times.getTimeFormate(mContext) == 24) {
							apptData = Times.convert24HoursMinTimeFormate(Times.getSlotTime(Integer.parseInt(apptData), false));
						} else {
							apptData = Times.getSlotTime(Integer.parseInt(apptData), false);
						}
						
					}
					
					// A "0" payment type is kept as the literal "0" rather than looked up.
					if (data[i].equalsIgnoreCase("payment_type_id") && !apptData.equals("") && !apptData.equals("0")) {
						
						apptData = PaymentTypes.getPaymentTypeDescription(apptData, mContext);
						
					}
					
					if (data[i].equalsIgnoreCase("addOnService_id") && !apptData.equals("")) {
						
						// Turns a comma-separated id list into service names joined by "|", so
						// each add-on gets its own drawn line.
						String[] aoServices = apptData.split(",");
						apptData = "";
						int k = 0;
						for (String aoServiceID: aoServices) {
							if (k > 0) apptData = apptData + "|";
							apptData = apptData + Services.getServiceName(aoServiceID, mContext);
							k++;
						}
					}
					
					// Pads to two decimals. For example, "5.5" becomes "5.50", "12" becomes
					// "12.00", and an empty tip becomes ".00".
					if (data[i].equalsIgnoreCase("tip")) {
						//parse the tip entity
						boolean containsPeriod = apptData.contains(".");
						if (containsPeriod) {
							if (apptData.split("\\.")[1].length() == 1) {
								apptData = apptData + "0";
							}
						} else apptData = apptData + ".00";
					}

				}
				
				contentLines = wordWrap(apptData, leftRectWidth, 1);
				
		    	// Row height: for example, with label 14, content 16 and gap 7, one label line and
		    	// two value lines add 21 + 46 + 7 = 74.
		    	bottom = lastBottom + ((fontHeightLabel + incrementHeight) * (displayNamesLines)) + 
		    			((fontHeightContent + incrementHeight) * contentLines) + 
		    			incrementHeight;
		    	
		    	lastBottom = bottom;
			}
		}
		
		// Fixed 25 px gap before the notes section, matching the one in onDraw.
		lastBottom = lastBottom + 25;
		int i2 = 0;
		for (String note : notesList) {
			// Type 2 stores each wrapped note in notes for onDraw.
			int noteLines = wordWrap(note, leftRectWidth, 2);
	    	bottom = lastBottom + ((fontHeightContent + incrementHeight) * (noteLines)) +
	    			incrementHeight;
	    	lastBottom = bottom;
		}
		
		// i2 is not changed in the loop, so this extra gap is always added.
		if (i2 == 0) {
			lastBottom = lastBottom + incrementHeight;
		}
		
		// The float height is truncated to whole pixels.
		return (int)lastBottom;

		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);

	    canvas.save();
		
		// Fills the whole canvas white before drawing.
		canvas.drawPaint(canvasBackground);
		
	    // Thin black line down the left edge for the full measured height.
	    canvas.drawLine(0, 0, 0, viewHeight, rectangleBlackBorder);

	    float lastBottom;
    	float bottom;
    	lastBottom = 0;
		int x = 0, displayNamesSize, contentLines;
		String[] displayNamesTemp, fieldNamesTemp;
		
		float lastLeft;
		int displayNamesLines = 0;
		int i;
		
		// Reads lists built by setupFields, so a measure pass with emptyView false must have run
		// before drawing.
		displayNamesSize = displayNames.size();

		for (i = 0; i < displayNamesSize; i++) {
			
			displayNamesTemp = displayNames.get(i).split("\\|");
			displayNamesLines = displayNamesTemp.length;
			
			fieldNamesTemp = customerData.get(i).split("\\|");
			contentLines = fieldNamesTemp.length;
			
	    	// Same row-height formula as setupFields, so drawn rows line up with the measured
	    	// height apart from the starting offset.
	    	bottom = lastBottom + ((fontHeightLabel + incrementHeight) * (displayNamesLines)) + 
	    			((fontHeightContent + incrementHeight) * contentLines) + 
	    			incrementHeight;
			
			if (i == 0) {
				// The rectangle starts one label line plus padding below the row top and is one
				// value line tall.
				customerRect = new RectF(borderPadding + 5, lastBottom + (float)fontHeightLabel + (float)borderPadding, 
						parentWidth - (float)borderPadding, lastBottom + (float)fontHeightLabel + (float)fontHeightContent + (float)borderPadding*2);
			}
			
			x = 0;
			float labelBottom = 0;
				
			for (String dName : displayNamesTemp) {
				
		    	// Baseline of label line x. Each line steps down by label height plus gap.
		    	labelBottom = lastBottom + (float)fontHeightLabel + (float)incrementHeight + (float)((fontHeightLabel + incrementHeight) * x);
				
				canvas.drawText(dName, borderPadding, labelBottom, labelText);
				
				x++;
				
			} //end displayName handling for loop
			
			x = 0;
			
			for (String cValue : fieldNamesTemp) {
		    	// Value lines start one value line below the last label baseline.
		    	lastLeft = labelBottom + (float)fontHeightContent + (float)incrementHeight + (float)((fontHeightContent + incrementHeight) * x);
				
				canvas.drawText(cValue, borderPadding + 5, lastLeft, i == 0 ? rectangleLinkText :contentText); //if first box, make it a link
				
				x++;
				
			} //end content handling for loop
			
			// Separator sits halfway into the trailing gap. The integer division drops any half
			// pixel.
			canvas.drawLine(borderPadding, bottom + incrementHeight/2, parentWidth - borderPadding - 5, 
					  bottom + incrementHeight/2, dashedLine);
			  
			//last, set the bottommost coordinate for use in the next iteration
			lastBottom = bottom;
			
		} //end for on customerRecords
		
		lastBottom = lastBottom + 25;
		
		String noNotesText = "";
		
		if (notes.size() == 0) {
			// The header always reads "Customer Notes", whatever the configured customer term.
			noNotesText = "Customer Notes: none";
		} else {
			noNotesText = "Customer Notes:";
		}
		
		lastLeft = lastBottom + (float)fontHeightContent + (float)incrementHeight;
		
		canvas.drawText(noNotesText, borderPadding, lastLeft, contentText);
		
		lastBottom = lastLeft;
		
		int notesSize = notes.size();
		String[] notesTemp;
		
		for (i = 0; i < notesSize; i++) {
			
			x = 0;
			lastLeft = 0;
			
			notesTemp = notes.get(i).split("\\|");
			
			// Each note starts one gap below the previous note's last baseline.
			lastBottom = lastBottom + (float)incrementHeight;
			
			for (String noteLine : notesTemp) {	
				
		    	lastLeft = lastBottom + (float)fontHeightContent + (float)incrementHeight + (float)((fontHeightContent + incrementHeight) * x);
				
				// Note text is drawn 10 px further left than labels.
				canvas.drawText(noteLine, borderPadding - 10, lastLeft, contentText);
				
				x++;
			}
			
			lastBottom = lastLeft;
			
		}
		
		canvas.restore();
		
	}
	
	/**
	 * Greedy word wrap. Input already split on "|" keeps those breaks, and each piece is filled
	 * word by word up to cellWidth. Stores the "|"-joined result in the list chosen by type and
	 * returns the line count. For example, "aa bb cc", with room for two words, gives "aa bb|cc"
	 * and 2. Unknown types only count lines.
	 */
	private int wordWrap(String incoming, float cellWidth, int type) {

		//first, parse current dataItem to determine if there are any manual break points
		//if not - just do the wordwrap
		//if yes - do the wordwrap on each portion of the split item, placing them each into the output string;
		String outgoing = "";
		
		String[] rows = incoming.split("\\|");
		// The count starts at one line per manual row, and each wrap break below adds one.
		int lines = rows.length;
		int k = 0;

		for (String singleRow : rows) {
			
				if (k > 0) outgoing = outgoing + "|";
				String currentLine = "";
				String finalLine = "";
				/*

					Need to parse input string into array, perform the following operation on the array elements
					then reconstitute it into an output string

				 */

				String[] temp = singleRow.split(" ");
				for(String x : temp){

					String space = (currentLine.equals("")) ? "" : " ";
					String pipe = (finalLine.equals("")) ? "" : "|";

					// A row's first word, when wider than the cell, still forces a break below
					// that emits no line. Taking one off here means that break adds nothing to
					// the returned count.
					if (currentLine.equals("") && labelText.measureText(x) > cellWidth) {
						lines--;
					}

					// Widths are measured with the label paint for every type, including values
					// and notes. A single word wider than the cell is never split and ends up on
					// its own line.
					if(labelText.measureText(currentLine + space + x) > cellWidth){
						finalLine += pipe + currentLine;
						currentLine = x;
						lines++;
					}else{
						currentLine += space + x;
					}
				}


				// Completed lines are joined with the line still being built, so the output has
				// exactly as many pieces as lines counts.
				if (finalLine.length() > 0) {
					outgoing = outgoing + finalLine + "|" + currentLine;
				} else {
					outgoing = outgoing + currentLine;
				}
				k++;
			}

		switch (type) {
			case 0:
				displayNames.add(outgoing);
				break;
			case 1:
				customerData.add(outgoing);
				break;
			case 2:
				notes.add(outgoing);
				break;
		}
		
		return lines;
		
	}
}
