/*
 * Draws one child or pet record as a vertical list of blue labels, each followed by its black
 * value text, with a dashed gray rule under each pair. SetConfig supplies the record map and the
 * mode. Once emptyView is false, onMeasure calls setupFields, which picks the field keys and
 * formats the values. It has wordWrap store each label and value as a "|"-joined string in
 * displayNames and petChildData, and sums the height. onDraw reads only those arrays and
 * totalDisplayNames, so it draws no fields until a non-empty measure pass has filled them.
 */
package com.ixlezo.ixlezo.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixlezo.ixlezo.Objects.Months;
import com.ixlezo.ixlezo.Objects.PetTypes;
import com.ixlezo.ixlezo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomPetsChildrenDetailView extends View {

	private final static String tag = "CustomPetsChildrenDetailView";
	
	/**
	 * Starts true, which makes onMeasure report zero height and skip setupFields; a caller sets it
	 * to false after SetConfig for the record to be laid out.
	 */
	public boolean emptyView = true;
	
	private Context mContext;

	private Paint canvasBackground;
	private Paint whiteRectangleFill;
	private Paint rectangleBlackBorder;
	private Paint rectangleTransparentBorder;
	private Paint labelText;
	private Paint contentText;
	private Paint dashedLine;
	
	private DashPathEffect dashPath;

	private float leftRectWidth;
	private float rightRectWidth;

	private int parentWidth;
	private int parentHeight;
	private int viewHeight;
	private int fontHeightLabel;
    private int fontHeightContent;
    private int topBorderPadding;
    private int borderPadding;
    private int incrementHeight;
    private int totalDisplayNames;
    
	private ArrayList<String> fields;
    private String[] displayNames;
    private Map<String, String> displayNamesArray;
    private Map<String, String> petChild = null;
    private String[] petChildData;
    private String petsOrChildren;
    
	public CustomPetsChildrenDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		fontHeightLabel = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeightLeft);
		fontHeightContent = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeightRight);
		
		topBorderPadding = mContext.getResources().getDimensionPixelSize(R.dimen.topPadding);
		borderPadding = mContext.getResources().getDimensionPixelSize(R.dimen.borderPadding7);
		// Gap added after every label and value line and once more after each field; it reuses the
		// border padding.
		incrementHeight = borderPadding;
		
		// One-pixel dots with two-pixel gaps, for the rule under each field.
		dashPath = new DashPathEffect(new float[] {1.0f, 2.0f}, 1.0f);
		
		
		canvasBackground = new Paint();
		canvasBackground.setStyle(Paint.Style.FILL);
		canvasBackground.setAntiAlias(true);
		canvasBackground.setColor(Color.argb(255, 255, 255, 255));

		whiteRectangleFill = new Paint();
		whiteRectangleFill.setStyle(Paint.Style.FILL);
		whiteRectangleFill.setAntiAlias(true);
		whiteRectangleFill.setColor(Color.argb(255, 255, 255, 255));
	
		rectangleBlackBorder = new Paint();
		rectangleBlackBorder.setStyle(Paint.Style.STROKE);
		rectangleBlackBorder.setAntiAlias(true);
		rectangleBlackBorder.setStrokeWidth(0f);
		rectangleBlackBorder.setColor(Color.BLACK);
		
		rectangleTransparentBorder = new Paint();
		rectangleTransparentBorder.setStyle(Paint.Style.STROKE);
		rectangleTransparentBorder.setAntiAlias(true);
		rectangleTransparentBorder.setStrokeWidth(0f);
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
		dashedLine.setStrokeWidth(0f);
		dashedLine.setColor(Color.GRAY);
		dashedLine.setPathEffect(dashPath);
	}
	
	/**
	 * Only stores the references and triggers no measure or redraw. Both must be non-null before a
	 * measure pass with emptyView false, because setupFields reads them directly. Any mode other
	 * than "children", ignoring case, shows the pet fields.
	 */
	public void SetConfig(Map<String, String> petChild, String petsOrChildren) {
		this.petChild = petChild;
		this.petsOrChildren = petsOrChildren;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
 
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        // The local shadows the field and stays 0 for an empty view; it is copied to the field so
        // onDraw can size the left border line.
        int viewHeight = 0;
        
        if(emptyView == false) {
        	viewHeight = setupFields();
        }
        
		setMeasuredDimension(parentWidth, viewHeight);
		this.viewHeight = viewHeight;
	}
	
	/**
	 * Rebuilds the field list and the wrapped strings on each measure pass, and returns the pixel
	 * height that onDraw will consume, starting from topBorderPadding.
	 */
	private int setupFields() {
		// get field names
		fields = new ArrayList<String>();
		displayNamesArray = new HashMap<String, String>();
		
		if (petsOrChildren.equalsIgnoreCase("children")) {
			fields.add("first_name");
			fields.add("last_name");
			fields.add("middle_name");
			fields.add("birth_date");
			fields.add("notes");
			
			displayNamesArray.put("first_name", "First Name");
			displayNamesArray.put("last_name", "Last Name");
			displayNamesArray.put("middle_name", "Middle Name");
			displayNamesArray.put("birth_date", "Birth Date");
			displayNamesArray.put("notes", "Notes");
		} else {
			fields.add("pet_name");
			fields.add("type_id");
			fields.add("breed");
			fields.add("gender");
			fields.add("color");
			fields.add("weight");
			fields.add("age");
			fields.add("health_info");
			fields.add("vet_info");
			fields.add("vac_info");
			fields.add("notes");
			
			displayNamesArray.put("pet_name", "Pet Name");
			displayNamesArray.put("type_id", "Type");
			displayNamesArray.put("breed", "Breed");
			displayNamesArray.put("gender", "Gender");
			displayNamesArray.put("color", "Color");
			displayNamesArray.put("weight", "Weight");
			displayNamesArray.put("age", "Age");
			displayNamesArray.put("health_info", "Health Issues");
			displayNamesArray.put("vet_info", "Vet Info");
			displayNamesArray.put("vac_info", "Vaccination Info");
			displayNamesArray.put("notes", "Notes");
		}
		
		totalDisplayNames = fields.size();
		
		displayNames = new String[fields.size()];
		petChildData = new String[fields.size()];
		
		// Wrap width for labels and values alike; a 720 px parent with 10 px padding gives 582 px.
		leftRectWidth = parentWidth - borderPadding - 128;
		
		int count = 0;
		int lines = 0;
		int contentLines = 0;
		float currentHeight = topBorderPadding;
		
		for (String field : fields) {
			// Word wrap labels
			lines = wordWrap(displayNamesArray.get(field), leftRectWidth, count, true);
			
			
			// Get content strings
			String petChildField = petChild.get(field);
			
			
			// Make sure we have data
			if (petChildField != null) {
				// Check if the value is "0" and if so then set to blank string
				if (petChildField.equalsIgnoreCase("0")) {
					// A value of "0" displays as an empty line.
					petChildField = "";
				}
				
			} else {
				// A missing key also becomes an empty string, which wordWrap still counts as one
				// line.
				petChildField = "";
			}
			
			// Format the birth date for display
			if (field.equalsIgnoreCase("birth_date") && !petChildField.equals("")) {
				// Only non-empty dates are converted, read as yyyyMMdd and rewritten as MMM dd,
				// yyyy.
				petChildField = Months.convertDate(petChildField, "yyyyMMdd", "MMM dd, yyyy");
			}
        	
			// Check for pet type field so we can change to the proper name
            if (field.equalsIgnoreCase("type_id") && !petChildField.equals("")) {
            	// The type id is replaced by its PetTypes description before wrapping, so the
            	// measured height matches the drawn text.
            	petChildField = PetTypes.getPetTypeDescription(petChildField, mContext);
			}
            
            
			
			// Word wrap content
			contentLines = wordWrap(petChildField, leftRectWidth, count, false);
			
			// Each label line costs fontHeightLabel plus incrementHeight, each value line
			// fontHeightContent plus incrementHeight, and each field one more increment. With
			// label 20, content 18 and increment 7, a two-line label and a one-line value add 54 +
			// 25 + 7 = 86 px. onDraw repeats this formula, so the two must change together.
			currentHeight = currentHeight + fontHeightLabel + incrementHeight + ((fontHeightLabel + incrementHeight) * (lines - 1));
			currentHeight += fontHeightContent + incrementHeight + ((fontHeightContent + incrementHeight) * (contentLines - 1)) + incrementHeight;
			
			count++;
		}
		
		return (int)currentHeight;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		
		canvas.drawPaint(canvasBackground);
		
		// Black vertical line along the left edge, as tall as the last measured height.
		canvas.drawLine(0, 0, 0, viewHeight, rectangleBlackBorder);
		
		float currentHeight = topBorderPadding;
		
		for(int i = 0; i < totalDisplayNames; i++) {
			String[] displayNamesTemp = displayNames[i].split("\\|");
			int displayNamesLines = displayNamesTemp.length;

			String[] fieldNamesTemp = petChildData[i].split("\\|");
			int contentLines = fieldNamesTemp.length;
	
			// Bottom of this field's block, from the setupFields formula. Starting at 10 with one
			// label line and one value line, it is 10 + 27 + 25 + 7 = 69.
			float currentTop = currentHeight + fontHeightLabel + incrementHeight + ((fontHeightLabel + incrementHeight) * (displayNamesLines - 1));
			currentTop += fontHeightContent + incrementHeight + ((fontHeightContent + incrementHeight) * (contentLines - 1)) + incrementHeight;
			
			int count = 0;
			float tempHeight = 0;
			
			for (String line : displayNamesTemp) {
				// Baseline of the count-th label line; in that example the first one is at 37.
				tempHeight = currentHeight + fontHeightLabel + incrementHeight + ((fontHeightLabel + incrementHeight) * count);
				canvas.drawText(line, borderPadding, tempHeight, labelText);
				count++;
			}
			
			count = 0;
			
			// Content lines are placed below the last label line
			for (String line : fieldNamesTemp) {
				// With one label line at 37, the first value baseline is 37 + 18 + 7 = 62, and
				// each later value line is 25 px lower.
				float contentHeight = tempHeight + fontHeightContent + incrementHeight + ((fontHeightContent + incrementHeight) * count);
				canvas.drawText(line, borderPadding + 5, contentHeight, contentText);
				count++;
			}
			
			// The rule sits half an increment below the block, by integer division, so an
			// increment of 7 puts it at 69 + 3 = 72.
			canvas.drawLine(borderPadding, currentTop + (incrementHeight / 2), parentWidth - borderPadding - 5, currentTop + (incrementHeight / 2), dashedLine);
			
			currentHeight = currentTop;
		}
		
		canvas.restore();
	}
	
	/**
	 * Greedily packs the space-separated words of incoming into lines no wider than cellWidth and
	 * joins the lines with "|". The result goes into displayNames or petChildData at index
	 * increment, and the return value is the number of lines onDraw will draw. labelText measures
	 * labels and values alike.
	 */
	private int wordWrap(String incoming, float cellWidth, int increment, boolean displayName) {
		String currentLine = "";
    	String finalLine = "";
    	String outgoing = "";
    	String space = "";
    	String pipe = "";
		int lines = 1;

    	String[] temp = incoming.split(" ");
                             
        for (String x : temp) {
    		if (currentLine.equals("")) {
    			space = "";
    		} else {
    			space = " ";
    		}
    		
    		if (finalLine.equals("")) {
    			pipe = "";
    		} else {
    			pipe = "|";
    		}
    		
    		// A leading word wider than the cell lowers the line count by one
    		if (labelText.measureText(x) > cellWidth && currentLine.equals("") && finalLine.equals("")) {
   				// This cancels the increment below, because flushing the empty current line adds
   				// no segment.
   				lines--;
    		}
    		
    		// With a 100 px cell and 40 px words, "aa bb" fits, but adding "cc" overflows. "aa bb"
    		// then moves to finalLine and "cc" starts a new line, giving "aa bb|cc" and 2 lines. A
    		// word wider than the cell is never split.
    		if (labelText.measureText(currentLine + space + x) > cellWidth) {
    			// We have too many words to make this one line so put the current line aside for a second on its own line
    			finalLine += (pipe + currentLine);						
        		currentLine = x;
        		lines++;
    		} else {
    			// Not too long so lets add another word to it
    			currentLine += (space + x);
			}
		}
        
        if (finalLine.length() > 0) {
        	outgoing = finalLine + "|" + currentLine;
        } else {
        	outgoing = currentLine;
        }
        
        // onDraw also breaks the line at each "|" inside the incoming text.
        lines += incoming.split("\\|").length - 1;

        // Labels and values share an index, so onDraw pairs them by position.
        if (displayName == true) {
            displayNames[increment] = outgoing;
        } else {
        	petChildData[increment] = outgoing;
        }
        
        return lines;
	}

}
