package com.talvara.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView that shows its image clipped to the largest circle centred in the view. The image is
 * scaled to cover that circle, keeping its aspect ratio (the longer side is cropped).
 */
public class RoundedImageView extends ImageView {
	private Paint mPaint;
	private Matrix mMatrix;
	private Drawable mDrawnDrawable;
	private Bitmap mDrawnBitmap;

	public RoundedImageView(Context context) {
		super(context);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mMatrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d == null || w <= 0 || h <= 0)
			return;

		Bitmap bmp = GetBitmap(d);
		if (bmp == null)
			return;

		float diameter = Math.min(w, h);
		float cx = getPaddingLeft() + w / 2.0f;
		float cy = getPaddingTop() + h / 2.0f;

		float scale = diameter / Math.min(bmp.getWidth(), bmp.getHeight());
		mMatrix.reset();
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(cx - bmp.getWidth() * scale / 2.0f, cy - bmp.getHeight() * scale / 2.0f);

		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		canvas.drawCircle(cx, cy, diameter / 2.0f, mPaint);
	}

	/**
	 * Bitmap images are used as they are; any other drawable is drawn once into a bitmap of its
	 * own size (or the view's size when it has none), kept until the drawable changes.
	 */
	private Bitmap GetBitmap(Drawable d) {
		if (d instanceof BitmapDrawable)
			return ((BitmapDrawable) d).getBitmap();
		if (d == mDrawnDrawable && mDrawnBitmap != null)
			return mDrawnBitmap;

		int bw = d.getIntrinsicWidth();
		int bh = d.getIntrinsicHeight();
		if (bw <= 0 || bh <= 0) {
			bw = getWidth();
			bh = getHeight();
		}
		if (bw <= 0 || bh <= 0)
			return null;

		Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		Rect oldBounds = d.copyBounds();
		d.setBounds(0, 0, bw, bh);
		d.draw(c);
		d.setBounds(oldBounds);
		mDrawnDrawable = d;
		mDrawnBitmap = bmp;
		return bmp;
	}
}
