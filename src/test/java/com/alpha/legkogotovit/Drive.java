/*
 * Static helpers for Robolectric tests: until advances the paused main looper in small steps while
 * real time passes, so work on other threads can post back to the main thread. The other methods
 * build on it or walk view trees, so a test can follow the app between activities and look for
 * text on screen.
 */
package com.alpha.legkogotovit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: drives the paused main looper while the app talks to the server stand-in. */
public final class Drive {
	private Drive() {}

	/** Runs the main looper in 100 ms steps until the condition holds or the time is up. */
	public static boolean until(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Moves the looper clock 100 ms ahead and runs what became due, so delayed posts fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
			// The real sleep gives background threads time to finish and post their results.
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		// One last check after time is up, so a condition met during the final sleep still counts.
		return condition.getAsBoolean();
	}

	/** Runs the main looper for the given time. */
	public static void idle(long millis) {
		// A condition that never holds makes until run for the whole time.
		until(() -> false, millis);
	}

	/** Waits for the next activity that the app starts, or null. */
	public static Intent nextStarted(long millis) {
		Intent[] found = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the lambda keeps it in the
		// array, which it may write because the array reference is effectively final.
		until(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		return found[0];
	}

	/** Builds and starts the activity that the intent names, as the system would. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Every visible text under the view, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	/** The first visible view under the root whose text is exactly this, or null. */
	public static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		// contentEquals compares the text as a CharSequence, so styled text matches too.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	private static void collect(View v, List<String> out) {
		// A hidden or gone view ends the descent: its children are skipped even if they are
		// visible themselves.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}
}
