/*
 * Shared static helpers for the home, menu and help tests. They write and check default shared
 * preferences, start the app through its launcher, and run time forward while drawing. They also
 * send touches and read what dialogs, popups and started activities show. Drawing matters because
 * the screen's slides and fades advance only when the decor view is drawn, so frames and
 * menuSettles draw into an offscreen bitmap as time passes. dialog and started consume what they
 * read, so callers see each dialog or started activity once.
 */
package com.alpha.legkogotovit.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.MainActivity;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the home, menu and help tests: the start, frames, taps and what the screen shows. */
final class Screen {
	private Screen() {}

	static void setting(String key, boolean value) {
		// commit writes synchronously, so a value set before start, or before a pause and resume,
		// is already there when the screen reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
	}

	static boolean stored(String key) {
		// Reports only whether the key exists, not its stored value.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains(key);
	}

	/** Starts the app online as its launcher does and builds the home screen it opens. */
	static ActivityController<GlobalMenuActivity> start() {
		// The launcher is set up only for the intent it starts; nextStarted waits up to thirty
		// seconds for it, and that intent builds the home activity.
		Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<GlobalMenuActivity> home = Robolectric.buildActivity(GlobalMenuActivity.class, Drive.nextStarted(30000)).setup();
		// One second of frames lets the first layout and any opening animation finish before the
		// test touches the screen.
		frames(home.get(), 1000);
		return home;
	}

	static GlobalMenuActivity home() {
		return start().get();
	}

	/** Runs the looper for this much app time and draws the screen meanwhile, as the display would (slides and fades move on drawing). */
	static void frames(Activity a, long ms) {
		View root = a.getWindow().getDecorView();
		// The bitmap takes the decor view's current size, so the view must already be laid out; at
		// zero width createBitmap throws.
		Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Each pass idles 100 ms and then draws, so 500 ms gives about five draws; the loop ends
		// only once the uptime clock passes the end time.
		for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; root.draw(c))
			Drive.idle(100);
	}

	/** A finger tap on the middle of the view. */
	static void tap(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// Coordinates are in window space because the events are sent to the root view.
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down, well short of a long press.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger swipe across the view, to the left (next page) or to the right. */
	static void swipe(View v, boolean toLeft) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// From 90% to 10% of the width, or the reverse, the finger crosses most of the view,
		// enough for a pager to change page.
		float y = xy[1] + v.getHeight() / 2f, from = xy[0] + v.getWidth() * (toLeft ? 0.9f : 0.1f), to = xy[0] + v.getWidth() * (toLeft ? 0.1f : 0.9f);
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		// Ten moves 10 ms apart give the pager a velocity; on a 400 px view each step covers 32
		// px.
		for (int i = 1; i <= 10; i++)
			v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
	}

	/** Clicks the view with this text, or its nearest parent that takes clicks. */
	static void click(View root, String text) {
		View v = Drive.find(root, text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	/** The slide-out menu's row that shows this text. */
	static View row(Activity a, String text) {
		ListView list = a.findViewById(R.id.slideMenu);
		// Only rows currently laid out as children are searched, so a row outside the visible list
		// gives null.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Drive.find(list.getChildAt(i), text) != null) return list.getChildAt(i);
		return null;
	}

	static boolean menuOpen(Activity a) {
		return ((SlidingPaneLayout) a.findViewById(R.id.slidePanel)).isOpen();
	}

	/** Draws the screen until the slide-out menu has fully opened or closed; false when it does not. */
	static boolean menuSettles(Activity a, boolean open) {
		SlidingPaneLayout pane = a.findViewById(R.id.slidePanel);
		View root = a.getWindow().getDecorView();
		Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Polls for up to three seconds and draws on each poll; closed means the sliding child's
		// left edge is back at 0, so the slide itself must finish.
		return Drive.until(() -> { root.draw(c); return open ? pane.isOpen() : pane.getChildAt(1).getLeft() == 0; }, 3000);
	}

	/** The class of the next activity the app started, or null. */
	static String started() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, and the short class name is
		// package-relative, such as ".timer.TimersActivity".
		return i == null ? null : i.getComponent().getShortClassName();
	}

	/** The texts of the dialog on screen, which is then closed; empty when none shows. */
	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) return "";
		String shown = Drive.texts(d.getWindow().getDecorView()).toString();
		// Dismissing keeps a later check from reading the same dialog again.
		d.dismiss();
		return shown;
	}

	/** The popup window shown last (a help hint or the "i" point). */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
