/*
 * A circular progress view. It draws a filled inner disc, a full grey ring and a coloured arc that
 * starts at the top and sweeps clockwise in proportion to the value, where 10 means a full circle.
 * All sizes scale with the view's smaller side. The circle is anchored at the top-left, centred at
 * (radius, radius), rather than at the view's centre. Each setter stores its values and requests
 * both a redraw and a new layout.
 */
package com.talvara.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class iOSCircleProgressBar extends View {
    public static int DEFAULT_COLOR = 0xff35BDDA;
    public static int GRAY_COLOR = 0xffE5E5E5;

    private int barColor;
    private int fillColor;
    
	private float barValue;

	private Paint circlePaint;
	private RectF oval;
    
	public void setBarColor(int newColor)
    {
        barColor = newColor;
        
        invalidate();
        requestLayout();
    }
    
	public void SetCircleWithValue(float newVal)
    {
        // The single-value setter also resets both colours to DEFAULT_COLOR, replacing any colours
        // set earlier.
        barColor = DEFAULT_COLOR;
        fillColor = DEFAULT_COLOR;
        barValue = newVal;
        
        invalidate();
        requestLayout();
    }
    
	public void SetCircleWithValueAndColor(float newVal, int newColor)
    {
        barColor = newColor;
        fillColor = newColor;
        barValue = newVal;
        
        invalidate();
        requestLayout();
    }
    
	public void SetCircleWithValueAndBarColorAndFillColor(float newVal, int newBarColor, int newFillColor)
    {
        barColor = newBarColor;
        fillColor = newFillColor;
        barValue = newVal;
        
        invalidate();
        requestLayout();
    }
 
	public iOSCircleProgressBar(Context context) {
        super(context);

        barValue = 0;
        circlePaint = new Paint();
        
        barColor = DEFAULT_COLOR;
        fillColor = DEFAULT_COLOR;
        
        oval = new RectF(0.f, 0.f, 0.f, 0.f);
    }
    
	public iOSCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint = new Paint();
        oval = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
        		R.styleable.iOSCircleProgressBar,
                0, 0);
        
        try {
            barColor = a.getInteger(0, DEFAULT_COLOR);
            fillColor = a.getInteger(1, DEFAULT_COLOR);
            // The value attribute is read as an integer, so a layout can only give whole steps
            // from 0 to 10.
            barValue = a.getInteger(2, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float viewWidth = this.getMeasuredWidth();
        float viewHeight = this.getMeasuredHeight();
        
        float _outerDiameter;
        if( viewWidth > viewHeight )
        	_outerDiameter = viewHeight;
        else
        	_outerDiameter = viewWidth;
        
        
        float _outerRadius = _outerDiameter / 2.0f;
        // Example: a 600 by 400 view gives a diameter of 400, a radius of 200, a bar width of
        // about 16.2 and an inner disc radius of about 167.6.
        float barWidth = _outerRadius / 12.333f;
    	
        circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAntiAlias(true);		
		
		circlePaint.setColor(fillColor);
		// At a radius of 56 or less, the disc shrinks by another 2 pixels.
		if( _outerRadius <= 56 )
			canvas.drawCircle(_outerRadius, _outerRadius, _outerRadius - barWidth*2.0f - 2.0f, circlePaint);
		else
			canvas.drawCircle(_outerRadius, _outerRadius, _outerRadius - barWidth*2.0f, circlePaint);

		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setAntiAlias(true);
		circlePaint.setStrokeWidth(barWidth);
		
		// The ring's bounds are inset 7 pixels on each side, independent of the bar width.
		oval.set(7.0f, 7.0f, _outerDiameter - 7.0f, _outerDiameter - 7.0f);
		
        // background arc
		circlePaint.setColor(GRAY_COLOR);
		canvas.drawArc(oval, 0, 360, false, circlePaint);
		
		// Negative values are stored back as 0, so they draw no coloured arc.
		if( barValue < 0.0f )
			barValue = 0.0f;

		
		// draw filled arc
		circlePaint.setColor(barColor);
		// A drawArc angle of -90 starts at twelve o'clock. Example: a value of 2.5 sweeps 90
		// degrees, ending at three o'clock.
		canvas.drawArc(oval, -90, (360.0f * (barValue/10.0f)), false, circlePaint);
    }
}
