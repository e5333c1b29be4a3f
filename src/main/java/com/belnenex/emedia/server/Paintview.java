/*
 * Freehand drawing view. A touch-down starts a Path, each move extends it with a smoothed curve,
 * and touch-up paints it onto an off-screen bitmap and clears it. onDraw shows the bitmap plus the
 * stroke in progress. The bitmap matches the view size, so a size change or clearCanvas erases the
 * drawing.
 */
package com.belnenex.emedia.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Paintview extends View {
	private Canvas canvas;
	private Path path;
	private Paint bitmapPaint;
	private Bitmap bitmap;
	/**
	 * Both start at 1, so the bitmap built before the first layout has a valid 1x1 size.
	 */
	private int viewWidth = 1;
	private int viewHeight = 1;
	private float lastX;
	private float lastY;
	private Paint paint;

	public Paintview(Context context) {
		super(context);
		initView(context);
	}

	public Paintview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public Paintview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(6);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = Bitmap.createBitmap(viewWidth, viewHeight,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		path = new Path();
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}

	private void startStroke(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}

	public void clearCanvas() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = Bitmap.createBitmap(viewWidth, viewHeight,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		path.reset();
		invalidate();
	}

	public void moveStroke(float x, float y) {
		// Moves under 4 pixels on both axes are ignored. Otherwise a quadratic curve runs to the
		// midpoint, with the previous point as its control point. Example: last point (0,0) and
		// touch (10,2) curve to (5,1) and store (10,2).
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		if (dx >= 4 || dy >= 4) {
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
		}
	}

	public void endStroke() {
		// Finishes the stroke at the last accepted point, draws the path onto the bitmap and
		// resets it, so onDraw stops drawing it separately.
		path.lineTo(lastX, lastY);
		canvas.drawPath(path, paint);
		path.reset();
	}

	public void onDraw(Canvas paramCanvas) {
		paramCanvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		paramCanvas.drawPath(path, paint);
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		clearCanvas();
	}

	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case android.view.MotionEvent.ACTION_DOWN:
			startStroke(x, y);
			break;
		case android.view.MotionEvent.ACTION_MOVE:
			moveStroke(x, y);
			invalidate();
			break;
		case android.view.MotionEvent.ACTION_UP:
			endStroke();
			invalidate();
			break;
		default:
			break;
		}
		// Consuming every event keeps move and up events coming to this view.
		return true;
	}

	public void setColor(int color) {
		// Affects later strokes and the stroke in progress; strokes already on the bitmap keep
		// their colour.
		paint.setColor(color);
	}
}
