// Small stand-in for the SlidingMenu library (jfeinstein10), written for this app: no gestures, no animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_NONE = 2;
	private View behind, above;
	private int offset, shadowWidth;
	private Drawable shadow;
	private boolean showing;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setBehindContent(View v) {
		if (behind != null) removeView(behind);
		addView(behind = v, 0);
		place();
	}

	public void setContent(View v) {
		if (above != null) removeView(above);
		addView(above = v);
		place();
	}

	// only LEFT is supported; touch modes and fading have no effect without gestures
	public void setMode(int mode) { }
	public void setTouchModeAbove(int mode) { }
	public void setFadeDegree(float f) { }

	public void setBehindOffsetRes(int res) {
		offset = getResources().getDimensionPixelSize(res);
		place();
	}

	public void setShadowDrawable(int res) {
		shadow = getResources().getDrawable(res, null);
		invalidate();
	}

	public void setShadowWidthRes(int res) {
		shadowWidth = getResources().getDimensionPixelSize(res);
		invalidate();
	}

	public boolean isMenuShowing() { return showing; }

	public void toggle() {
		showing = !showing;
		place();
	}

	// open: the content is shifted right so that only `offset` pixels of it stay in sight
	private void place() {
		if (above != null) above.setTranslationX(showing ? Math.max(0, getWidth() - offset) : 0);
		if (behind != null) behind.setVisibility(showing ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		place();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && above != null && showing) {
			int x = (int) above.getX();
			shadow.setBounds(x - shadowWidth, 0, x, getHeight());
			shadow.draw(canvas);
		}
	}
}
