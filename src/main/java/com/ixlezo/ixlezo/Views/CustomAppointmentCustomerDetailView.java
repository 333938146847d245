/*
 * Draws one customer's details on a custom Android view as a two-column table, with right-aligned
 * labels on the left and values on the right, each row underlined by a dotted line. SetConfig
 * stores the customer map. onMeasure then calls setupFields, which picks the rows whose data is
 * present, word-wraps each label and value through wordWrap into the index-aligned displayNames
 * and customerData lists, and sums the row heights. onDraw replays those lists, recomputing each
 * row's height the same way, draws non-empty address, phone and email values as underlined links,
 * and records their value-column bounds in public rectangles. The map must be set before the first
 * measure, and a measure must run before the first draw, since each step reads state the earlier
 * one builds.
 */
package com.ixlezo.ixlezo.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlezo.ixlezo.R;

import java.util.ArrayList;
import java.util.Map;

public class CustomAppointmentCustomerDetailView extends View {
    private static final String	tag = "CustomReserveDetailView";
    private Context mContext;
    private ArrayList<String> displayNames;
    private ArrayList<String> customerData;
    private ArrayList<String> fields;
    private Map<String,String> customer;
    private float leftRectWidth, rightRectWidth;
    /**
     * Value-column bounds of the address row. It is replaced by that row's rectangle each time
     * onDraw draws a non-empty address, and stays all zeros until then; the four rectangles below
     * follow the same rule for their own rows.
     */
    public RectF addressRect = new RectF(0, 0, 0, 0);
    public RectF cellPhoneRect = new RectF(0, 0, 0, 0);
    public RectF dayPhoneRect = new RectF(0, 0, 0, 0);
    public RectF nightPhoneRect = new RectF(0, 0, 0, 0);
    public RectF emailRect = new RectF(0, 0, 0, 0);
    /**
     * Row index, shared by fields, displayNames and customerData, of each row drawn as a link; -1
     * means the row is absent, and no loop index matches it.
     */
    int	ADDRESSLABEL = -1, CELLPHONELABEL = -1, DAYPHONELABEL = -1, NIGHTPHONELABEL = -1, EMAILLABEL = -1;

    private Paint canvasBackground,
            whiteRectangleFill,
            rectangleBlackBorder,
            rectangleTransparentBorder,
            rectangleTextRightAlign,
            rectangleText,
            rectangleLinkText,
            dashedLine;

    private DashPathEffect 	dashPath;
    private int	fontHeightLeft, fontHeightRight, topBorderPadding, borderPadding, roundCornerRadius, parentWidth,
            parentHeight, viewHeight, incrementHeight, columns, customerRectHeight, totalFields;

    /**
     * Reads every size from dimension resources and builds all paints once; the customer map is
     * not set here, so SetConfig must follow before the view is measured.
     */
    public CustomAppointmentCustomerDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        fontHeightLeft = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeightLeft);
        fontHeightRight = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeightRight);
        topBorderPadding = mContext.getResources().getDimensionPixelSize(R.dimen.topPadding7);
        borderPadding = mContext.getResources().getDimensionPixelSize(R.dimen.borderPadding7);
        roundCornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.roundCornerRadius18);
        // Fixed vertical padding added to every row, on top of one value-font height per wrapped
        // line.
        incrementHeight = fontHeightRight * 2;
        columns	= 4;

        // Dots of 1 pixel on and 2 off, with a phase of 1, used for the separator under each row.
        dashPath	= new DashPathEffect(new float[]{1f,2f}, 1f);

        canvasBackground	= new Paint();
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
        // A stroke width of 0 draws a one-pixel hairline whatever the canvas scale.
        rectangleBlackBorder.setStrokeWidth(0);
        rectangleBlackBorder.setColor(Color.BLACK);

        rectangleTransparentBorder = new Paint();
        rectangleTransparentBorder.setStyle(Paint.Style.STROKE);
        rectangleTransparentBorder.setAntiAlias(true);
        rectangleTransparentBorder.setStrokeWidth(0);
        rectangleTransparentBorder.setColor(Color.TRANSPARENT);

        rectangleTextRightAlign = new Paint();
        rectangleTextRightAlign.setStyle(Paint.Style.FILL);
        rectangleTextRightAlign.setAntiAlias(true);
        rectangleTextRightAlign.setTextSize(fontHeightLeft);
        rectangleTextRightAlign.setColor(Color.argb(255, 0, 0, 112));
        // Labels are right-aligned, so the x passed when drawing them is their right edge;
        // wordWrap also measures all text, labels and values alike, with this paint's size.
        rectangleTextRightAlign.setTextAlign(Paint.Align.RIGHT);

        rectangleText = new Paint();
        rectangleText.setStyle(Paint.Style.FILL);
        rectangleText.setAntiAlias(true);
        rectangleText.setTextSize(fontHeightRight);
        rectangleText.setColor(Color.BLACK);

        rectangleLinkText = new Paint();
        rectangleLinkText.setStyle(Paint.Style.FILL);
        rectangleLinkText.setAntiAlias(true);
        rectangleLinkText.setTextSize(fontHeightRight);
        rectangleLinkText.setColor(Color.argb(255, 39, 131, 186));
        rectangleLinkText.setUnderlineText(true);

        dashedLine		= new Paint();
        dashedLine.setStyle(Paint.Style.STROKE);
        dashedLine.setAntiAlias(true);
        dashedLine.setStrokeWidth(0);
        dashedLine.setColor(Color.GRAY);
        dashedLine.setPathEffect(dashPath);
    }

    //--------------------------- SetConfig ----------------------------
    // Sets the customer data to display
    //------------------------------------------------------------------
    public void SetConfig(Map<String,String> customer) {
        // Keys address1, city, state, zip, cell_phone and email are read without a null check, so
        // the map must hold them. employer, address2, day_phone and night_phone may be absent.
        this.customer = customer;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        parentWidth		= MeasureSpec.getSize(widthMeasureSpec);
        parentHeight	= MeasureSpec.getSize(heightMeasureSpec);
        // The view takes exactly the size its parent offers; the content height from setupFields
        // is kept only in viewHeight, which bounds the left border line in onDraw.
        viewHeight		= setupFields();
        setMeasuredDimension(parentWidth, parentHeight);
    }

    //--------------------------- setupFields ----------------------------
    // Sets up arraylist of all the different customer displays fields
    //--------------------------------------------------------------------
    private int setupFields() {
        String customerDataString	= "";
        int displayNamesLines		= 1;
        int customerDataLines		= 1;

        // The list order decides the row order and the *LABEL indexes. The lists and indexes are
        // rebuilt on every measure.
        fields							= new ArrayList<String>();
        // Reset before the rebuild so an index left from a previous customer cannot mark the wrong
        // row.
        ADDRESSLABEL = CELLPHONELABEL = DAYPHONELABEL = NIGHTPHONELABEL = EMAILLABEL = -1;

        // employer may be absent because it is null-checked; Company goes in at index 0, which, as
        // the list is still empty, makes it the first row.
        if(customer.get("employer") != null && customer.get("employer").length() > 0) {
            fields.add(0, "Company");
        }

        // A customerDisplay entry wins over name, and whichever is chosen must be non-null because
        // its length is read next.
        if (customer.containsKey("customerDisplay")) {
            customerDataString = customer.get("customerDisplay");
        } else {
            customerDataString = customer.get("name");
        }

        if(customerDataString.length() > 0) {
            fields.add("Name");
        }

        // The address row appears only when all four parts are non-empty; address2 is optional and
        // only joins the text later.
        if(customer.get("address1").length() > 0 && customer.get("city").length() > 0 && customer.get("state").length() > 0 && customer.get("zip").length() > 0) {
            fields.add("Address");
        }

        if(customer.get("cell_phone").length() > 0) {
            fields.add("Cell Phone");
        }

        if(customer.get("day_phone") != null && customer.get("day_phone").length() > 0) {
            fields.add("Daytime Phone");
        }

        if(customer.get("night_phone") != null && customer.get("night_phone").length() > 0) {
            fields.add("Evening Phone");
        }

        if(customer.get("email").length() > 0) {
            fields.add("Email");
        }

        totalFields						= fields.size();
        displayNames					= new ArrayList<String>();
        customerData					= new ArrayList<String>();

        // Both widths serve wrapping only, and the int arithmetic truncates before the float
        // assignment: with parentWidth 800 and borderPadding 7, 793 / 4 gives 198, less 16 gives
        // 182, and the value width is 800 - 182 - 88 = 530.
        leftRectWidth					= ((parentWidth - borderPadding) / columns) - 16;
        rightRectWidth					= parentWidth - leftRectWidth - 88;
        float lastBottom				= topBorderPadding;

        for(int i = 0; i < totalFields; i++) {
            // wordWrap appends the wrapped label to displayNames and returns its line count, which
            // keeps each label, its value and its entry in fields on the same index.
            displayNamesLines = wordWrap(fields.get(i), leftRectWidth, i, 0);
            customerDataString = "";

            if(fields.get(i).equalsIgnoreCase("Company")) {
                customerDataString = customer.get("employer");
            } else if(fields.get(i).equalsIgnoreCase("Name")) {
                if (customer.containsKey("customerDisplay")) {
                    customerDataString = customer.get("customerDisplay");
                } else {
                    customerDataString = customer.get("name");
                }
            } else if(fields.get(i).equalsIgnoreCase("Address")) {
                if(customer.get("address1").length() > 0 && customer.get("city").length() > 0 && customer.get("state").length() > 0 && customer.get("zip").length() > 0) {
                    // The pipe acts as a forced line break in wordWrap and onDraw, so the address
                    // shows address1, address2, then city, state and zip on three lines; without
                    // address2 the middle segment is empty and a blank line stays between the
                    // other two.
                    String s = "|";
                    if(customer.get("address2") != null && customer.get("address2").length() > 0) {
                        s = "|" + customer.get("address2");
                    }
                    customerDataString = customer.get("address1") + s + "|" + customer.get("city") + ", " + customer.get("state") + " " + customer.get("zip");
                }
                ADDRESSLABEL			= i;
            } else if(fields.get(i).equalsIgnoreCase("Cell Phone")) {
                customerDataString 	= customer.get("cell_phone");
                CELLPHONELABEL			= i;
            } else if(fields.get(i).equalsIgnoreCase("Daytime Phone")) {
                customerDataString 	= customer.get("day_phone");
                DAYPHONELABEL			= i;
            } else if(fields.get(i).equalsIgnoreCase("Evening Phone")) {
                customerDataString 	= customer.get("night_phone");
                NIGHTPHONELABEL		= i;
            } else if(fields.get(i).equalsIgnoreCase("Email")) {
                customerDataString 	= customer.get("email");
                EMAILLABEL = i;
            }

            // An empty value still counts as one line, since splitting an empty string yields one
            // empty segment.
            customerDataLines	= wordWrap(customerDataString, rightRectWidth, i, 1);
            int maxLines		= (displayNamesLines >= customerDataLines) ? displayNamesLines : customerDataLines;
            // A row is as tall as its taller side: with fontHeightRight 20, so incrementHeight 40,
            // a one-line label beside a three-line address adds 40 + 20 × 3 = 100 pixels.
            lastBottom 			= lastBottom + incrementHeight + (fontHeightRight * maxLines);
        }
        customerRectHeight		= (int)lastBottom;

        return (int)lastBottom;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        canvas.drawPaint(canvasBackground);
        // The left border runs down to the content height computed in setupFields, not to the
        // measured view height.
        canvas.drawLine(0, 0, 0, viewHeight, rectangleBlackBorder);

        // The column split is computed apart from leftRectWidth, with int division: (800 - 14) / 4
        // = 196 for an 800-pixel width and padding of 7.
        float leftRectRight	= ((parentWidth - (borderPadding) - borderPadding) / columns);
        float lastBottom	= topBorderPadding;



        int displayNamesSize = displayNames.size();

        String[] displayNamesTemp, 
        fieldNamesTemp;
        
        int i, line, displayNamesTempCount, fieldNamesTempCount, finalCount;

        float leftTextTop, rightTextTop, bottom;

        Paint textFont;
        RectF rightRect;

        // Rows are walked by displayNames index, and customerData and the link indexes use the
        // same index, so both lists must come from the same setupFields run.
        for(i = 0; i < displayNamesSize; i++) {
            displayNamesTemp	= displayNames.get(i).split("\\|");
            displayNamesTempCount = displayNamesTemp.length;

            fieldNamesTemp		= customerData.get(i).split("\\|");
            fieldNamesTempCount = fieldNamesTemp.length;
            // Line counts are re-derived from the stored pipe segments, and the row height below
            // repeats the formula setupFields used.
            finalCount = (displayNamesTempCount > fieldNamesTempCount) ? displayNamesTempCount : fieldNamesTempCount;

            // Determine the height of the row
            bottom 				= lastBottom +incrementHeight + (fontHeightRight * finalCount);

            // A new rectangle for each row, so one handed to a public field is not altered by
            // later rows or later draws.
            rightRect = new RectF(leftRectRight, lastBottom, parentWidth-borderPadding, bottom);

            textFont			= rectangleText;
            // An empty value keeps the plain paint and leaves the matching public rectangle as it
            // was.
            if(customerData.get(i).length() > 0) {
                if(i == ADDRESSLABEL) {
                    addressRect			= rightRect;
                    textFont 			= rectangleLinkText;
                }
                if(i == CELLPHONELABEL) {
                    cellPhoneRect 	= rightRect;
                    textFont 			= rectangleLinkText;
                }
                if(i == DAYPHONELABEL) {
                    dayPhoneRect 		= rightRect;
                    textFont 			= rectangleLinkText;
                }
                if(i == NIGHTPHONELABEL) {
                    nightPhoneRect 	= rightRect;
                    textFont 			= rectangleLinkText;
                }
                if(i == EMAILLABEL) {
                    emailRect			= rightRect;
                    textFont 			= rectangleLinkText;
                }
            }

            canvas.drawRect(borderPadding, lastBottom, leftRectRight + borderPadding, bottom, rectangleTransparentBorder);
            canvas.drawRect(leftRectRight, lastBottom, parentWidth-borderPadding, bottom, rectangleTransparentBorder);

            // Baseline of the first label line, centring the label block in the row: with row top
            // 7, bottom 67, fontHeightLeft 18 and one line, (60 - 18) / 2 + 7 + 18 - 2 = 44.
            leftTextTop			= ((bottom - lastBottom - (fontHeightLeft * displayNamesTempCount)) / 2) + lastBottom + fontHeightLeft -2;
            line = 0;
            for (String displayNamesString : displayNamesTemp) {
                // Each label line ends 5 pixels left of the column split, one label-font height
                // below the previous line.
                canvas.drawText(displayNamesString, leftRectRight - 5, leftTextTop + (fontHeightLeft * line), rectangleTextRightAlign);
                line++;
            }

            // The same centring for the value block, using the value font height and the value's
            // own segment count.
            rightTextTop		= ((bottom - lastBottom - (fontHeightRight * fieldNamesTempCount)) / 2) + lastBottom + fontHeightRight -2;

            line = 0;
            for (String fieldNamesString : fieldNamesTemp) {
                // Value lines start 10 pixels right of the split, in link paint for non-empty
                // address, phone and email rows.
                canvas.drawText(fieldNamesString, leftRectRight + 10, rightTextTop + (fontHeightRight * line), textFont);
                line++;
            }

            // The separator spans the row inset 5 pixels inside each border padding.
            canvas.drawLine(borderPadding + 5, bottom, (parentWidth - borderPadding - 5), bottom, dashedLine);

            lastBottom			= bottom;
        }

        canvas.restore();
    }

    //---------------------- wordWrap --------------------------------
    // Wraps the pipe-separated text to fit cellWidth, stores the
    // result by type and returns the number of lines
    //----------------------------------------------------------------
    private int wordWrap(String incoming, float cellWidth, int increment, int type) {
        String outgoing = "";
        // Existing pipes are hard breaks, and each segment needs at least one line, so the count
        // starts at the segment count.
        String[] rows = incoming.split("\\|");
        int lines = rows.length;

        int x = 0;
        for(String singleRow : rows) {
            if(x > 0) {
                outgoing += "|";
            }
            String cumulativeString = "", stringValue = "";
            // Words are packed greedily onto the current line until the next one would overflow
            // the cell.
            String[] wordArray = singleRow.split(" ");
            for (String word : wordArray) {
                String refinedCumString = (cumulativeString.equals("")) ? "" : " ";
                String refinedStringValue = (stringValue.equals("")) ? "" : "|";

                // An over-wide first word also fails the overflow check below, which flushes the
                // still-empty line and counts one more; this decrement cancels that, so such a
                // word takes one line and is never split.
                if (cumulativeString.equals("") && rectangleTextRightAlign.measureText(word) > cellWidth) {
                    lines--;
                }

                // For example, in a cell 100 wide where "aa bb" measures 85: "aa bb cc" measures
                // over 100, so "aa bb" moves to stringValue, "cc" starts the next line, and the
                // count rises by one.
                if (rectangleTextRightAlign.measureText(cumulativeString + refinedCumString + word) > cellWidth) { // too long
                    stringValue += refinedStringValue + cumulativeString ;
                    cumulativeString = word;
                    lines++;
                } else {
                    cumulativeString += refinedCumString + word;
                }
            }

            // Finished lines and the last partial line are joined with a pipe, giving "aa bb|cc"
            // in the example above.
            if(stringValue.length() > 0) {
                outgoing += stringValue + "|" + cumulativeString;
            } else {
                outgoing += cumulativeString;
            }
            x++;
        }

        // The type picks the target list, 0 for labels and 1 for values; any other type stores
        // nothing and only returns the count.
        switch (type) {
            case 0:
                // Displays names
                displayNames.add(outgoing);
                break;
            case 1:
                // Customer data fields like name, address, cell phone, etc
                customerData.add(outgoing);
                break;
            default:
                break;
        }

        return lines;
    }
}
