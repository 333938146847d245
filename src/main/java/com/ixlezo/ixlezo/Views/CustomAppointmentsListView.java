/*
 * Draws a flat agenda list. It shows a "Prior Month's" row, then for each run of appointments
 * sharing a date a dark divider with the formatted date and one row per appointment with a
 * coloured dot, start time and label, then a "Next Month's" row. SetConfig must run before
 * measuring, because its divider count and widest start time feed onMeasure's height and
 * calculateRectangles' array sizes. calculateRectangles lays out rows top to bottom and records
 * todayPosition and scrollToPosition for a scrolling parent. onDraw walks the same list in the
 * same order, so both must see identical data.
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

public class CustomAppointmentsListView extends View {

    private static final String tag = "CustomAppointmentListView";

    private Context mContext;
    private SharedPreferences apPreferences;
    private String appointmentTermPlural;
    private int fontHeight;
    private int incrementHeight;
    /**
     * Three fifths of a row, with integer steps: 50 px gives 30 and 48 px gives 27. It is used as
     * the baseline of the navigation-row text.
     */
    private int incrementHeight35;
    private int incrementHeightHalf;
    private int dividerHeight;
    private int dividerHeightHalf;
    private int leftPadding;
    private int topPadding;

    private Paint dividerBackground, canvasBackground, rectangleBorder, rectangleText, circleFill, dividerText;

    private int totalDividers, parentWidth, parentHeight, totalAppointments;

    private List<Map<String, String>> appointments;

    /**
     * Row boxes index-aligned with appointments, one divider box per date run, and the top and
     * bottom navigation rows.
     */
    public RectF[] rectArray, dividerRectArray, navRectArray;

    /**
     * y offsets of the first divider on or after today and on or after scrollToDate; 0 means none
     * was found.
     */
    public int todayPosition, scrollToPosition;

    private String todayAP, scrollToDate, accessType, staffOrRoomsId, loggedInUser;

    private float maxTimeWidth;

    private ArrayList<String> dividerArray;
    /**
     * Raw yyyyMMdd strings of the dividers, in display order, beside the formatted labels in
     * dividerArray.
     */
    public ArrayList<String> dividerDatesArray;


    public CustomAppointmentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //context info
        mContext = context;

        //local variables
        fontHeight = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeight);
        incrementHeight = mContext.getResources().getDimensionPixelSize(R.dimen.incrementHeight);
        incrementHeight35 = (incrementHeight / 5) * 3;
        incrementHeightHalf = incrementHeight / 2;
        dividerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.dividerHeight);
        dividerHeightHalf = dividerHeight / 2;
        leftPadding = mContext.getResources().getDimensionPixelSize(R.dimen.leftPadding7);
        topPadding = mContext.getResources().getDimensionPixelSize(R.dimen.topPadding5);

        //shared preference info
        apPreferences = mContext.getSharedPreferences("apPreferences", Context.MODE_PRIVATE);
        appointmentTermPlural = apPreferences.getString("appts_name_plural", "");

        appointments = new ArrayList<Map<String, String>>();

        //paint objects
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

        circleFill = new Paint();
        circleFill.setStyle(Paint.Style.FILL);
        circleFill.setAntiAlias(true);

    }

    /**
     * scrollToDate must be a yyyyMMdd number string. Each appointment needs date, apptST,
     * apptLabel, appointmentStatusColor and employee_id, and the list is expected to be grouped by
     * date.
     */
    public void SetConfig(List<Map<String, String>> appointments, String scrollToDate, String accessType, String staffOrRoomsId, String loggedInUser) {

        this.appointments = appointments;

        totalAppointments = appointments.size();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = Calendar.getInstance();
        // Today as yyyyMMdd, so dates compare as integers in calculateRectangles.
        String compareDate = sdf.format(cal.getTime());

        todayAP = compareDate;
        this.scrollToDate = scrollToDate;

        totalDividers = 0;
        String prevDate = "";
        maxTimeWidth = 0;

        for (Map<String, String> appointment : appointments) {
            String date = appointment.get("date");

            String apptST = appointment.get("apptST");
            float apptSTWidth = rectangleText.measureText(apptST);

            if(apptSTWidth > maxTimeWidth){
                maxTimeWidth = apptSTWidth;
            }

            // One divider per change of date between neighbouring entries; dates A, A, B, A give
            // three dividers.
            if (!date.equals(prevDate)) {
                totalDividers++;
            }
            prevDate = date;
        }

        //adding some config data
        this.accessType = accessType;
        this.staffOrRoomsId = staffOrRoomsId;
        this.loggedInUser = loggedInUser;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Example: 10 rows and 3 dividers with 50 px rows and 30 px dividers give 500 + 90 + 100
        // px, the last term covering the two navigation rows.
        setMeasuredDimension(parentWidth, (totalAppointments * incrementHeight) + (totalDividers * dividerHeight) + (incrementHeight * 2));

        calculateRectangles();

    }

    private void calculateRectangles() {

        Map<String, String> appointment;
        navRectArray = new RectF[2];
        rectArray = new RectF[appointments.size()];
        // Sized from SetConfig's count; the loop below recounts the same date changes, so the list
        // must not change in between.
        dividerRectArray = new RectF[totalDividers];
        dividerArray = new ArrayList<String>();
        dividerDatesArray = new ArrayList<String>();
        // Layout starts below the top navigation row, so a found position is never 0 and 0 can
        // serve as "not found".
        int rectCount = 0, prevBottom = incrementHeight;
        String prevDate = "";

        totalDividers = 0;
        todayPosition = 0;
        scrollToPosition = 0;

        // The boxes extend 1 px past both sides, so the side edges of their stroked outlines fall
        // off screen.
        RectF navRectTop = new RectF(-1, 0, (parentWidth + 1), incrementHeight);
        navRectArray[0] = navRectTop;

        for (Map<String, String> map : appointments) {
            appointment = map;
            String date = appointment.get("date");
            if (!date.equals(prevDate)) {
                // The first divider whose date is today or later sets todayPosition; an empty list
                // or all-past dates leave it at 0.
                if (Integer.parseInt(date) >= Integer.parseInt(todayAP) && todayPosition == 0) {
                    todayPosition = prevBottom;
                }

                // Same search for scrollToDate; parseInt throws if it is not numeric.
                if (Integer.parseInt(date) >= Integer.parseInt(scrollToDate) && scrollToPosition == 0) {
                    scrollToPosition = prevBottom;
                }

                dividerArray.add(convertDate(date));
                dividerDatesArray.add(date);
                dividerRectArray[totalDividers] = new RectF(-1, prevBottom, (parentWidth + 1), prevBottom + dividerHeight);
                totalDividers++;
                prevBottom += dividerHeight;
            }
            prevDate = date;
            // The row goes directly under the divider (if any) and moves the running bottom down
            // by one row height.
            rectArray[rectCount] = new RectF(-1, prevBottom, (parentWidth + 1), prevBottom + incrementHeight);
            prevBottom += incrementHeight;
            rectCount++;
        }

        // The bottom navigation row follows the last row, or sits directly under the top one when
        // the list is empty.
        RectF navRectBottom = new RectF(-1, prevBottom, (parentWidth + 1), prevBottom + incrementHeight);
        navRectArray[1] = navRectBottom;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        //canvas background
        canvas.drawPaint(canvasBackground);

        //draw prior days like days view

        canvas.drawRect(navRectArray[0], rectangleBorder);
        // The text baseline is three fifths down the top row, 10 px in from its left edge.
        canvas.drawText("Prior Month's " + appointmentTermPlural, navRectArray[0].left + 10, incrementHeight35, rectangleText);

        String date, apptST, apptLabel, military_time_formate;
        Map<String, String> appointment;
        int rectCount = 0, dividerCount = 0;
        String prevDate = "";
        float prevBottom = 0;

        for (RectF rect : rectArray) {
            appointment = appointments.get(rectCount);
            date = appointment.get("date");
            apptST = appointment.get("apptST");
            apptLabel = appointment.get("apptLabel");

            // Sets circleFill from the appointment's "#RRGGBB" status colour before the dot is
            // drawn.
            convertColor(appointment.get("appointmentStatusColor"));

            // Uses the same date-change rule as calculateRectangles, so dividerCount stays in step
            // with dividerRectArray and dividerArray.
            if (!date.equals(prevDate)) {
                canvas.drawRect(dividerRectArray[dividerCount], dividerBackground);
                canvas.drawText(dividerArray.get(dividerCount), leftPadding, dividerRectArray[dividerCount].top + dividerHeightHalf + topPadding, dividerText);
                dividerCount++;
            }
            prevDate = date;

            canvas.drawRect(rect, rectangleBorder);

            // A 5 px status dot centred vertically in the row at leftPadding.
            canvas.drawCircle(leftPadding, rect.top + incrementHeightHalf, 5, circleFill);

            // In 24-hour mode the start time is converted by Times before drawing; otherwise it is
            // drawn as stored.
            if(Times.getTimeFormate(mContext) == 24){
                military_time_formate = Times.convert24HoursMinTimeFormate(apptST);
            }else{
                military_time_formate = apptST;
            }
            canvas.drawText(military_time_formate, leftPadding + 10, rect.top + incrementHeightHalf + topPadding, rectangleText);


            Boolean canSeeAppt = true;
            // Access types "v" and "u" (either case) hide labels of appointments whose employee_id
            // is not the logged-in user; time and dot are still drawn.
            if ((accessType.equalsIgnoreCase("v") || accessType.equalsIgnoreCase("u")) &&
                    !loggedInUser.equals(appointment.get("employee_id"))) {
                canSeeAppt = false;
            }

            if (canSeeAppt) {
                // Labels start after the widest start time plus two paddings and 10 px, so all
                // labels line up in one column.
                canvas.drawText(apptLabel, maxTimeWidth + (leftPadding * 2) + 10, rect.top + incrementHeightHalf + topPadding, rectangleText);
            }

            prevBottom = rect.bottom;
            rectCount++;
        }

        // With no appointments, the bottom text moves under the top row, matching navRectArray[1].
        if (prevBottom == 0) {
            prevBottom = incrementHeight;
        }

        //draw next days like days view
        canvas.drawRect(navRectArray[1], rectangleBorder);
        canvas.drawText("Next Month's " + appointmentTermPlural, navRectArray[1].left + 10, prevBottom + incrementHeight35, rectangleText);


        canvas.restore();
    }

    /**
     * Turns yyyyMMdd into a divider label in "EEE, MMM dd, yyyy" form using the default locale. A
     * parse failure is logged and leaves mDate null.
     */
    private String convertDate(String date) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        Date mDate = null;

        try {
            mDate = sdf.parse(date);
        } catch (ParseException e) {
            Log.e(tag, "Couldn't set date: " + e.getMessage());
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(mDate);

        sdf = new SimpleDateFormat("EEE, MMM dd, yyyy");

        return sdf.format(cal.getTime());

    }

    /**
     * Parses "#RRGGBB" into an opaque colour for the status dot.
     */
    private void convertColor(String hex) {
        int alpha = 255;
        int r = Integer.parseInt(hex.substring(1, 3), 16);
        int g = Integer.parseInt(hex.substring(3, 5), 16);
        int b = Integer.parseInt(hex.substring(5, 7), 16);
        circleFill.setColor(Color.argb(alpha, r, g, b));
    }


}
