/*
 * ImageView that shows a captured screen bitmap fitted into the view, rotated by a stored angle
 * and centred, optionally stretched vertically by two. setBitmap stores the bitmap, rebuilds the
 * matrix from the current view size and angle, then installs both. setDegrees only stores the
 * angle, so it takes effect on the next setBitmap. onDraw skips drawing while there is no bitmap
 * or the bitmap is recycled.
 */
package com.belnenex.emedia.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScreencapView extends ImageView {

	
	private Bitmap bitmap;
	private Matrix matrix;
	private int degrees;
	public ScreencapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	public ScreencapView(Context context) {
		super(context);
		initView();
	}
	
	public ScreencapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		// The view's own image matrix object is reused. With scale type MATRIX, the view draws
		// through that matrix instead of fitting the drawable itself.
		matrix = getImageMatrix();
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}
	/**
	 * Needs a non-null bitmap and a laid-out view; a zero view width or height gives a scale of
	 * zero.
	 */
	private void updateMatrix(boolean double_width) {

		matrix.reset();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scale = 1.0f;
		int view_width = this.getWidth();
		int view_height = this.getHeight();
		float scale_x = 1.0f;
		float scale_y = 1.0f;
		switch (degrees) {
		// At 0 degrees the smaller of the two fit ratios wins; double_width halves the height
		// ratio because the image is later stretched by two. For example, a 640x360 bitmap in a
		// 1280x720 view gives scale 2, or scale 1 when doubled, drawn as 640x720.
		case 0:
			scale_x = (float) view_width / width;

			if (double_width) {
				scale_y = (float) view_height / height / 2;
			} else {

			scale_y = (float) view_height / height;
			}
			scale = scale_x < scale_y ? scale_x : scale_y;
			break;
		// At 90 and 270 degrees the bitmap's width and height swap roles, and doubling halves
		// scale_x rather than scale_y.
		case 90:
			scale_x = (float) view_width / height;

			if (double_width) {
				scale_x = scale_x/2;
			}
			scale_y = (float) view_height / width;
			scale = scale_x < scale_y ? scale_x : scale_y;
			break;
		case 180:
			scale_x = (float) view_width / width;

			scale_y = (float) view_height / height;
			
			if (double_width) {
				scale_y = scale_y/2;
			}
			scale = scale_x < scale_y ? scale_x : scale_y;
			break;
		case 270:
			scale_x = (float) view_width / height;

			if (double_width) {
				scale_x = scale_x/2;
			}
			scale_y = (float) view_height / width;
			scale = scale_x < scale_y ? scale_x : scale_y;
			break;

		// Any other angle draws at scale 1.
		default:
			scale = 1.0f;
			break;
		}
		
		// After reset, mapping leaves the plain bitmap rectangle; its centre is the pivot for both
		// scaling and rotation.
		RectF bound = new RectF(0, 0, width, height);		
		matrix.mapRect(bound);
		if (double_width) {
			matrix.postScale(scale, 2.0f*scale, bound.centerX(), bound.centerY());
		} else {
			matrix.postScale(scale, scale, bound.centerX(), bound.centerY());
		}
		
		// The rotation is by -degrees around the bitmap centre.
		matrix.postRotate(-degrees, bound.centerX(), bound.centerY());
		// The rectangle is mapped again to get the bounds after scaling and rotation, which can
		// start at negative coordinates.
		RectF bound1 = new RectF(0, 0, width, height);
		matrix.mapRect(bound1);
		// center the transformed image in the view, or pull it back to the edges
		float dy = 0;
		float bound_height = bound1.height();
		float bound_width = bound1.width();
		int t_height = this.getHeight();
		// An image shorter than the view is centred; a taller one is shifted only to close a gap
		// at the top or bottom. For example, height 360 with top 0 in a 720 view gives dy = 180.
		if (bound_height < t_height) {
			dy = (t_height - bound_height) / 2 - bound1.top;
		} else if (bound1.top > 0){
			dy = - bound1.top;
		} else if (bound1.bottom < t_height) {
			dy = getHeight() - bound1.bottom;
		}
		
		float dx = 0;
		int t_width = this.getWidth();
		// The same rule applies horizontally, using left and right instead of top and bottom.
		if (bound_width < t_width) {
			dx = (t_width - bound_width) / 2 - bound1.left;
			
		} else if (bound1.left > 0) {
			dx = -bound1.left;
		} else if (bound1.right < t_width) {
			dx = t_width - bound1.right;
		}
		matrix.postTranslate(dx,dy);
		
	}

	/**
	 * The matrix is computed before the bitmap is set and applied again afterwards.
	 */
	public void setBitmap(Bitmap bp, boolean double_width) {
		bitmap = bp;
		updateMatrix(double_width);
		super.setImageBitmap(bp);
		setImageMatrix(matrix);
	}
	public int getDegrees() {
		return degrees;
	}
	
	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (!(bitmap == null || bitmap.isRecycled())) {
			super.onDraw(canvas);
		}
	}
	
	public void setDegrees(int degrees) {
		this.degrees = degrees;
	}

	
}
