package com.ixlezo.ixlezo.Views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlezo.ixlezo.Objects.Times;
import com.ixlezo.ixlezo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomMAPTSDayView extends View {
    public int incrementHeight, currentPosition, defaultStartTime;
    public float lineXLeft, closePosition, firstLineY, openPosition, firstAvailable;
    public RectF[] rectArray;
    private Context mContext;
    private int parentHeight, parentWidth, slotsPerHour, totalSlots;
    private int fontHeight, incrementHeightHalf;
    private int leftPadding, rightPadding, topPadding, bottomPadding;
    private int lineLeftPadding, lineTopPadding;
    private Paint rectangleText, rectangleFill, rectangleBorder, canvasBackground;
    private Paint dashedLine, solidLine, closedBackground;
    private DashPathEffect dashPath;
    private Map<String, String> schedule;
    private List<Map<String, String>> slots;
    private Map<Float,Integer> map;
    private String open, close;
    private SharedPreferences apPreferences;
    private int roundCornerRadius;

    private final String tag = CustomMAPTSDayView.class.getSimpleName();

    public CustomMAPTSDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        //setup padding attributes
        fontHeight = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeight);
        incrementHeight = mContext.getResources().getDimensionPixelSize(R.dimen.incrementHeight);
        incrementHeightHalf = incrementHeight / 2;
        leftPadding = mContext.getResources().getDimensionPixelSize(R.dimen.leftPadding);
        rightPadding = mContext.getResources().getDimensionPixelSize(R.dimen.rightPadding);
        topPadding = mContext.getResources().getDimensionPixelSize(R.dimen.topPadding);
        bottomPadding = mContext.getResources().getDimensionPixelSize(R.dimen.bottomPadding);
        lineLeftPadding = mContext.getResources().getDimensionPixelSize(R.dimen.lineLeftPadding);
        lineTopPadding = mContext.getResources().getDimensionPixelSize(R.dimen.lineTopPadding);
        roundCornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.roundCornerRadius6);

        schedule = new HashMap<>();
        slots = new ArrayList<>();

        //get default time from stored user preferences
        apPreferences = mContext.getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
        // A missing preference yields "", and Integer.parseInt then throws NumberFormatException,
        // so the value must be stored before this view is built.
        defaultStartTime = Integer.parseInt(apPreferences.getString("appt_start_times_default", ""));

        // Draws 1px on and 2px off, starting one unit into the pattern.
        dashPath = new DashPathEffect(new float[]{1,2}, 1);

        //construct background canvas area
        canvasBackground = new Paint();
        canvasBackground.setStyle(Paint.Style.FILL);
        canvasBackground.setAntiAlias(true);
        canvasBackground.setColor(Color.WHITE);

        //construct solid lines on canvas
        solidLine = new Paint();
        solidLine.setStyle(Paint.Style.STROKE);
        solidLine.setAntiAlias(true);
        solidLine.setStrokeWidth(0);
        solidLine.setColor(Color.BLACK);

        //construct canvas text
        rectangleText = new Paint();
        rectangleText.setStyle(Paint.Style.FILL);
        rectangleText.setAntiAlias(true);
        rectangleText.setTextSize(fontHeight);
        rectangleText.setColor(Color.BLACK);

        //construct canvas squares
        rectangleFill = new Paint();
        rectangleFill.setStyle(Paint.Style.FILL);
        rectangleFill.setAntiAlias(true);

        //construct dashed lines on canvas
        dashedLine = new Paint();
        dashedLine.setStyle(Paint.Style.STROKE);
        dashedLine.setAntiAlias(true);
        dashedLine.setStrokeWidth(0);
        dashedLine.setColor(Color.BLACK);
        dashedLine.setPathEffect(dashPath);

        //construct appointment rectangle borders
        rectangleBorder = new Paint();
        rectangleBorder.setStyle(Paint.Style.STROKE);
        rectangleBorder.setAntiAlias(true);
        rectangleBorder.setStrokeWidth(2);
        rectangleBorder.setColor(Color.TRANSPARENT);

        closedBackground = new Paint();
        closedBackground.setStyle(Paint.Style.FILL);
        closedBackground.setAntiAlias(true);
        closedBackground.setColor(Color.argb(255, 216, 216, 216));
    }

    /**
     * sets up borders on screen
     * @param reset to display current time
     */
    public void SetConfig(boolean reset){
        // Steps below 10 become 5, 25 becomes 20 and anything from 30 up becomes 30; other values
        // stay as they are. Because every value up to 5, including zero and negatives, becomes 5,
        // the division below never divides by zero.
        if(defaultStartTime >= 30) {
            defaultStartTime = 30;
        } else if (defaultStartTime == 25) {
            defaultStartTime = 20;
        } else if (defaultStartTime > 5 && defaultStartTime < 10){
            defaultStartTime = 5;
        } else if(defaultStartTime <= 5) {
            defaultStartTime = 5;
        }

        //set number of increments to reflect standard one day.
        slotsPerHour = 60 / defaultStartTime;
        totalSlots = slotsPerHour * 24;

        // The default schedule is open the whole day, so neither closed band has any height.
        open = "0";
        close = "1440";

        openPosition = getSlotBounds(Float.parseFloat(open), true);
        closePosition = getSlotBounds(Float.parseFloat(close), true);

        //reset calendar to current time
        if(reset){
            Calendar rightNow = Calendar.getInstance();
            int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
            int currentMin = rightNow.get(Calendar.MINUTE);
            float minutesSinceMidnight = (currentHour * 60) + currentMin;

            // Sits one increment above the line for the current time's slot.
            currentPosition = (int)getSlotBounds(minutesSinceMidnight,true) - incrementHeight;
        } else {
            currentPosition = (int)openPosition - incrementHeight;
        }
    }

    /**
     * Draws on canvas using hours and slots available
     * @param openAndCloseTimes Contains opening and closing times of a specified day
     * @param availableSlots list of available slots and number of slots occupied for a specified day
     * @param reset resets the calendar spot to the current time
     */
    public void SetConfig2(Map<String,String> openAndCloseTimes,List<Map<String,String>> availableSlots, boolean reset){
        this.schedule = openAndCloseTimes;
        this.slots = availableSlots;

        // Both values are minutes from midnight as strings. A missing key gives null, which
        // Float.parseFloat rejects.
        open = schedule.get("open");
        close = schedule.get("close");

        openPosition = getSlotBounds(Float.parseFloat(open),true);
        closePosition = getSlotBounds(Float.parseFloat(close),true);

        //calibrate where calendar should be set depending on user input
        if(reset) {
            Calendar rightNow = Calendar.getInstance();
            int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
            int currentMin = rightNow.get(Calendar.MINUTE);
            float minutesSinceMidnight = (currentHour * 60) + currentMin;

            currentPosition = (int)getSlotBounds(minutesSinceMidnight,true) - incrementHeight;
        } else {
            currentPosition = (int)openPosition - incrementHeight;
        }

        invalidate();

        //calculate size and position of rectangles on graph
        calculateRectangles();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The height depends on totalSlots, which stays 0 until SetConfig runs, leaving the view
        // only bottomPadding tall.
        setMeasuredDimension(parentWidth, totalSlots * incrementHeight + bottomPadding); // Size of the entire row.
        //Size of each slot times the number of slots, plus the padding to display the final line.

        //calculate size and position of rectangles on graph
        calculateRectangles();
    }

    /**
     * Calculates the size and position of the rectangles on the canvas
     */
    private void calculateRectangles(){
        map = new HashMap<>();
        int count = 0;
        rectArray = new RectF[slots.size()];
        firstAvailable = openPosition;
        for(Map<String,String> slot : slots){
            float startTime = Float.parseFloat(slot.get("start_time"));
            float yStart = this.getSlotBounds(startTime, true);
            float yEnd = this.getSlotBounds(Float.parseFloat(slot.get("end_time")), false);
            // Moves past each slot whose top equals the current first free position, so it only
            // advances over consecutive slots given in start order from opening time.
            if(firstAvailable == yStart){
                firstAvailable += incrementHeight;
            }

            //count appointments sharing the same start time
            if(map.containsKey(startTime)){
                map.put(startTime, map.get(startTime) + 1);
            } else {
                map.put(startTime, 1);
            }

            // Left is a placeholder; onDraw overwrites it with lineXLeft and narrows right for
            // overlapping slots.
            rectArray[count] = new RectF(0, yStart, parentWidth - rightPadding, yEnd);
            count++;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        canvas.drawPaint(canvasBackground);

        //draw background of closed time
        canvas.drawRect(0,0,parentWidth,openPosition,closedBackground);
        // Shades from closing time down to the bottom of the view, including the final padding.
        canvas.drawRect(0, closePosition, parentWidth, ((totalSlots * incrementHeight) + bottomPadding), closedBackground);

        float rightmostPointOfLeftAxisText = 0;

        // Uses <= so a final line is drawn for 24:00; bottomPadding leaves room for it.
        for (int counter = 0; counter <= totalSlots; counter++) {
            int slotTime = counter * defaultStartTime;
            String slotTime12HourFormate;

            float xAxisForText = leftPadding;
            if(slotTime % 60 == 0) {
                slotTime12HourFormate = getSlotTime(slotTime);
            } else {
                slotTime12HourFormate = getSubSlotTime(slotTime);
                xAxisForText = leftPadding + rightmostPointOfLeftAxisText - rectangleText.measureText(slotTime12HourFormate);
            }

            float yAxisForText = (incrementHeight * counter) + fontHeight + topPadding;

            System.out.println("Time format: " + Times.getTimeFormate(mContext));

            // The label is built in 12-hour form first and then converted when the 24-hour setting
            // is active.
            if(Times.getTimeFormate(mContext) == 24) {
                slotTime12HourFormate = Times.convert24HoursTimeFormate(slotTime12HourFormate);
            }

            canvas.drawText(slotTime12HourFormate, xAxisForText, yAxisForText, rectangleText);

            // The first label ("12 am") sets the label column width. Sub-slot labels are
            // right-aligned to it, and all grid lines start after it.
            if(counter == 0) {
                rightmostPointOfLeftAxisText = rectangleText.measureText(slotTime12HourFormate);
            }

            float startX = leftPadding + rightmostPointOfLeftAxisText + lineLeftPadding ;
            float endX = (parentWidth - rightPadding);
            float yAxis = (incrementHeight * counter) + (fontHeight / 2) + lineTopPadding;

            // The rectangle loop below reads this value, so the grid must be drawn first.
            lineXLeft = startX;

            if (counter == 0){
                firstLineY = yAxis;
            }
            if(slotTime % 60 == 0) {
                canvas.drawLine(startX, yAxis, endX, yAxis, solidLine);
            } else {
                canvas.drawLine(startX, yAxis, endX - 2, yAxis, dashedLine);
            }
        }

        int counter = 0;
        // -1 matches no slot, so the first slot, even one at midnight, starts at the grid's left.
        float oldStartTime = -1;
        float oldRectRight = 0;
        //fill boxes with number of slots reserved / slots occupied
        for(RectF rect : rectArray){
            // rectArray was built from slots in the same order, so the same index gives the
            // matching slot.
            Map<String,String> thisSlot =slots.get(counter);
            String reserved = thisSlot.get("reserved");
            float startTime = Float.parseFloat(thisSlot.get("start_time"));
            int numSlotsOccupied = Integer.parseInt(thisSlot.get("slotsOccupied"));
            int numAppointmentsPerSlot = Integer.parseInt(thisSlot.get("num_appts_per_slot"));

            rect.left = lineXLeft;

            // Slots that share a start time split the grid width evenly; with 300px and 3
            // overlaps, each gets 100px. Only the previous slot's start is compared, so same-start
            // slots must be adjacent in the list.
            int overlapConcurrencyCount = map.get(startTime);
            if(overlapConcurrencyCount > 1){
                if(oldStartTime == startTime){
                    // Each later overlapping slot starts 2px right of the previous one and is
                    // narrowed by 2px to keep the gap.
                    rect.left = 2 + oldRectRight;
                    rect.right = (((parentWidth - rightPadding) - (lineXLeft)) / overlapConcurrencyCount) + rect.left - 2;
                } else{
                    rect.right = (((parentWidth - rightPadding) - (lineXLeft)) / overlapConcurrencyCount) + rect.left;
                }
            }

            // Reserved slots are grey and full slots translucent yellow; otherwise only the border
            // shows.
            if(reserved.equals("1")){
                rectangleFill.setColor(Color.argb(255, 168, 168, 168));
            } else if( numSlotsOccupied >= numAppointmentsPerSlot) {
                rectangleFill.setColor(Color.argb(160, 255, 255, 170));
            } else {
                rectangleFill.setColor(Color.TRANSPARENT);
            }

            rectangleBorder.setColor(Color.BLACK);

            //draw rectangles with rounded corners
            canvas.drawRoundRect(rect, roundCornerRadius, roundCornerRadius, rectangleFill);
            canvas.drawRoundRect(rect, roundCornerRadius, roundCornerRadius, rectangleBorder);

            oldStartTime = startTime;
            oldRectRight = rect.right;

            //draw text in rectangles
            String displayOcc;
            if(reserved.equals("1")){
                displayOcc = "Reserved";
            } else{
                displayOcc = numSlotsOccupied + " / " + numAppointmentsPerSlot;
            }

            // A box narrower than the 10px margin has no room for any of the label.
            float appointmentSquareWidth = Math.max(0, rect.right - rect.left - 10);

            float textXAxis = rect.left + 15;
            float textYAxis = rect.top + incrementHeightHalf + 5;

            String appointment = trimAppointmentLabel(displayOcc, appointmentSquareWidth);

            canvas.drawText(appointment, textXAxis, textYAxis, rectangleText);

            counter++;
        }

        canvas.restore();
    }

    private String trimAppointmentLabel(String appointmentLabel, float appointmentSquareWidth) {
        float labelWidth = rectangleText.measureText(appointmentLabel);

        //shorten the label until it fits the rectangle width
        while (labelWidth > appointmentSquareWidth) {
            float widthQuotient = appointmentSquareWidth / labelWidth;
            int newStringLength = (int) Math.floor(appointmentLabel.length() * widthQuotient);

            appointmentLabel = appointmentLabel.substring(0, newStringLength);

            labelWidth = rectangleText.measureText(appointmentLabel);
        }
        return appointmentLabel;
    }

    /**
     * Converts time to a twelve hour label
     * @param slotTime time in minutes
     * @return hour label with am / pm
     */
    private String getSlotTime(int slotTime) {

        // For example, 780 gives "1 pm", 0 gives "12 am" and 720 gives "12 pm". 1440 gives hour
        // 24, which maps to "12" and is forced back to "am" below.
        int hour = (int) Math.floor(slotTime / 60);

        String _hour = "12";
        if(hour!=0){
            if(hour > 12){
                _hour = Integer.toString(hour - 12);
            } else{
                _hour = Integer.toString(hour);
            }
        }

        String diurnality = "am";
        if( slotTime > (12 * 60) - 1)
            diurnality = "pm";

        //case midnight at end of day
        if( slotTime == 24 * 60 )
            diurnality = "am";

        String time = _hour + " " + diurnality;

        return time;
    }

    /**
     * @param slotTime time in minutes
     * @return Sub slot time
     */
    private String getSubSlotTime(int slotTime) {
        // Keeps only the minutes past the hour, padded to two digits, so 615 gives "15" and 5
        // gives "05".
        int hour = (int) Math.floor(slotTime / 60);
        slotTime -= hour * 60;

        String min = Integer.toString(slotTime);

        if (slotTime < 10) {
            min = "0" + min;
        }

        return min;
    }

    /**
     * @param time Time of day in minutes
     * @param flag true for the top bound of a slot, false for the bottom bound
     * @return vertical position of the bound on the canvas
     */
    private float getSlotBounds(float time, boolean flag) {
        float bound;
        float offset;

        if (flag)
            offset = 1;
        else
            offset = -1;

        // Minutes become slot rows, then pixels. For example, 90 minutes at 4 slots per hour and
        // an incrementHeight of 40 gives 240. The base matches the grid line y in onDraw. The ±1
        // keeps a slot's top and bottom one pixel inside its grid lines.
        float toMove = time / 60;
        toMove = toMove * slotsPerHour;
        toMove = toMove * (incrementHeight);
        bound = fontHeight / 2 + toMove + lineTopPadding + offset;

        return bound;
    }
}
