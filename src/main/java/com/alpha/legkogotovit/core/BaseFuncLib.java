/*
 * Helpers used through plain instances: parsing, array joins, time and text formatting, image
 * scaling, category icon tables and the empty-list message. The only shared state is the static
 * appContext, which must be set before checkCallState runs, and a static main-thread Handler. The
 * list-message methods post their view changes through that Handler, so they may be called from
 * any thread and take effect later, in call order.
 */
package com.alpha.legkogotovit.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.alpha.legkogotovit.R;

import java.util.List;

/**
 * Helpers that need no Context of their own: number parsing, arrays, time and text formatting,
 * the category icons and the "empty list" message. BaseFuncCore builds on it, and category items
 * and timers create it directly with new BaseFuncLib().
 */
public class BaseFuncLib {

	/**
	 * Application context for checkCallState. BaseFuncCore sets it, and the service builds a
	 * BaseFuncCore before any timer exists, so the plain instances in CustomTimer can use it.
	 */
	protected static Context appContext;

	/**
	 * Icons of the level-1 categories, indexed by the number in dishes_types.img. The order is
	 * that of Settings.menuListTitles, starting at 0.
	 */
	private static final int[] LARGE_CAT_DRAWABLES = { R.drawable._c1, R.drawable._c2,
			R.drawable._c3, R.drawable._c4, R.drawable._c5, R.drawable._c6, R.drawable._c7,
			R.drawable._c8 };
	/**
	 * Outline versions of the icons above, in the same order, so one index picks the matching
	 * pair.
	 */
	private static final int[] SMALL_CAT_DRAWABLES = { R.drawable._c1_shape,
			R.drawable._c2_shape, R.drawable._c3_shape, R.drawable._c4_shape,
			R.drawable._c5_shape, R.drawable._c6_shape, R.drawable._c7_shape,
			R.drawable._c8_shape };

	/**
	 * Russian letters and their Latin spelling, at the same index.
	 */
	private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
	/**
	 * Same length and order as CYRILLIC; an empty entry drops that letter from the result.
	 */
	private static final String[] LATIN = { "a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i",
			"y", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh",
			"shch", "", "y", "'", "e", "yu", "ya" };

	/**
	 * The list message is shown and hidden from worker threads too, so view changes go through
	 * the main thread.
	 */
	private static final Handler UI = new Handler(Looper.getMainLooper());

	/**
	 * Returns 0 for null or anything that is not a whole number.
	 */
	public int String2int(String s) {
		try {
			// trim() lets " 42 " parse as 42. A null s throws inside the try and also yields 0, as
			// do "4.5" and "".
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Fits as many elements of at least minElementWidth dp into width px as possible, at least
	 * one. Returns {column count, element width in px}.
	 */
	public int[] elementWidthCalculator(int width, int minElementWidth, float dpi) {
		// The minimum width is turned from dp into px and rounded: width 1080, minElementWidth 100
		// and dpi 3 give 1080 / 300 = 3 columns of 360 px, and a screen narrower than one element
		// still gets one full-width column.
		int columns = Math.max(1, width / Math.round(minElementWidth * dpi));
		return new int[] { columns, width / columns };
	}

	public int[] getLargeCatDrawables() {
		// Returns the shared array itself, not a copy, so callers must not change its entries.
		return LARGE_CAT_DRAWABLES;
	}

	public int[] getSmallCatDrawables() {
		return SMALL_CAT_DRAWABLES;
	}

	/**
	 * TelephonyManager.CALL_STATE_IDLE (0) when there is no call; ringing or talking gives a
	 * non-zero value, and the timer alarm keeps quiet then.
	 */
	public int checkCallState() {
		// Needs appContext to be set already; the call state is that of the whole device.
		TelephonyManager tm = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getCallState();
	}

	/**
	 * Shows message in the TextView emptyMessage inside root. withReset also shows the retry
	 * button reset, which only the category list has.
	 */
	public void showListEmpty(final View root, final String message, final boolean withReset) {
		// Posted even when called on the main thread, so the view changes after the current work,
		// and a hide posted later runs after this show.
		UI.post(new Runnable() {
			public void run() {
				TextView text = (TextView) root.findViewById(R.id.emptyMessage);
				text.setText(message);
				text.setVisibility(View.VISIBLE);
				if (withReset)
					root.findViewById(R.id.reset).setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Hides the message, and with withReset the retry button as well.
	 */
	public void hideListEmpty(final View root, final boolean withReset) {
		UI.post(new Runnable() {
			public void run() {
				root.findViewById(R.id.emptyMessage).setVisibility(View.GONE);
				if (withReset)
					root.findViewById(R.id.reset).setVisibility(View.GONE);
			}
		});
	}

	public boolean isEmptyListShowing(View root) {
		// Reads the view at once rather than through the Handler, so a show or hide still queued
		// is not yet reflected.
		return root.findViewById(R.id.emptyMessage).getVisibility() == View.VISIBLE;
	}

	/**
	 * Index of the first element equal to value, or -1.
	 */
	public int searchIntInList(List<Integer> list, int value) {
		// value is boxed, so elements are compared with equals.
		return list.indexOf(value);
	}

	public int[] margeArraysInt(int[] array1, int[] array2) {
		// Result holds array1's elements followed by array2's; neither input is changed.
		int[] array1and2 = new int[array1.length + array2.length];
		System.arraycopy(array1, 0, array1and2, 0, array1.length);
		System.arraycopy(array2, 0, array1and2, array1.length, array2.length);
		return array1and2;
	}

	public String[] margeArraysString(String[] array1, String[] array2) {
		String[] array1and2 = new String[array1.length + array2.length];
		System.arraycopy(array1, 0, array1and2, 0, array1.length);
		System.arraycopy(array2, 0, array1and2, array1.length, array2.length);
		return array1and2;
	}

	/**
	 * Milliseconds as "HH : MM : SS", the way the timers show time: 3725000 gives
	 * "01 : 02 : 05".
	 */
	public String formatTime(long millis) {
		// Milliseconds below a second are dropped, and hours do not wrap at 24: 90000000 ms gives
		// "25 : 00 : 00".
		long seconds = millis / 1000;
		return String.format("%02d : %02d : %02d", seconds / 3600, seconds / 60 % 60,
				seconds % 60);
	}

	public int floatToInt(float f) {
		// Rounds halves upward: 2.5f gives 3 and -2.5f gives -2.
		return Math.round(f);
	}

	/**
	 * Russian letters to Latin ones, keeping capitals ("Щи" gives "Shchi"). Other characters stay
	 * as they are.
	 */
	public String transliterate(String s) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Looks up the lower-case form, so capitals find their position too.
			int pos = CYRILLIC.indexOf(Character.toLowerCase(c));
			if (pos == -1) {
				result.append(c);
			} else if (Character.isUpperCase(c) && LATIN[pos].length() > 0) {
				result.append(Character.toUpperCase(LATIN[pos].charAt(0)))
						.append(LATIN[pos].substring(1));
			} else {
				result.append(LATIN[pos]);
			}
		}
		return result.toString();
	}

	public String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * The image scaled to width px, keeping its proportions.
	 */
	public Bitmap getScaleImage(Bitmap img, int width) {
		// The height is multiplied before dividing, in int arithmetic: a 400x300 image scaled to
		// 200 gets 300 * 200 / 400 = 150.
		return Bitmap.createScaledBitmap(img, width, img.getHeight() * width / img.getWidth(), true);
	}
}
