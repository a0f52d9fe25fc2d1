/*
 * Turns a standard seek bar on its side so it runs bottom to top: sizes and measure specs are
 * swapped before reaching the base class, drawing is rotated a quarter turn, and touches are
 * mapped to progress here. The listener is kept locally and told of start, move and stop.
 */
package com.misator.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
	
	protected int width;
	protected int height;
	protected int oldWidth;
	protected int oldHeight;
	protected SeekBar.OnSeekBarChangeListener seekBarChangeListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Hands the base class the swapped size so its horizontal layout fits the rotated track;
		// the real size is kept for setProgress to replay.
		super.onSizeChanged(h, w, oldh, oldw);
		width = w;
		height = h;
		oldWidth = oldw;
		oldHeight = oldh;
	}

	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base measured a horizontal bar with swapped specs, so its width and height are
		// swapped back.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	protected void onDraw(Canvas c) {
		// Rotating by -90 degrees lays the track along the view's height; shifting by the height
		// brings it back into the visible area.
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setSelected(true);
			setPressed(true);

			if (seekBarChangeListener != null) {
				seekBarChangeListener.onStartTrackingTouch(this);
			}

			break;

		case MotionEvent.ACTION_MOVE:
			// Top of the view gives max, bottom gives 0. Example: max 100, height 200, touch at y
			// 50 gives 100 - 25 = 75.
			int progress = getMax()
					- (int) (getMax() * event.getY() / getHeight());
			setProgress(progress);
			onSizeChanged(getWidth(), getHeight(), 0, 0);

			if (seekBarChangeListener != null) {
				seekBarChangeListener.onProgressChanged(this, progress, true);
			}

			break;

		// A cancel, sent when a parent takes the gesture over, ends the drag as a lift does.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setSelected(false);
			setPressed(false);

			if (seekBarChangeListener != null) {
				seekBarChangeListener.onStopTrackingTouch(this);
			}

			break;
		}

		return true;
	}

	public synchronized void setOnSeekBarChangeListener(
			SeekBar.OnSeekBarChangeListener l) {
		this.seekBarChangeListener = l;
	}

	public synchronized void setProgress(int progress) {
		if (progress >= 0) {
			super.setProgress(progress);
        } else {
            super.setProgress(0);
        }
		onSizeChanged(width, height, oldWidth, oldHeight);
		if (seekBarChangeListener != null) {
			seekBarChangeListener.onProgressChanged(this, progress, false);
		}
	}
}
