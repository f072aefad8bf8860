/*
 * A custom view that draws a badge as two concentric discs. The first is a light grey disc whose
 * radius is half the view's smaller side; the second is a disc in the badge colour, 2 pixels
 * smaller in radius, which leaves a 2-pixel grey ring around it.
 */
package com.talvara.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class iOSBadge extends View {
    private int _badgeCol;
    private String _badgeText;
    
    private Paint circlePaint = new Paint();

	/**
	 * Stores the new colour and text, then asks for a redraw and a new layout pass.
	 */
	public void SetBadgeWithColorAndText(int newColor, String newText)
    {
        _badgeCol = newColor;
        _badgeText = newText;
        
        invalidate();
        requestLayout();
    }
    
	public iOSBadge(Context context) {
        super(context);
    }
    
	public iOSBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
        		R.styleable.iOSBadge,
                0, 0);
        
        try {
            // Reads the styled attributes by position: 0 is the colour, defaulting to 0, and 1 is
            // the text.
            _badgeCol = a.getInteger(0, 0);
            _badgeText = a.getString(1);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	int viewWidthHalf = this.getMeasuredWidth()/2;
        int viewHeightHalf = this.getMeasuredHeight()/2;
        
        int radius = 0;
        // Example: a 40 by 30 view gives a centre of (20, 15) and a radius of 15.
        if (viewWidthHalf>viewHeightHalf)
           radius=viewHeightHalf;
        else
           radius=viewWidthHalf;
        
        circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(0xffebebeb);
		canvas.drawCircle(viewWidthHalf, viewHeightHalf, radius, circlePaint);
		
		circlePaint.setColor(_badgeCol);
		canvas.drawCircle(viewWidthHalf, viewHeightHalf, radius - 2.0f, circlePaint);
    }
}
