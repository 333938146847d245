/*
 * Draws a customer's fields as a vertical list, each dark blue label above its black value, with a
 * gray dashed line under each pair. SetConfig hands over the customer map and a cursor of field
 * rows. When emptyView is false, onMeasure runs setupFields, which walks the cursor and resolves
 * each value (ids become descriptions through lookup helpers, birth dates are reformatted). It
 * wraps labels and values into "|"-joined strings and returns the total height. onDraw splits
 * those strings back into lines with the same spacing, so the order must be SetConfig, a measure
 * with emptyView false, then draw.
 */
package com.ixlezo.ixlezo.Views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixlezo.ixlezo.Objects.CustomerStatusTypes;
import com.ixlezo.ixlezo.Objects.CustomerTypes;
import com.ixlezo.ixlezo.Objects.Employees;
import com.ixlezo.ixlezo.Objects.LeadTypes;
import com.ixlezo.ixlezo.Objects.Locations;
import com.ixlezo.ixlezo.Objects.Months;
import com.ixlezo.ixlezo.Objects.PaymentTypes;
import com.ixlezo.ixlezo.R;

import java.util.Map;

public class CustomCustomerDetailView extends View {
	private static final String tag = "CustomCustomerDetailView";
	
	private Context mContext;

	private int parentWidth, parentHeight, viewHeight, fontHeightLabel, fontHeightContent, totalFields;
	private int borderPadding, topBorderPadding, incrementHeight;
	private float leftRectWidth, rightRectWidth;
	private String[] displayNames, customerData;
	/**
	 * Each row must have "display_name" and "field_name" columns, and setupFields reads one row
	 * per field in cursor order.
	 */
	private Cursor customerFieldSetCursor;
	private Map<String,String> customer;
	
	private DashPathEffect dashPath;
	
	/**
	 * While true, onMeasure reports a height of 0 and never builds the field arrays, so callers
	 * set it to false after SetConfig.
	 */
	public boolean emptyView = true;
	
	private Paint canvasBackground;
	private Paint whiteRectangleFill;
	private Paint rectangleBlackBorder;
	private Paint rectangleTransparentBorder;
	private Paint labelText;
	private Paint contentText;
	private Paint dashedLine;

	/**
	 * Constructor method for the customer detail view
	 * @param context
	 * @param attributeSet
	 */
    public CustomCustomerDetailView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        mContext = context;
        
        //Get the measurements for the spacing of the labels and their values
        fontHeightLabel = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeightLeft);
        fontHeightContent = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeightRight);
        topBorderPadding = mContext.getResources().getDimensionPixelSize(R.dimen.topPadding);
        borderPadding = mContext.getResources().getDimensionPixelSize(R.dimen.borderPadding7);
        // The same padding value sets the gap above each label line, the gap above each content
        // line and the gap after each field.
        incrementHeight = borderPadding;
        
        //Establish the path for use when drawing the dashed lines
        dashPath = new DashPathEffect(new float[]{1, 2}, 1);
        
        customer = null;
        
        //Setup painting canvasBackground
        canvasBackground = new Paint();
        canvasBackground.setStyle(Paint.Style.FILL);
        canvasBackground.setAntiAlias(true);
        canvasBackground.setColor(Color.argb(255, 255, 255, 255));
        
        //white rectangle fill - so that we can see the different rectangles
        whiteRectangleFill = new Paint();
        whiteRectangleFill.setStyle(Paint.Style.FILL);
        whiteRectangleFill.setAntiAlias(true);
        whiteRectangleFill.setColor(Color.argb(255, 255, 255, 255));
        
        //black border for the white rectangle
        rectangleBlackBorder = new Paint();
        rectangleBlackBorder.setStyle(Paint.Style.STROKE);
        rectangleBlackBorder.setAntiAlias(true);
        rectangleBlackBorder.setStrokeWidth(0.0f);
        rectangleBlackBorder.setColor(Color.BLACK);
        
        //transparent border
        rectangleTransparentBorder = new Paint();
        rectangleTransparentBorder.setStyle(Paint.Style.STROKE);
        rectangleTransparentBorder.setAntiAlias(true);
        rectangleTransparentBorder.setStrokeWidth(0.0f);
        rectangleTransparentBorder.setColor(Color.TRANSPARENT);
        
        //dark blue text for the field labels
        labelText = new Paint();
        labelText.setStyle(Paint.Style.FILL);
        labelText.setAntiAlias(true);
        labelText.setTextSize(fontHeightLabel);
        labelText.setColor(Color.argb(255, 0, 0, 112));
        
        //black text for the field contents
        contentText = new Paint();
        contentText.setStyle(Paint.Style.FILL);
        contentText.setAntiAlias(true);
        contentText.setTextSize(fontHeightContent);
        contentText.setColor(Color.BLACK);
        
        //gray dashed line drawn between the fields
        dashedLine = new Paint();
        dashedLine.setStyle(Paint.Style.STROKE);
        dashedLine.setAntiAlias(true);
        dashedLine.setStrokeWidth(0.0f);
        dashedLine.setColor(Color.GRAY);
        dashedLine.setPathEffect(dashPath);

    }//CustomCustomerDetailView()
    
    public void SetConfig(Map<String,String> customer, Cursor cursor){
    	this.customer = customer;
    	this.customerFieldSetCursor = cursor;
    	
    	// The count sizes displayNames and customerData and bounds the loops in setupFields and
    	// onDraw.
    	totalFields = customerFieldSetCursor.getCount();
    }//SetConfig
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //measures the height needed for all the fields based on the parent width and sets the MeasuredDimension
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        int height = 0;
        // setupFields reads both the cursor and the customer map, so it runs only after SetConfig
        // has supplied them.
        if(emptyView == false){
        	height = setupFields();
        }
 
        // The width is whatever the parent offers, but the height comes only from the content, so
        // the view grows with the number of fields and wrapped lines.
        setMeasuredDimension(parentWidth, height);
        
        viewHeight = height;
    }//onMeasure
    
    private int setupFields(){
    	displayNames = new String[totalFields];
    	customerData = new String[totalFields];
    	int displayNamesLines;
    	int contentLines;
    	float lastBottom = topBorderPadding;
    	
    	// Labels and values wrap to the same width: with a parentWidth of 600 and a borderPadding
    	// of 7, lines wrap at 465 pixels.
    	leftRectWidth = (parentWidth - borderPadding) - 128;
    	
    	// The cursor is rewound on every measure pass, because a previous pass left it past the
    	// last row.
    	customerFieldSetCursor.moveToFirst();
    	
    	for(int i = 0; i < totalFields; i++){
    		String customerField;
    		String displayName = customerFieldSetCursor.getString(customerFieldSetCursor.getColumnIndex("display_name"));
    		displayNamesLines = wordWrap(displayName, leftRectWidth, i, true);
    		
    		String fieldName = customerFieldSetCursor.getString(customerFieldSetCursor.getColumnIndex("field_name"));
    		// A missing value and the string "0" are both shown as an empty field, and an empty
    		// value is never passed to the lookups below.
    		if(customer.get(fieldName) != null){
    			if(customer.get(fieldName).equalsIgnoreCase("0")){
    				customerField = "";
    			}else{
					customerField = customer.get(fieldName);
				}
    		}else{
    			customerField = "";
    		}
    		
    		if(fieldName.equalsIgnoreCase("location_id")){
    			if(customerField.equals("")){
    				customerField = "";
    			}else{
    				customerField = Locations.getLocationName(customerField, mContext);
    			}
    		}//if
    		
    		if(fieldName.equalsIgnoreCase("lead_id")){
    			if(customerField.equals("")){
    				customerField = "";
    			}else{
    				customerField = LeadTypes.getLeadTypeDescription(customerField, mContext);
    			}
    		}//if
    		
    		if(fieldName.equalsIgnoreCase("payment_type_id")){
    			if(customerField.equals("")){
    				customerField = "";
    			}else{
    				customerField = PaymentTypes.getPaymentTypeDescription(customerField, mContext);
    			}
    		}//if
    		
    		if(fieldName.equalsIgnoreCase("status_id")){
    			if(customerField.equals("")){
    				customerField = "";
    			}else{
    				customerField = CustomerStatusTypes.getCustomerStatusTypeDescription(customerField, mContext);
    			}
    		}//if
    		
    		if(fieldName.equalsIgnoreCase("customer_type_id")){
    			if(customerField.equals("")){
    				customerField = "";
    			}else{
    				customerField = CustomerTypes.getCustomerTypeDescription(customerField, mContext);
    			}
    		}//if
    		
    		if(fieldName.equalsIgnoreCase("rep_id")){
    			if(customerField.equals("")){
    				customerField = "";
    			}else{
    				customerField = Employees.getEmployeeScreenName(customerField, mContext);
    			}
    		}//if
    		
    		if(fieldName.equalsIgnoreCase("birth_date")){
    			if(customerField.equals("")){
    				customerField = "";
    			}else{
    				// Stored dates such as 20240315 become text like "Mar 15, 2024" before they
    				// are wrapped.
    				customerField = Months.convertDate(customerField, "yyyyMMdd", "MMM dd, yyyy");
    			}
    		}//if

    		// An empty value still counts as one line, because splitting "" on spaces yields a
    		// single empty word.
    		contentLines = wordWrap(customerField, leftRectWidth, i, false);
    		
    		// Each field adds (label font + gap) per label line, (content font + gap) per content
    		// line, and one more gap; with fonts 20 and 24 and a gap of 7, one label line and two
    		// content lines add 27 + 62 + 7 = 96.
    		lastBottom = lastBottom + ((fontHeightLabel + incrementHeight) * displayNamesLines) + ((fontHeightContent + incrementHeight) * contentLines) + incrementHeight;
    		
    		customerFieldSetCursor.moveToNext();
    	}//for
    	
    	// The float total is cut to whole pixels for setMeasuredDimension.
    	return (int)lastBottom;
    }//setupFields
    
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        //save the current state of the canvas before painting to it
        canvas.save();

        //paint the canvas with the background color specified at the beginning of the constructor method
        canvas.drawPaint(canvasBackground);
        
        // A hairline runs down the left edge for the full measured height.
        canvas.drawLine(0, 0, 0, viewHeight, rectangleBlackBorder);
        
        int displayNamesLines;
    	String[] displayNamesTemp;
    	int contentLines;
    	String[] fieldNamesTemp;
    	int count;
    	float lastBottom = 0;
    	
        for(int i = 0; i < totalFields; i++){
        	// The line breaks are the "|" markers added by wordWrap, so the split is a regular
        	// expression with the bar escaped.
        	displayNamesTemp = displayNames[i].split("\\|");
        	displayNamesLines = displayNamesTemp.length;
    		
    		fieldNamesTemp = customerData[i].split("\\|");
    		contentLines = fieldNamesTemp.length;
        	
        	// This matches the per-field height used in setupFields, so every dashed line lands
        	// below its own field.
        	float bottom = lastBottom + ((fontHeightLabel + incrementHeight) * displayNamesLines) + ((fontHeightContent + incrementHeight) * contentLines) + incrementHeight;
        	
        	count = 0;
        	float labelBottom = 0;
        	for(String line : displayNamesTemp){
        		// The first label baseline sits one font height plus one gap below the previous
        		// field, and each later line is one more step down.
        		labelBottom = lastBottom + fontHeightLabel + incrementHeight + ((fontHeightLabel + incrementHeight) * count);
        		canvas.drawText(line, borderPadding, labelBottom, labelText);
        		count++;
        	}//for
        	
        	count = 0;
        	for(String line : fieldNamesTemp){
        		// Content lines start one step below the last label baseline, and each later line
        		// is one more step down.
        		float contentBottom = labelBottom + fontHeightContent + incrementHeight + ((fontHeightContent + incrementHeight) * count);
        		canvas.drawText(line, borderPadding + 5, contentBottom, contentText);
        		count++;
        	}//for
        	
        	// The separator sits half a gap below the field's bottom, using integer division of
        	// incrementHeight.
        	canvas.drawLine(borderPadding, (bottom + (incrementHeight / 2)), (parentWidth - borderPadding) - 5, (bottom + (incrementHeight / 2)), dashedLine);
        	
        	lastBottom = bottom;
        }//for
        
        canvas.restore();
    }//onDraw
    
    //Splits the text into "|" separated lines that fit the cell width and returns the line count
    private int wordWrap(String incoming, float cellWidth, int increment, boolean displayName){
    	// currentLine collects the words of the open line, and finalLine collects closed lines
    	// joined by "|".
    	String currentLine = "";
    	String finalLine = "";
    	int lines = 1;
    	
    	// Splits on single spaces, so runs of spaces give empty words that measure zero and add
    	// only extra spaces.
    	String[] temp = incoming.split(" ");
    	for(String str : temp){
    		String space = (currentLine.equals(""))? "" : " ";
    		String separator = (finalLine.equals(""))? "" : "|";
    		
    		// Only a first word that overflows alone is counted below without starting a line.
    		if(finalLine.equals("") && currentLine.equals("") && labelText.measureText(str) > cellWidth){
    			// For example, with a width of 100 and a first word 150 wide, lines drops to 0
    			// here, and the overflow branch below pushes only an empty currentLine and raises
    			// it back to 1, with no "|" added.
    			lines--;
    		}//if
    		
    		// Text is measured with the label paint for both labels and values; with a width of
    		// 100, "aa bb" at 85 stays open and adding "cc" at 130 closes it, giving "aa bb|cc"
    		// and a count of 2.
    		if(labelText.measureText(currentLine + space + str) > cellWidth){
    			finalLine += separator + currentLine;
    			currentLine = str;
    			lines++;
    		}else{
    			currentLine += space + str;
    		}//if
    	}//for
    	
    	String outgoing;
    	// The still-open line is always appended last, so the count of "|" pieces matches what
    	// onDraw splits.
    	if(finalLine.length() > 0){
    		outgoing = finalLine + "|" + currentLine;
    	}else{
    		outgoing = currentLine;
    	}

    	// The result is stored at the field's index so onDraw can pair each label with its value.
    	if(displayName){
    		displayNames[increment] = outgoing;
    	}else{
    		customerData[increment] = outgoing;
    	}
    	
    	// setupFields uses this count for the height, and onDraw gets the same number again by
    	// splitting the stored string.
    	return lines;
    }//wordWrap
}
