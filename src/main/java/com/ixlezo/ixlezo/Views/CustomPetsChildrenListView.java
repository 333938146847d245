/*
 * Draws a stack of equal-height rows, one per child or pet record, each outlined in black and
 * showing either first and last name or the pet name. SetConfig supplies the records and the mode.
 * onMeasure sizes the view to the record count times incrementHeight and rebuilds rectArray.
 * onDraw walks rectArray by index against the same list, so it needs a measure pass after
 * SetConfig.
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

public class CustomPetsChildrenListView extends View {

	private final static String tag = "CustomPetsChildrenListView";

	private Context mContext;

	private Paint canvasBackground;
	private Paint rectangleBorder;
	private Paint rectangleText;
	private Paint dividerBackground;
	private Paint dividerText;

	private int parentWidth;
	private int parentHeight;
	private int fontHeight;
    private int incrementHeight;
    private int incrementHeightHalf;
    private int leftPadding;
    private int topPadding;
    /**
     * Captured in SetConfig and used only for the measured height, while rectArray follows the
     * list's size at measure time.
     */
    private int totalPetsChildren;
    
    private List<Map<String, String>> petsChildren;
    private String petsOrChildren;
    
    /**
     * Row bounds in list order. calculateRectangles refills this array on each measure pass, and
     * it is null before the first one.
     */
    public RectF[] rectArray;

	public CustomPetsChildrenListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		fontHeight = mContext.getResources().getDimensionPixelSize(R.dimen.fontHeight);
		incrementHeight = mContext.getResources().getDimensionPixelSize(R.dimen.incrementHeight);
		// Half a row height, which moves each name's baseline down toward the row's middle.
		incrementHeightHalf = incrementHeight / 2;
		leftPadding = mContext.getResources().getDimensionPixelSize(R.dimen.leftPadding7);
		topPadding = mContext.getResources().getDimensionPixelSize(R.dimen.topPadding5);
		
		petsChildren = new ArrayList<Map<String, String>>();
		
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
		rectangleBorder.setStrokeWidth(0f);
		rectangleBorder.setColor(Color.BLACK);
		
		rectangleText = new Paint();
		rectangleText.setStyle(Paint.Style.FILL);
		rectangleText.setAntiAlias(true);
		rectangleText.setTextSize(fontHeight);
		rectangleText.setColor(Color.BLACK);
		rectangleText.setTextSize(fontHeight);
	}
	
	/**
	 * Stores the list reference, which must be non-null because its size is read here. A mode of
	 * "children", ignoring case, shows first and last names; any other mode shows the pet name.
	 */
	public void SetConfig(List<Map<String, String>> petsChildren, String petsOrChildren) {
		this.petsChildren = petsChildren;
		
		totalPetsChildren = petsChildren.size();
		
		this.petsOrChildren = petsOrChildren;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
 
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        
		setMeasuredDimension(parentWidth, totalPetsChildren * incrementHeight);
		
		calculateRectangles();
	}
	
	private void calculateRectangles() {
		rectArray = new RectF[petsChildren.size()];
		
		int count = 0;
		float top = 0;
		float bottom  = 0;
		
		for (Map<String, String> item : petsChildren) {
			// Row i spans i to i+1 times incrementHeight and reaches one pixel past each side; a
			// 48 px increment gives rows 0–48, 48–96 and so on.
			RectF rect = new RectF(-1, top, parentWidth + 1, bottom + incrementHeight);
			top = bottom + incrementHeight;
			bottom = top;
			
			rectArray[count] = rect;
			count++;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
		
		canvas.drawPaint(canvasBackground);
		
		int count = 0;
		
		for(RectF rect : rectArray) {
			
			Map<String, String> petChild = petsChildren.get(count);
			String name = "";
			
			if (petsOrChildren.equalsIgnoreCase("children")) {
				String first = petChild.get("first_name");
				String last = petChild.get("last_name");
				
				
				// By Java string concatenation, a missing first or last name shows as the word
				// null.
				name =  first + " " + last;
			} else {
				name = petChild.get("pet_name");
			}
			
			canvas.drawRect(rect, rectangleBorder);
			// The baseline is the row top plus half a row plus topPadding, starting at
			// leftPadding.
			canvas.drawText(name, leftPadding, rect.top + incrementHeightHalf + topPadding, rectangleText);
			
			count++;
		}
		
		canvas.restore();
	}	
}
