/*
 * Holds one PopupWindow built on the given Context and the root view to put in it. Subclasses set
 * the root view, call preShow to configure the window and then showAtLoaction. isDismissed is read
 * only in preShow, so it must be set before that call.
 */
package com.alpha.legkogotovit.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A PopupWindow around one content view. QuickAction builds on it, and HelpController shows its
 * "i" point with it.
 *
 * setDismissed decides how the next preShow sets the window up: true (the default) gives a
 * window that the user closes with Back or a tap outside it; false gives one that stays on screen
 * and lets touches outside it through to the screen below. dismiss() always closes the window at
 * once.
 */
public class PopupWindows {

	protected Context mContext;
	protected PopupWindow mWindow;
	protected View mRootView;
	private boolean isDismissed = true;

	public PopupWindows(Context context) {
		mContext = context;
		// One window per instance, reused for every showing.
		mWindow = new PopupWindow(context);
	}

	/**
	 * Takes effect at the next preShow.
	 */
	public void setContentView(View root) {
		mRootView = root;
	}

	/**
	 * Call before showing: sets size, touch handling and content. The transparent background
	 * lets the window see taps outside it and the Back key.
	 */
	public void preShow() {
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(isDismissed);
		mWindow.setOutsideTouchable(isDismissed);
		mWindow.setContentView(mRootView);
	}

	public void setAnimationStyle(int animationStyle) {
		// Applies to the window's next showing; QuickAction sets it just before it shows.
		mWindow.setAnimationStyle(animationStyle);
	}

	/**
	 * PopupWindow.showAtLocation: x and y on screen with Gravity.NO_GRAVITY (0).
	 */
	public void showAtLoaction(View parent, int gravity, int x, int y) {
		mWindow.showAtLocation(parent, gravity, x, y);
	}

	public boolean isShowed() {
		// True from showAtLoaction until the window is dismissed in any way.
		return mWindow.isShowing();
	}

	public void setDismissed(boolean dismissed) {
		isDismissed = dismissed;
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
