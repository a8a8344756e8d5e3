/*
 * Turns the stock SeekBar vertical by measuring and sizing it with width and height swapped and
 * rotating the canvas before drawing. It maps touch positions to progress itself and reports drags
 * and releases through ProgressListener.
 */
package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VSeekBar extends SeekBar {
	
	public interface ProgressListener {
		public void onRelease(int progress);
		
		public void onDrag(int progress);
		
	}
	
	public ProgressListener listener = null;

	public VSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onDraw(Canvas c) {
		c.rotate(-90);
		// Rotating by -90 degrees and then shifting by the view height brings the horizontal track
		// into view, running from bottom to top.
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if(!isEnabled())
			return false;

		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				// The top of the view gives max and the bottom gives 0: with max 100 and height
				// 200, y 50 yields 75. The raw value goes to the listener without clamping.
				int progress = this.getMax() - (int) (this.getMax() * event.getY() / this.getHeight());
				setProgress(progress);
				onSizeChanged(getWidth(), getHeight(), 0, 0);

				if (listener != null)
				{
					if (event.getAction() == MotionEvent.ACTION_MOVE)
						listener.onDrag(progress);
					else if (event.getAction() == MotionEvent.ACTION_UP)
						listener.onRelease(progress);
				}
			break;
		}
		return true;
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}
	
	public void setNewProgress(int newProgress)
	{
		setProgress(newProgress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);		
	}

}
