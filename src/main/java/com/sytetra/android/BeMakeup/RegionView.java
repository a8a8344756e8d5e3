/*
 * Computes the axis-aligned bounding box of a flat x,y coordinate array and writes either its
 * width and height or its center into a PointF the caller supplies.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.PointF;

public class RegionView {
	
	static PointF scratch = new PointF();
	
	public static void getMaxWH(float[] points, PointF wh) {
		float minx = points[0];
		float maxx = points[0];
		float miny = points[1];
		float maxy = points[1];

		// Points are interleaved as x0,y0,x1,y1. The loop bound skips a trailing unpaired value,
		// and the array needs at least two entries.
		for (int i = 2; i < points.length - 1; i += 2) {
			minx = Math.min(minx, points[i]);
			maxx = Math.max(maxx, points[i]);
			miny = Math.min(miny, points[i + 1]);
			maxy = Math.max(maxy, points[i + 1]);
		}

		wh.x = maxx - minx;
		wh.y = maxy - miny;
	}

	public static void getMidPoint(float[] points, PointF mid) {
		float x, y;

		float minx = points[0];
		float maxx = points[0];
		float miny = points[1];
		float maxy = points[1];

		for (int i = 2; i < points.length - 1; i += 2) {
			minx = Math.min(minx, points[i]);
			maxx = Math.max(maxx, points[i]);
			miny = Math.min(miny, points[i + 1]);
			maxy = Math.max(maxy, points[i + 1]);
		}

		// This is the center of the box: for {0,0, 4,2} it gives (2,1).
		x = minx + ((maxx - minx) / 2.0f);
		y = miny + ((maxy - miny) / 2.0f);

		mid.x = x;
		mid.y = y;
	}
}
