/*
 * Draws a scanner frame over the camera preview: a dimmed border around a centred square window
 * and a translucent orange bar sweeping up and down inside it. An ObjectAnimator on the "phase"
 * property calls setPhase between 1 and 0 in 2.5 s legs, reversing while the view is attached, and
 * each noticeable change triggers a redraw. setCameraInfo stores the preview size under a lock,
 * and onDraw turns it into scale factors of canvas size over preview size.
 */
package com.calvitec.barcode.mobilevision;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class GraphicOverlay extends View
{
	/**
	 * Guards preview size, facing and scale factors between setCameraInfo and onDraw.
	 */
	private final Object mLock = new Object();
	private int mPreviewWidth;
	private float mWidthScaleFactor = 1.0f;
	private int mPreviewHeight;
	private float mHeightScaleFactor = 1.0f;
	private int mFacing = 0;
	/**
	 * Bar position from 0 (top of the window) to 1 (bottom), written by the animator through
	 * setPhase.
	 */
	private float scannerPhase = 0;
	private ObjectAnimator phaseAnimation;

	private float density;

	/**
	 * Truncates toward zero, e.g. 3 dp at density 2.625 gives 7 px.
	 */
	private int getPxFromDp(int dpSize)
	{
		return (int) (dpSize * this.density);
	}

	/**
	 * Returns the vertical scale factor.
	 */
	public float getHeightScaleFactor()
	{
		return mHeightScaleFactor;
	}

	/**
	 * Returns the horizontal scale factor.
	 */
	public float getWidthScaleFactor()
	{
		return mWidthScaleFactor;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int width = canvas.getWidth();
		int height = canvas.getHeight();
		Paint focusRectPaint = new Paint();
		focusRectPaint.setColor(Color.argb(50, 0, 0, 0));
		focusRectPaint.setStyle(Paint.Style.FILL);

		int outerRectSize;
		float top;


		float left;


		// The square is 70% of the shorter side with 15% margins there and is centred on the
		// longer side; e.g. 1080x1920 gives size 756, left 162, top 582.
		if (width > height)
		{
			outerRectSize = (int) (height * 0.70f);
			top = (int) (height * 0.15f);
			left = (int) ((width - outerRectSize) / 2.0f);
		}
		else
		{
			outerRectSize = (int) (width * 0.70f);
			left = (int) (width * 0.15f);
			top = (int) ((height - outerRectSize) / 2.0f);
		}


		// The right and bottom strips mirror left and top, which relies on the square being
		// centred on both axes.
		canvas.drawRect(0, 0, left, height, focusRectPaint);
		canvas.drawRect(width - left, 0, width, height, focusRectPaint);
		canvas.drawRect(left, 0, width - left, top, focusRectPaint);
		canvas.drawRect(left, height - top, width - left, height, focusRectPaint);

		focusRectPaint.setColor(Color.argb(100, 255, 255, 255));
		focusRectPaint.setStyle(Paint.Style.STROKE);

		int strokeWidth = getPxFromDp(3);
		int strokeOffset = (int) (getPxFromDp(3) / 2.0f);
		focusRectPaint.setStrokeWidth(strokeWidth);

		canvas.drawRect(left, top, left + outerRectSize, top + outerRectSize, focusRectPaint);

		focusRectPaint.setColor(Color.argb(100, 242, 132, 2));
		focusRectPaint.setStyle(Paint.Style.FILL);

		int lineHeight = getPxFromDp(10);
		// Travel keeps the bar inside the frame: at density 3 the stroke is 9 and the bar 30, so
		// in a 756 square delta runs from 0 to 717.
		int delta = (int) ((outerRectSize - strokeWidth - lineHeight) * scannerPhase);
		canvas.drawRect(left + strokeOffset, top + strokeOffset + delta,
				left + outerRectSize - strokeOffset, top + lineHeight + delta, focusRectPaint);

		synchronized (mLock)
		{
			// The scale factors keep their last values, starting at 1, until both preview
			// dimensions are non-zero.
			if ((mPreviewWidth != 0) && (mPreviewHeight != 0))
			{
				mWidthScaleFactor = (float) canvas.getWidth() / (float) mPreviewWidth;
				mHeightScaleFactor = (float) canvas.getHeight() / (float) mPreviewHeight;
			}

		}

	}

	/**
	 * Sets the camera attributes for size and facing direction.
	 */
	public void setCameraInfo(int previewWidth, int previewHeight, int facing)
	{
		synchronized (mLock)
		{
			mPreviewWidth = previewWidth;
			mPreviewHeight = previewHeight;
			mFacing = facing;
		}
		// postInvalidate lets this be called off the UI thread.
		postInvalidate();
	}

	public GraphicOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.density = getResources().getDisplayMetrics().density;


		// ObjectAnimator finds setPhase by this property name, so renaming that method stops the
		// sweep.
		phaseAnimation = ObjectAnimator.ofFloat(this, "phase", 1.0f, 0.0f).setDuration(2500);
		phaseAnimation.setRepeatCount(ValueAnimator.INFINITE);
		phaseAnimation.setRepeatMode(ValueAnimator.REVERSE);
		phaseAnimation.setInterpolator(new LinearInterpolator());
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		phaseAnimation.start();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The animation repeats forever and holds this view, so it ends with the screen.
		phaseAnimation.cancel();
		super.onDetachedFromWindow();
	}

	public void setPhase(float phase)
	{
		// Changes under 0.007 are ignored, so each 2.5 s leg redraws at most about 143 times.
		if (Math.abs(phase - this.scannerPhase) > .007f)
		{
			this.scannerPhase = phase;
			invalidate();

		}

	}
}
