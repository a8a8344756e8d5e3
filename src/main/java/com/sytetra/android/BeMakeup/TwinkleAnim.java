/*
 * Animates a set of sparkles inside a rectangle. Each one grows to a random size, shrinks back and
 * then stops, and is drawn as a bitmap or, when no bitmaps are set, as a white circle. setup
 * creates and randomizes the sparkles. draw advances the animation at most once per frame interval
 * and paints each unfinished sparkle, and isFinished reports when all have stopped. The context is
 * static so that dp2Px can convert density-independent sizes.
 */
package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

public class TwinkleAnim
{
	private static Context context;
	
	class Sparkle
	{
		public int x;
		public int y;
		public int size;
		public int sizeStep;
		public int maxSize;
		
		public boolean done;
		
		public int maxBlinks;
		public int blinkCount;
		
		public int bitmapIndex;
		
		/**
		 * At 320 dpi (defaultSize 40 px), a sparkle starts at 0–19 px, peaks at 40–119 px and
		 * changes by 2–11 px per update. It needs bounds with non-zero width and height, and a
		 * non-empty array if bitmaps is set, because nextInt rejects zero.
		 */
		void reset()
		{
			int defaultSize = dp2Px(20);
			
			x = bounds.left + random.nextInt(bounds.width());
			y = bounds.top + random.nextInt(bounds.height());
			done = false;
			
			int bitmapCount = -1;
			if (bitmaps != null)
				bitmapCount = bitmaps.length;
			
			bitmapIndex = bitmapCount < 0 ? -1 : random.nextInt(bitmapCount);
			
			blinkCount = 0;
			// nextInt(1) is always 0, so maxBlinks is always 1.
			maxBlinks = 1 + random.nextInt(1);
			maxSize = defaultSize + random.nextInt(defaultSize * 2);
			size = random.nextInt(defaultSize / 2);
			sizeStep = dp2Px(1) + random.nextInt(defaultSize/4);
		}
	}
	
	private int count = 15;
	private int frameInterval;
	private Bitmap[] bitmaps = null;

	private Sparkle[] sparkles;
	
	private Random random;
	private long lastUpdateTime;
	private long lastStepTime;
	
	private Rect bounds;
	private Paint circlePaint = new Paint();
	
	void draw(Canvas canvas)
	{
		long curTime = System.currentTimeMillis();
		// Limits updates to one per 33 ms interval. lastStepTime starts at 0, so the first draw
		// always updates.
		if (curTime > lastStepTime + frameInterval)
		{
			lastStepTime = curTime;
			update();
		}
		
		for (int i=0; i< count; i++)
		{
			Sparkle sparkle = sparkles[i];
			
			if (!sparkle.done)
			{
				int size = sparkle.size;
				int x = sparkle.x;
				int y = sparkle.y;
				boolean isCircle = (sparkle.bitmapIndex < 0);
				
				if (isCircle)
				{
					canvas.drawCircle(x, y, size/2, circlePaint);
				}
				else
				{
					Bitmap bmp = bitmaps[sparkle.bitmapIndex];

					canvas.drawBitmap(bmp, 
							new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), 
							new Rect(x - size/2, y - size/2, x + size/2, y + size/2),
							null);
				}
			}
		}
	}

	public TwinkleAnim(Context context)
	{
		TwinkleAnim.context = context;
		
		random = new Random(System.currentTimeMillis());
		lastUpdateTime = System.currentTimeMillis();
		frameInterval = 33;
		lastStepTime = 0;
		circlePaint.setColor(Color.WHITE);
	}
	
	public static int dp2Px(float dp)
	{
		// The ratio is densityDpi over 160: at 320 dpi, 20 dp becomes 40 px, truncated toward
		// zero.
		float ratio = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
		
		return (int)(dp * ratio);
	}	
	
	public boolean isFinished()
	{
		int doneCount = 0;
		for (int i=0; i<count; i++)
		{
			if (sparkles[i].done)
				doneCount++;
		}
		
		if (doneCount == count)
			return true;
		
		return false;
	}
	
	public void setBitmaps(Bitmap[] pBitmaps)
	{
		bitmaps  = pBitmaps;
	}	
	
	/**
	 * Call setBitmaps before this, since each sparkle picks its bitmap index here. The sparkles
	 * array is null until setup, so draw and isFinished need setup to run first.
	 */
	public void setup(int pCount, RectF windowBox)
	{
		count = pCount;
		sparkles = new Sparkle[count];
		
		bounds = new Rect(Math.round(windowBox.left),
				Math.round(windowBox.top), 
				Math.round(windowBox.right), 
				Math.round(windowBox.bottom));
		
		for (int i=0; i < count; i++)
		{
			sparkles[i] = new Sparkle();
			sparkles[i].reset();
		}
	}

	void update()
	{
		lastUpdateTime = System.currentTimeMillis();
		
		for (int i=0; i < count; i++)
		{
			Sparkle sparkle = sparkles[i];
			
			if (!sparkle.done)
			{
				//update animation
				int size = sparkle.size;
				int sizeStep = sparkle.sizeStep;
				
				size += sizeStep;
				
				sparkle.size = size;
				
				// Reaching zero or below while shrinking counts a blink. With maxBlinks at 1, the
				// first return marks the sparkle done.
				if (size <= 0)
				{
					sparkle.blinkCount++;
					if (sparkle.blinkCount >= sparkle.maxBlinks)
					{
						sparkle.done = true;
					}
					else
					{
						sparkle.sizeStep *= -1;
					}
				}
				
				// Reaching the peak reverses the step, so the sparkle shrinks on later updates.
				if (size >= sparkle.maxSize)
				{
					sparkle.sizeStep *= -1;
				}
				
			}
		}
	}
}
