/*
 * Draws a list of appointments as fixed-height rows, each with a coloured status dot, a start time
 * and a label in a second column. SetConfig stores the list and measures the widest stored start
 * time so every label starts at the same x. onMeasure sets the height and builds one rectangle per
 * row. onDraw reads each appointment by position alongside its rectangle. The public emptyView
 * flag, true by default, collapses the measured height to zero, so callers clear it to give the
 * rows space.
 */
package com.ixlezo.ixlezo.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlezo.ixlezo.Objects.Times;
import com.ixlezo.ixlezo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomMAPTSAppointmentsListView extends View {
    private Context mContext;
    public boolean emptyView = true;

    private int fontHeight;
    private int incrementHeight;
    private int incrementHeightHalf;
    private int leftPadding;
    private int topPadding;
    /**
     * Widest "apptST" text in pixels under rectangleText; the label column starts at maxTimeWidth
     * + 2*leftPadding + 10, e.g. 60 + 14 + 10 = 84 with 7px padding.
     */
    private float maxTimeWidth;

    private List<Map<String, String>> appointments;

    private Paint dividerBackground;
    private Paint dividerText;
    private Paint canvasBackground;
    private Paint rectangleBorder;
    private Paint rectangleText;
    private Paint circleFill;

    public RectF[] rectArray;

    private int parentHeight;
    private int parentWidth;
    private int totalAppointments;
    private static final String tag = "CustomMAPTSAppointmentListView";

    public CustomMAPTSAppointmentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        fontHeight = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeight);
        incrementHeight = mContext.getResources().getDimensionPixelSize(R.dimen.incrementHeight);
        incrementHeightHalf = incrementHeight / 2;
        leftPadding = mContext.getResources().getDimensionPixelSize(R.dimen.leftPadding7);
        topPadding = mContext.getResources().getDimensionPixelSize(R.dimen.topPadding5);
        appointments = new ArrayList<>();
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

    public void SetConfig(List<Map<String, String>> appointments) {
        this.appointments = appointments;
        totalAppointments = appointments.size();
        maxTimeWidth = 0;
        for (Map<String, String> appointment : appointments) {
            // Measured on the stored string, before any 24-hour conversion done in onDraw.
            float apptSTWidth = rectangleText.measureText(appointment.get("apptST"));
            if (apptSTWidth > maxTimeWidth) {
                maxTimeWidth = apptSTWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int height = 0;
        if (!emptyView) {
            // For example, 4 appointments at 40px give 160px; while emptyView is true the view is
            // 0 tall, but rectangles are still built.
            height = totalAppointments * incrementHeight;
        }
        setMeasuredDimension(parentWidth, height);
        calculateRectangles();
    }


    private void calculateRectangles() {
        rectArray = new RectF[appointments.size()];
        int tmpRectCount = 0;
        float tmpheight = 0;
        for (Map<String, String> appointment : appointments) {
            // Rows are stacked with no gaps and span -1 to width+1, so their side strokes fall
            // outside the view.
            rectArray[tmpRectCount] = new RectF(-1, tmpheight, parentWidth + 1, tmpheight + incrementHeight);
            tmpheight += incrementHeight;
            tmpRectCount += 1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.drawPaint(canvasBackground);
        int tmpRectCount = 0;
        for (RectF rect : rectArray) {
            Map<String, String> appointment = appointments.get(tmpRectCount);
            String apptST = appointment.get("apptST");
            String apptLabel = appointment.get("apptLabel");
            // Must come before drawCircle, because it sets this row's colour on the one circleFill
            // paint shared by all rows.
            convertColor(appointment.get("appointmentStatusColor"));
            String military_time_formate;
            // The start time goes through Times.convert24HoursMinTimeFormate only when
            // Times.getTimeFormate returns 24; otherwise it is drawn as stored.
            if (Times.getTimeFormate(mContext) == 24) {
                military_time_formate = Times.convert24HoursMinTimeFormate(apptST);
            } else {
                military_time_formate = apptST;
            }
            canvas.drawRect(rect, rectangleBorder);
            // Dot of radius 5 centred on the row's middle at x = leftPadding; the text that
            // follows puts its baseline topPadding below that middle.
            canvas.drawCircle(leftPadding,
                    rect.top + incrementHeightHalf,
                    5,
                    circleFill);
            // draw the time text
            canvas.drawText(military_time_formate,
                    leftPadding + 10,
                    rect.top + incrementHeightHalf + topPadding,
                    rectangleText);
            // draw the appt type
            canvas.drawText(apptLabel,
                    maxTimeWidth + (leftPadding * 2) + 10,
                    rect.top + incrementHeightHalf + topPadding,
                    rectangleText);
            tmpRectCount += 1;
        }
        canvas.restore();
    }


    /**
     * Expects "#RRGGBB": characters 1–2, 3–4 and 5–6 are parsed as hex and anything after the
     * seventh is not read. For example, "#1A2B3C" gives r=26, g=43, b=60, drawn fully opaque.
     */
    private void convertColor(String color) {
        int r = Integer.parseInt(color.substring(1, 3), 16);
        int g = Integer.parseInt(color.substring(3, 5), 16);
        int b = Integer.parseInt(color.substring(5, 7), 16);

        circleFill.setColor(Color.argb(255, r, g, b));
    }

}
