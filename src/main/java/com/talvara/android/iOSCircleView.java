/*
 * Custom view that paints a layered disc centered in its measured area: a light-gray base, a disc
 * in the first color one pixel smaller, a dot in the second color with radius 11, and an optional
 * drawable on top. Colors, image resource and image width come either from XML attributes in the
 * two-argument constructor or from the setters, and most setters ask for a redraw and a relayout.
 * The enabled flag turns both colors white and switches to the disabled image, and the frame flag
 * draws the circles as 3-pixel outlines.
 */
package com.talvara.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class iOSCircleView extends View {
	private Paint circlePaint;
	private boolean _mEnabled;
	private boolean _mIsFrameOnly;
	private int _circleCol1;
	private int _circleCol2;
	private int _imageId;
	/**
	 * Zero means no image is drawn while disabled; the three-argument setter and the XML
	 * constructor both leave it at zero.
	 */
	private int _imageId_disabled;
	private int _imageWidth;

	public void SetCircleWithColor( int newColor1, int newColor2, int newImageId ) {
		SetCircleWithColor(newColor1, newColor2, newImageId, 0);
	}

	public void SetCircleWithColor( int newColor1, int newColor2, int newImageId, int newImageIdDisabled ) {
		_circleCol1 = newColor1;
		_circleCol2 = newColor2;
		_imageId = newImageId;
		_imageId_disabled = newImageIdDisabled;
		invalidate();
		requestLayout();
	}

	public void SetEnabled(boolean enabled) {
		_mEnabled = enabled;
		invalidate();
		requestLayout();
	}
	
	public void SetIsFrame(boolean isFrame) {
		_mIsFrameOnly = isFrame;
		invalidate();
		requestLayout();
	}

	public void setImageWidth(int newVal) {
		_imageWidth = newVal;
		invalidate();
		requestLayout();
	}

	/**
	 * Stores the width without invalidating, so the change appears only on the next redraw that
	 * something else triggers.
	 */
	public void setImageWidthNoRedraw(int newVal) {
		_imageWidth = newVal;
	}


	public iOSCircleView(Context context) {
		super(context);
		circlePaint = new Paint();
		_mEnabled = true;
		_mIsFrameOnly = false;
	}

	public iOSCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circlePaint = new Paint();
		_mEnabled = true;
		_mIsFrameOnly = false;
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, 
				R.styleable.iOSCircleView, 
				0, 0
		);
		try {
			// Attributes are read by position in the styleable: 0 and 1 are the two colors, 2 is
			// the image resource and 3 is the image width, and each defaults to 0 when absent.
			_imageId = a.getInteger(2, 0);
			_circleCol1 = a.getInteger(0, 0);
			_circleCol2 = a.getInteger(1, 0);
			_imageWidth = a.getInteger(3, 0);
			_imageId_disabled = 0;
		} finally {
			// Recycling in finally releases the array even if one of the reads throws.
			a.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int viewWidthHalf = this.getMeasuredWidth()/2;
		int viewHeightHalf = this.getMeasuredHeight()/2;

		int radius = 0;
		// The radius is the smaller half-dimension so the disc fits; for a 100x60 view the halves
		// are 50 and 30, which gives radius 30.
		if (viewWidthHalf>viewHeightHalf)
			radius=viewHeightHalf;
		else
			radius=viewWidthHalf;

		if (_mIsFrameOnly)
		{
			circlePaint.setStyle(Paint.Style.STROKE);
			circlePaint.setStrokeWidth(3);
			// Shrinking by the stroke width keeps the outline inside the view, so radius 30
			// becomes 27.
			radius = radius - 3;
		}
		else
		{
			circlePaint.setStyle(Paint.Style.FILL);
		}

		circlePaint.setAntiAlias(true);
		circlePaint.setColor(0xffd6d6d6);
		canvas.drawCircle(viewWidthHalf, viewHeightHalf, radius, circlePaint);

		if (_mEnabled)
			circlePaint.setColor(_circleCol1);
		else
			circlePaint.setColor(0xffffffff);

		// Drawn one pixel smaller over the gray circle, this leaves a 1-pixel gray rim.
		canvas.drawCircle(viewWidthHalf, viewHeightHalf, radius-1, circlePaint);

		if (_mEnabled)
			circlePaint.setColor(_circleCol2);
		else
			circlePaint.setColor(0xffffffff);
		canvas.drawCircle(viewWidthHalf, viewHeightHalf, 11, circlePaint);

		// An image width of 0 skips the drawable entirely, even when an image id is set.
		if (_imageWidth>0)
		{
			if (_mEnabled)
			{
				if (_imageId!=0) {
					final int totw = this.getMeasuredWidth();
					// The horizontal offset comes from the width and the vertical one from the
					// height, moved up 2 px. For example, 100x100 and image 40 give bounds (30,28,70,68).
					final int off = (totw-_imageWidth)/2;
					final int offY = (this.getMeasuredHeight()-_imageWidth)/2;

					Drawable d = this.getResources().getDrawable(_imageId);
					d.setBounds(off, offY-2, _imageWidth+off, offY-2+_imageWidth);
					d.draw(canvas);
				}
			}
			else {
				if (_imageId_disabled!=0) {
					final int totw = this.getMeasuredWidth();
					final int off = (totw - _imageWidth) / 2;
					final int offY = (this.getMeasuredHeight() - _imageWidth) / 2;
					Drawable d = this.getResources().getDrawable(_imageId_disabled);
					d.setBounds(off, offY - 2, _imageWidth + off, offY - 2 + _imageWidth);
					d.draw(canvas);
				}
			}
		}
	}
}
