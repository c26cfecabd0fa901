package com.valvodor.rain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView, inflated from the layout, that keeps the aspect ratio given by setAspectRatio.
 * The caller places it through the layout margins itself.
 */
public class AutoFitSurfaceView extends SurfaceView {
	private int ratioWidth = 0, ratioHeight = 0;

	public AutoFitSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * left and top are the caller's offsets of the preview area; PreviewActivity sets them as
	 * margins, so only the ratio is kept here.
	 */
	public void setAspectRatio(int width, int height, int left, int top) {
		ratioWidth = width;
		ratioHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (ratioWidth == 0 || ratioHeight == 0) {
			setMeasuredDimension(width, height);
		} else if (width < height * ratioWidth / ratioHeight) {
			setMeasuredDimension(width, width * ratioHeight / ratioWidth);
		} else {
			setMeasuredDimension(height * ratioWidth / ratioHeight, height);
		}
	}
}
