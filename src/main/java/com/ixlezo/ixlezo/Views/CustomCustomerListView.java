/*
 * Draws a list of customer names as fixed-height rows, with a dark divider band placed before each
 * run of names that share a first letter. SetConfig stores the list and counts the rows and bands.
 * onMeasure turns those counts into the view's height and then builds the row and band rectangles.
 * onDraw walks the same list again and uses the band rectangles in the order they were built.
 * SetConfig must be called before layout, and names with the same initial share one band only when
 * they sit next to each other.
 */
package com.ixlezo.ixlezo.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlezo.ixlezo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomCustomerListView extends View {
    private Context mContext;

    /**
     * Pixel sizes are read once from dimension resources; the half values place text relative to
     * each row's or band's vertical middle.
     */
    private int fontHeight;
    private int incrementHeight;
    private int incrementHeightHalf;
    private int dividerHeight;
    private int dividerHeightHalf;
    private int leftPadding;
    private int topPadding;

    private List<Map<String, String>> customers;

    private Paint dividerBackground;
    private Paint dividerText;
    private Paint canvasBackground;
    private Paint rectangleBorder;
    private Paint rectangleText;

    /**
     * Both arrays are rebuilt on every measure pass; onDraw indexes dividerRectArray with a
     * running count, so its length must match the band count that the same initial comparison
     * produces.
     */
    public RectF[] rectArray;
    public RectF[] dividerRectArray;

    private int parentHeight;
    private int parentWidth;
    private int totalCustomers;
    private int totalDividers;
    private static final String tag = "CustomCustomerListView";

    public CustomCustomerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        fontHeight = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeight);
        incrementHeight = mContext.getResources().getDimensionPixelSize(R.dimen.incrementHeight);
        incrementHeightHalf = incrementHeight / 2;
        dividerHeight = mContext.getResources().getDimensionPixelSize(R.dimen.dividerHeight);
        dividerHeightHalf = dividerHeight / 2;
        leftPadding = mContext.getResources().getDimensionPixelSize(R.dimen.leftPadding7);
        topPadding = mContext.getResources().getDimensionPixelSize(R.dimen.topPadding5);
        customers = new ArrayList<>();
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
        rectangleText.setTextSize(fontHeight);
    }

    /**
     * Counts a band for each customer whose initial differs, ignoring case, from the one before.
     * For example, Anna, adam, Bob give the initials A, a, B, so two bands. A null or empty name
     * has the initial "", which matches the starting value, so nameless entries at the head of the
     * list open no band.
     */
    public void SetConfig(List<Map<String, String>> customers) {
        this.customers = customers;
        totalCustomers = customers.size();
        totalDividers = 0;
        String tmpInitial = "";
        for (Map<String, String> customer : customers) {
            String name = customer.get("name");
            String initial = "";
            if (name != null && name.length() > 0) {
                initial = customer.get("name").substring(0, 1);
            }
            if (initial.equalsIgnoreCase(tmpInitial) == false) {
                totalDividers += 1;
            }
            tmpInitial = initial;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Width follows the parent, and height is rows plus bands; for example, 3 customers at
        // 40px and 2 bands at 30px give 180px.
        setMeasuredDimension(parentWidth, (totalCustomers * incrementHeight) + (totalDividers * dividerHeight));
        calculateRectangles();
    }

    private void calculateRectangles() {
        rectArray = new RectF[customers.size()];
        // Sized from SetConfig's count; the counter is then reset and reused as the write index,
        // ending at the same value.
        dividerRectArray = new RectF[totalDividers];
        int tmpRectCount = 0;
        String tmpInitial = "";
        float tmpheight = 0;
        totalDividers = 0;
        for (Map<String, String> customer : customers) {
            String name = customer.get("name");
            String initial = "";
            if (name != null && name.length() > 0) {
                initial = customer.get("name").substring(0, 1);
            }
            if (initial.equalsIgnoreCase(tmpInitial) == false) {
                // Rectangles run from -1 to width+1 so their left and right stroke edges fall
                // outside the view; a band sits above the row that opens it and pushes every later
                // row down by dividerHeight.
                dividerRectArray[totalDividers] = new RectF(-1, tmpheight, parentWidth + 1, tmpheight + dividerHeight);
                totalDividers += 1;
                tmpheight += dividerHeight;
            }
            tmpInitial = initial;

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
        int tmpDivideCount = 0;
        String tmpInitial = "";
        // Loops over the rectangles but reads customers by position, so the list must not change
        // between measure and draw.
        for (RectF rect : rectArray) {
            Map<String, String> customer = customers.get(tmpRectCount);
            String name = customer.get("name");
            String initial = "";
            if (name != null && name.length() > 0) {
                initial = customer.get("name").substring(0, 1);
            } else {
                name = "";
            }
            // Repeats the SetConfig comparison so each band is drawn above the first row of its
            // group, labelled with the upper-cased initial; text baselines sit topPadding below
            // the middle.
            if (initial.equalsIgnoreCase(tmpInitial) == false) {
                canvas.drawRect(dividerRectArray[tmpDivideCount], dividerBackground);
                canvas.drawText(initial.toUpperCase(),
                        leftPadding,
                        dividerRectArray[tmpDivideCount].top + dividerHeightHalf + topPadding,
                        dividerText);
                tmpDivideCount += 1;
            }
            tmpInitial = initial;

            canvas.drawRect(rect, rectangleBorder);
            canvas.drawText(name,
                    leftPadding,
                    rect.top + incrementHeightHalf + topPadding,
                    rectangleText);
            tmpRectCount += 1;
        }
        canvas.restore();
    }
}
