/*
 * Lays out a grid whose column count follows its measured width and a column-width attribute, and
 * makes its RadioButton children behave as one exclusive group. init reads the column width and
 * android:columnCount; onMeasure turns them into a column count on each pass;
 * onInterceptTouchEvent updates the checked button on each touch down.
 */
package com.rentalio.mobile.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RadioButton;

import com.rentalio.inspinia.R;

public class AutoGridLayout extends GridLayout {
	/**
	 * Width of a column in pixels
	 */
	private int columnWidth;
	/**
	 * The value of <code>android:columnCount</code>, used as a fallback column count in onMeasure().
	 */
	private int defaultColumnCount;

	public AutoGridLayout(Context context) {
		super(context);
		init(null, 0);
	}

	public AutoGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public AutoGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AutoGridLayout, 0, defStyle);
		try {
			// Index 0 of the styleable; when it is unset it stays 0, and onMeasure then uses the
			// fallback count.
			columnWidth = a.getDimensionPixelSize(0, 0);
			int[] attrsArray = new int[] { android.R.attr.columnCount };
			final TypedArray a2 = getContext().obtainStyledAttributes(attrs, attrsArray, 0, defStyle);
			// 10 when the layout sets no columnCount.
			defaultColumnCount = a2.getInt(0, 10);
			a2.recycle();
		} finally {
			a.recycle();
		}

		this.setColumnCount(1);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		// fill columns
		if (columnWidth > 0 && parentWidth > 0) {
			// Columns that fit inside the padding, never fewer than one; for example, 1080 px wide
			// with 16 px padding on each side and 200 px columns gives 1048 / 200 = 5.
			final int columnCount = Math.max(1, (parentWidth - this.getPaddingRight() - this.getPaddingLeft()) / columnWidth);
			this.setColumnCount(columnCount);
		} else {
			this.setColumnCount(defaultColumnCount);
		}

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepts, so the child still gets the touch; this only sets the checked states
		// first.
		boolean intercept = false;

		switch (MotionEventCompat.getActionMasked(ev)) {
		case MotionEvent.ACTION_DOWN:
			RadioButton currChecked = null;
			int x = Math.round(ev.getX());
			int y = Math.round(ev.getY());
			// Every RadioButton is unchecked. The first one that was checked is remembered, and a
			// button whose bounds strictly contain the touch point replaces it, so a touch outside
			// all buttons restores the previous choice.
			for (int i = 0; i < this.getChildCount(); i++) {
				int left, right, top, bottom;
				View child = this.getChildAt(i);

				if (child instanceof RadioButton) {

					if (currChecked == null) {
						RadioButton btn = (RadioButton) child;
						if (btn.isChecked()) {
							currChecked = btn;
						}
					}
					((RadioButton) child).setChecked(false);

					left = child.getLeft();
					top = child.getTop();
					right = child.getRight();
					bottom = child.getBottom();
					if (x > left && x < right && y > top && y < bottom) {

						currChecked = (RadioButton) child;

					}

				}
			}
			if (currChecked != null) {

				currChecked.setChecked(true);
			}

			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			break;
		}

		return intercept;
	}
}
