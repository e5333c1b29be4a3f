/*
 * Draws one bitmap through a transform matrix. setBitmap and onSizeChanged rebuild a matrix that
 * fits and centres the image. zoomTo replaces it with a scaled matrix and then shifts the result
 * so the image stays centred or flush with the view edges.
 */
package com.belnenex.emedia.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyImageView extends View {
	/**
	 * Bitmap draw to the canvas
	 */
	private Bitmap bitmap;

	/**
	 * Paint used for drawing the image
	 */
	private Paint paint;

	/**
	 * Transformation matrix
	 */
	private Matrix matrix;

	public MyImageView(Context context) {
		super(context);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		initPaint();
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		initPaint();
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		initPaint();
	}

	private void initPaint() {
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	/**
	 * Picks the smaller of the two axis ratios so the whole bitmap fits, then centres it. Example:
	 * a view of 800x480 and a bitmap of 1600x1200 give ratios 0.5 and 0.4, so the scale is 0.4,
	 * the size 640x480 and the shift (80, 0). With no bitmap the matrix stays identity.
	 */
	private void updateMatrix() {
		matrix = new Matrix();
		if (bitmap != null) {
			float width = bitmap.getWidth();
			float height = bitmap.getHeight();
			float scale;
			float scalex = getWidth() / width;
			float scaley = getHeight() / height;
			if (scalex < scaley) {
				scale = scalex;
			} else {
				scale = scaley;
			}
			float xSpace = getWidth() - scale * width;
			float ySpace = getHeight() - scale * height;
			matrix.postScale(scale, scale);
			matrix.postTranslate(xSpace / 2, ySpace / 2);
		}
	}

	/**
	 * Per axis, a mapped image smaller than the view is centred; otherwise a gap at the leading or
	 * trailing edge is closed. Example: view height 480 and image height 300 at top 50 give deltaY
	 * = 90 - 50 = 40. Requires a non-null bitmap.
	 */
	private void constrainMatrix() {
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;
		int viewHeight = getHeight();
		if (height < viewHeight) {
			deltaY = (viewHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = getHeight() - rect.bottom;
		}
		int viewWidth = getWidth();
		if (width < viewWidth) {
			deltaX = (viewWidth - width) / 2 - rect.left;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
		}
		matrix.postTranslate(deltaX, deltaY);
	}

	/**
	 * The field keeps the recycled bitmap; onDraw skips it because it checks isRecycled.
	 */
	public void recycleBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * centerX and centerY are fractions of the bitmap size; that point is moved near the origin
	 * before scaling. A bitmap must be set first.
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		matrix = new Matrix();
		float width = bitmap.getWidth() * centerX;
		float height = bitmap.getHeight() * centerY;
		matrix.postTranslate(-width + 5, -height + 5);
		matrix.postScale(scale, scale);
		constrainMatrix();
		postInvalidate();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, matrix, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		updateMatrix();
		postInvalidate();
	}
}
