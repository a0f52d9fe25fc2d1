/*
 * A view pager that sizes its height to its first child instead of filling the space offered,
 * unless the parent fixes the height exactly.
 */
package com.misator.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentHeightViewPager extends ViewPager {
	
	public WrapContentHeightViewPager(Context context) {
		super(context);
	}
	
	public WrapContentHeightViewPager(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}
	
	private int resolveHeight(int measureSpec, View view) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// Example: a child measuring 300 gets 300 under UNSPECIFIED and 250 under AT_MOST 250,
		// while EXACTLY 400 gives 400; with no child the result is 0 unless exact.
		if (specMode != MeasureSpec.EXACTLY) {
			if (view != null) {
				result = view.getMeasuredHeight();
			}
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		} else {
			result = specSize;
		}
		
		return result;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View firstChild = getChildAt(0);
		if (firstChild != null) {
			firstChild.measure(widthMeasureSpec, heightMeasureSpec);
		}
		int height = resolveHeight(heightMeasureSpec, firstChild);
		setMeasuredDimension(getMeasuredWidth(), height);
	}
}
