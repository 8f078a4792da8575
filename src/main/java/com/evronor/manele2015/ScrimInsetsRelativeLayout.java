/*
 * Relative layout that draws a scrim over the parts of its area covered by system window insets.
 * The scrim drawable is loaded from the first styled attribute when the view is built.
 * fitSystemWindows saves the insets, switches drawing on if a scrim is present and schedules a
 * redraw, and draw fills the four inset strips above the children.
 */
package com.evronor.manele2015;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
		
		private Drawable scrim;
		private Rect insets;
		private Rect tempBounds = new Rect();
		private InsetsCallback insetsCallback;
		
		public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			loadAttributes(context, attrs, 0);
		}

		public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			loadAttributes(context, attrs, defStyle);
		}
		
		/**
		 * Index 0 is the first attribute of the shared frame layout styleable. The view is marked
		 * not to draw until fitSystemWindows provides insets.
		 */
		private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
			
			if (typedArray == null) {
				return;
			}
			
			scrim = typedArray.getDrawable(0);
			typedArray.recycle();
			setWillNotDraw(true);
		}
 
		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			int width = getWidth();
			int height = getHeight();
			if (insets != null && scrim != null) {
				int count = canvas.save();
				// Shifting by the scroll offset keeps the scrim on the visible edges, and
				// restoreToCount drops the shift afterwards. For width 720 and right inset 48, the
				// right strip starts at x 672 and ends at 720.
				canvas.translate(getScrollX(), getScrollY());
				tempBounds.set(0, 0, width, insets.top);
				scrim.setBounds(tempBounds);
				scrim.draw(canvas);
				tempBounds.set(0, height - insets.bottom, width, height);
				scrim.setBounds(tempBounds);
				scrim.draw(canvas);
				tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
				scrim.setBounds(tempBounds);
				scrim.draw(canvas);
				tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
				scrim.setBounds(tempBounds);
				scrim.draw(canvas);
				
				canvas.restoreToCount(count);
			}
		}
		
		@Override
		protected boolean fitSystemWindows(Rect insets) {
			// The stored copy is independent of the passed Rect; drawing is enabled only if a
			// scrim was loaded, and returning true reports the insets consumed.
			this.insets = new Rect(insets);
			setWillNotDraw(scrim == null);
			android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
			return true;
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			if (scrim != null) {
				scrim.setCallback(this);
			}
			
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			if (scrim != null) {
				scrim.setCallback(null);
			}
			
		}

		public void setOnInsetsCallback(InsetsCallback insetsCallback) {
			this.insetsCallback = insetsCallback;
		}
		
		public interface InsetsCallback {
			
		}
		
	}
