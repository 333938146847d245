/*
 * Draws a scrollable one-day timetable. It shows a column of time labels, a solid line on each
 * hour and dashed lines on sub-hour slots, grey bands outside opening hours, and translucent
 * rounded boxes for appointments. SetConfig must run first, because it fixes the slot length
 * behind slotsPerHour and totalSlots, which getAppointmentBounds, onMeasure and onDraw all read.
 * SetConfig2 then supplies opening hours and appointment maps, which calculateRectangles turns
 * into rectArray using the width saved by onMeasure. onDraw paints from those cached positions,
 * and getAppointmentBounds is the one conversion from minutes to pixels, matching the y of the
 * grid lines.
 */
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

public class CustomAppointmentsDayView extends View {

    private final String tag = "CustomAppointmentsDayView";

    private Context mContext;
    private SharedPreferences apPreferences;
    private int fontHeight;
    public int incrementHeight;
    private int incrementHeightHalf;
    private int leftPadding;
    private int rightPadding;
    private int topPadding;
    private int bottomPadding;
    private int lineLeftPadding;
    private int lineTopPadding;
    private int roundCornerRadius;

    private Paint dashedLine, canvasBackground, solidLine, rectangleText, rectangleBorder, closedBackground, rectangleFill;
    private DashPathEffect dashPath;

    private int parentWidth;
    private int parentHeight;

    private Map<String, String> schedule;
    private List<Map<String, String>> appointments;

    /**
     * Pixel positions read by callers: lineXLeft and lineXRight bound the grid lines and boxes,
     * openPosition and closePosition mark opening and closing, firstAvailable is set in
     * calculateRectangles and firstLineY in onDraw.
     */
    public float lineXLeft, lineXRight, maxTimeWidth, openPosition, closePosition, firstAvailable, firstLineY;
    /**
     * currentPosition sits one slot above now (or above opening time) so a scroller shows some
     * context above it; defaultStartTime is the slot length in minutes.
     */
    public int currentPosition, defaultStartTime;
    private int slotsPerHour, totalSlots;
    private String open, close;

    /**
     * One box per appointment, index-aligned with the appointments list.
     */
    public RectF[] rectArray;
    /**
     * Number of appointments per start minute, used to split boxes that start together into
     * side-by-side columns.
     */
    private Map<Float,Integer> map;

    private String accessType, staffOrRoomsId, loggedInUser;

    public CustomAppointmentsDayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //context info
        mContext = context;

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

        schedule = new HashMap<String, String>();
        appointments = new ArrayList<Map<String, String>>();

        apPreferences = mContext.getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
        // The preference must hold an integer string; a missing or non-numeric value makes
        // parseInt throw here, while the view is being constructed.
        defaultStartTime = Integer.parseInt(apPreferences.getString("appt_start_times_default", ""));

        // Dashes of 1 px on and 2 px off for the sub-hour slot lines.
        dashPath = new DashPathEffect(new float[]{1, 2}, 1);

        canvasBackground = new Paint();
        canvasBackground.setStyle(Paint.Style.FILL);
        canvasBackground.setAntiAlias(true);
        canvasBackground.setColor(Color.WHITE);

        solidLine = new Paint();
        solidLine.setStyle(Paint.Style.STROKE);
        solidLine.setAntiAlias(true);
        solidLine.setStrokeWidth(0);
        solidLine.setColor(Color.BLACK);

        rectangleText = new Paint();
        rectangleText.setStyle(Paint.Style.FILL);
        rectangleText.setAntiAlias(true);
        rectangleText.setTextSize(fontHeight);
        rectangleText.setColor(Color.BLACK);

        rectangleFill = new Paint();
        rectangleFill.setStyle(Paint.Style.FILL);
        rectangleFill.setAntiAlias(true);

        dashedLine = new Paint();
        dashedLine.setStyle(Paint.Style.STROKE);
        dashedLine.setAntiAlias(true);
        dashedLine.setStrokeWidth(0);
        dashedLine.setColor(Color.BLACK);
        dashedLine.setPathEffect(dashPath);

        rectangleBorder = new Paint();
        rectangleBorder.setStyle(Paint.Style.STROKE);
        rectangleBorder.setAntiAlias(true);
        rectangleBorder.setStrokeWidth(1);
        // The border stays transparent because onDraw only ever calls convertColor for the fill,
        // so the outline pass draws nothing visible.
        rectangleBorder.setColor(Color.TRANSPARENT);

        closedBackground = new Paint();
        closedBackground.setStyle(Paint.Style.FILL);
        closedBackground.setAntiAlias(true);
        closedBackground.setColor(Color.argb(255, 216, 216, 216));
    }

    public void SetConfig(boolean today, String accessType, String staffOrRoomsId, String loggedInUser) {

        /* if default start time is say 25 minutes then default it to 20. if it 7 then default it to 5 */
        if (defaultStartTime >= 30) {
            // Snaps the slot length: 30 or more becomes 30, 25 becomes 20, and anything up to 9
            // becomes 5. Other values such as 10, 15 or 20 are kept, and the divisor below is
            // never zero.
            defaultStartTime = 30;
        } else if (defaultStartTime == 25) {
            defaultStartTime = 20;
        } else if (defaultStartTime > 5 && defaultStartTime < 10) {
            defaultStartTime = 5;
        } else if (defaultStartTime <= 5) {
            defaultStartTime = 5;
        }

        // Integer division: 15-minute slots give 4 per hour and 96 per day, which set the view
        // height in onMeasure and the label count in onDraw.
        slotsPerHour = 60 / defaultStartTime;
        totalSlots = slotsPerHour * 24;

        // hard coding the hours to cover the whole day
        open = "0";
        close = "1440";

        openPosition = getAppointmentBounds(Float.parseFloat(open), true);
        closePosition = getAppointmentBounds(Float.parseFloat(close), true);

        if (today) {
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int mins = cal.get(Calendar.MINUTE);
            int totalMinutes = (hour * 60) + mins;
            // Example with 4 slots per hour and 40 px slots: at 09:30 totalMinutes is 570, which
            // is 38 slots or 1520 px plus the line offset, minus one slot.
            currentPosition = (int) getAppointmentBounds(totalMinutes, true) - incrementHeight;
        } else {
            currentPosition = (int) openPosition - incrementHeight;
        }

        //adding some config data
        this.accessType = accessType;
        this.staffOrRoomsId = staffOrRoomsId;
        this.loggedInUser = loggedInUser;

    }

    /**
     * Replaces the data. schedule must hold "open" and "close" as minute-of-day strings, and each
     * appointment needs start_time, end_time, apptLabel and appointmentStatusColor. The view
     * height does not depend on this data, so only the boxes are rebuilt, against the last
     * measured width.
     */
    public void SetConfig2(Map<String, String> schedule, List<Map<String, String>> appointments, boolean today) {
        this.schedule = schedule;
        this.appointments = appointments;

        open = this.schedule.get("open");
        close = this.schedule.get("close");

        openPosition = getAppointmentBounds(Float.parseFloat(open), true);
        closePosition = getAppointmentBounds(Float.parseFloat(close), true);

        if (today) {
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int mins = cal.get(Calendar.MINUTE);
            int totalMinutes = (hour * 60) + mins;
            currentPosition = (int) getAppointmentBounds(totalMinutes, true) - incrementHeight;
        } else {
            currentPosition = (int) openPosition - incrementHeight;
        }

        // invalidate only schedules a redraw, so the rectangles computed next are ready before
        // onDraw runs.
        invalidate();

        calculateRectangles();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Width follows the parent spec; height is always the full-day grid, for example 96 slots
        // of 40 px plus bottomPadding.
        setMeasuredDimension(parentWidth, (totalSlots * incrementHeight) + bottomPadding);

        // Boxes are recomputed here because their widths depend on parentWidth.
        calculateRectangles();
    }

    private void calculateRectangles() {
        // The width of the "12 am" label fixes the time column, and onDraw right-aligns every
        // label to it.
        maxTimeWidth = rectangleText.measureText(getSlotTime(0));
        lineXLeft = leftPadding + maxTimeWidth + lineLeftPadding;
        lineXRight = parentWidth - rightPadding;

        map = new HashMap<Float, Integer>();
        int rectCount = 0;
        float prevApptST = 0, prevRectRight = 0;
        RectF[] rectArrayTemp = new RectF[appointments.size()];
        rectArray = new RectF[appointments.size()];
        // Cursor that starts at opening time and is advanced past booked slots in the loop below.
        firstAvailable = openPosition;

        for (Map<String, String> appointment : appointments) {
            float apptST = Float.parseFloat(appointment.get("start_time"));
            float apptSTPixels = getAppointmentBounds(apptST, true);
            float apptETPixels = getAppointmentBounds(Float.parseFloat(appointment.get("end_time")), false);

            // Exact float comparison: the cursor moves down one slot each time an appointment
            // starts at it. With appointments in start order, it ends at the first slot after a
            // run of bookings beginning at opening time.
            if (firstAvailable == apptSTPixels) {
                firstAvailable += incrementHeight;
            }

            //used for setting the proper rectangle width
            if (map.containsKey(apptST)) {
                map.put(apptST, map.get(apptST)+1);
            } else {
                map.put(apptST, 1);
            }

            // A temporary full-width box; left and right are fixed in the second pass, once the
            // per-start counts are known.
            rectArrayTemp[rectCount] = new RectF(0, apptSTPixels, (parentWidth - rightPadding), apptETPixels);
            rectCount++;
        }

        rectCount = 0;
        // Second pass: every box starts at lineXLeft and keeps the right edge from the first pass
        // unless it shares its start minute with another appointment.
        for (RectF rect : rectArrayTemp) {
            float apptST = Float.parseFloat(appointments.get(rectCount).get("start_time"));
            int mapCount;
            rect.left = lineXLeft;
            mapCount = map.get(apptST);
            // Example: lineXLeft 100, lineXRight 400 and three appointments at one start give
            // columns 100–200, 202–300 and 302–400. The 2 px gaps rely on entries with equal
            // starts being adjacent in the list; a non-adjacent one starts again at lineXLeft.
            if (mapCount > 1) {
                if (prevApptST == apptST) {
                    rect.left = prevRectRight + 2;
                    rect.right = ((lineXRight - lineXLeft) / mapCount) + rect.left - 2;
                } else {
                    rect.right = ((lineXRight - lineXLeft) / mapCount) + rect.left;
                }
            }
            // The stored box is a new copy of the adjusted temporary one.
            rectArray[rectCount] = new RectF(rect.left, rect.top, rect.right, rect.bottom);
            prevApptST = apptST;
            prevRectRight = rect.right;
            rectCount++;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        //background of list
        canvas.drawPaint(canvasBackground);

        //background of closed hours
        canvas.drawRect(0, 0, parentWidth, openPosition, closedBackground);
        // The lower closed band runs from closing time to the bottom of the measured height.
        canvas.drawRect(0, closePosition, parentWidth, (totalSlots * incrementHeight) + bottomPadding, closedBackground);

        // Inclusive bound: one more label and line than there are slots, so the last one marks
        // minute 1440.
        for (int i = 0; i <= totalSlots; i++) {

            int slotTime = i * defaultStartTime;
            String slotTimeString;
            float textX = leftPadding;
            // Each label's baseline sits one font height below the top of its slot row.
            float textY = (i * incrementHeight) + fontHeight + topPadding;
            if (slotTime % 60 == 0) {
                slotTimeString = getSlotTime(slotTime);
                // Right-aligns the label against maxTimeWidth; the leftPadding start value is
                // always overwritten.
                textX = maxTimeWidth - rectangleText.measureText(slotTimeString);
            } else {
                slotTimeString = getSubSlotTime(slotTime);
                textX = maxTimeWidth - rectangleText.measureText(slotTimeString);
            }
            System.out.println("Time format: "+ Times.getTimeFormate(mContext));
            // In 24-hour mode the converted string has a different width, so the x is measured
            // again.
            if(Times.getTimeFormate(mContext) == 24){
                slotTimeString = Times.convert24HoursTimeFormate(slotTimeString);
                textX = maxTimeWidth - rectangleText.measureText(slotTimeString);
            }

            canvas.drawText(slotTimeString, textX, textY, rectangleText);

            // Same formula as getAppointmentBounds without its ±1, so boxes start 1 px below a
            // slot line and end 1 px above one.
            float lineY = (i * incrementHeight) + (fontHeight / 2) + lineTopPadding;

            if (i == 0) {
                firstLineY = lineY;
            }

            if (slotTime % 60 == 0) {
                canvas.drawLine(lineXLeft, lineY, lineXRight, lineY, solidLine);
            } else {
                // Sub-hour lines are dashed and stop 2 px short of the right edge.
                canvas.drawLine(lineXLeft, lineY, (lineXRight - 2), lineY, dashedLine);
            }

        }

        int rectCount = 0;

        for (RectF rect : rectArray) {

            Map<String, String> appointment = appointments.get(rectCount);

            // Sets rectangleFill to the status colour at about 60% opacity before both round-rect
            // passes.
            convertColor(appointment.get("appointmentStatusColor"), false);
            canvas.drawRoundRect(rect, roundCornerRadius, roundCornerRadius, rectangleFill);
            canvas.drawRoundRect(rect, roundCornerRadius, roundCornerRadius, rectangleBorder);

            String apptLabel = appointment.get("apptLabel");
            // Leaves a 5 pixel inset on each side for the label; a column narrower than the
            // insets gets no label.
            float rectWidth = Math.max(0, rect.right - rect.left - 10);
            Boolean canSeeAppt = true;

            if (canSeeAppt) {
                // The baseline is half a slot below the box top.
                canvas.drawText(trimAppointmentLabel(apptLabel, rectWidth), rect.left + 5, rect.top + incrementHeightHalf, rectangleText);
            }
            rectCount++;
        }

        canvas.restore();
    }

    /**
     * Shrinks the label in proportion to how far it overflows, repeating until it fits. Example:
     * 20 chars measuring 200 px in a 100 px box are cut to 10, then measured again. A width of 0
     * gives a quotient of 0 and an empty string.
     */
    private String trimAppointmentLabel(String label, float rectWidth) {
        float stringWidth = rectangleText.measureText(label);
        while (stringWidth > rectWidth) {
            float quotient = rectWidth / stringWidth;
            int newStringLength = (int) Math.floor(label.length() * quotient);
            label = label.substring(0, newStringLength);
            stringWidth = rectangleText.measureText(label);
        }
        return label;
    }

    /**
     * Hour label in 12-hour form from minutes past midnight: 0 gives "12 am", 780 gives "1 pm",
     * and 1440 gives "12 am" for the end of the day.
     */
    private String getSlotTime(int totalMinutes) {

        String formattedTime;

        String hours = "";
        String amPm;

        int hh = (int) Math.floor(totalMinutes / 60);
        if (hh == 0) {
            hh = 12;
        }
        if (hh > 12) {
            hours = Integer.toString(hh - 12);
        } else {
            hours = Integer.toString(hh);
        }

        // From minute 720 (noon) onward the suffix is pm; 720 itself shows "12 pm" because only
        // hours above 12 are reduced.
        if (totalMinutes > 719) {
            amPm = "pm";
        } else {
            amPm = "am";
        }

        // Minute 1440 has hh 24, which shows as 12, and is forced back to am as the next midnight.
        if (totalMinutes == 1440) {
            amPm = "am";
        }

        formattedTime = hours + " " + amPm;

        return formattedTime;
    }

    /**
     * Minutes past the hour, zero-padded to two digits: 5 gives "05" and 45 gives "45".
     */
    private String getSubSlotTime(int totalMinutes) {

        String minutes;

        int hh = (int) Math.floor(totalMinutes / 60);

        int mm = totalMinutes - (hh * 60);

        if (mm < 10) {
            minutes = "0" + Integer.toString(mm);
        } else {
            minutes = Integer.toString(mm);
        }

        return minutes;
    }

    /**
     * Converts minutes since midnight to a y pixel. Starts are pushed 1 px down and ends 1 px up,
     * so a box lies strictly between its grid lines.
     */
    private float getAppointmentBounds(float dateTime, boolean start) {
        float offScreen = 1;
        if (!start) {
            offScreen = -1;
        }

        float hours = dateTime / 60;
        float totalSlotsMoved = hours * slotsPerHour;
        float distanceMoved = totalSlotsMoved * incrementHeight;
        // Example: 90 minutes with 4 slots per hour and 40 px slots is 6 slots or 240 px. With
        // fontHeight 20 and lineTopPadding 10 a start lands at 261. fontHeight / 2 is integer
        // division.
        float position = distanceMoved + (fontHeight / 2) + lineTopPadding + offScreen;

        return position;
    }

    /**
     * Expects "#RRGGBB", reading each pair as hex. A fill gets alpha 159 and a border stays
     * opaque, and only the chosen Paint is changed.
     */
    private void convertColor(String hex, boolean border) {

        int alpha = 255;

        if (!border) {
            alpha = 159;//~60%
        }

        int r = Integer.parseInt(hex.substring(1, 3), 16);
        int g = Integer.parseInt(hex.substring(3, 5), 16);
        int b = Integer.parseInt(hex.substring(5, 7), 16);
        if (border) {
            rectangleBorder.setColor(Color.argb(alpha, r, g, b));
        } else {
            rectangleFill.setColor(Color.argb(alpha, r, g, b));
        }
    }

}
