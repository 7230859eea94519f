/*
 * Drives the app from its launch screen to one recipe and gives the recipe and talk tests ways to
 * find and tap views by their text. openRecipe sets up MainActivity, builds the menu screen from
 * the next started intent, and taps each row in turn. It then builds RecipesActivity from the next
 * intent and waits until its title equals the last row. tap relies on find, which only returns a
 * view that is shown and whose text matches exactly. page picks the pager's current page by its
 * tag.
 */
package com.alpha.legkogotovit.recipe;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.MainActivity;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;

import java.util.ArrayList;

import org.robolectric.Robolectric;

/** Test helper: drives the app from its start to a recipe, and taps views by what they show. */
final class Screens {
	private Screens() {}

	/** Starts the app, opens "Онлайн рецепты", goes down the category rows and taps the recipe row. */
	static RecipesActivity openRecipe(String... rows) {
		// setup() takes MainActivity through its whole start, which must start the menu screen;
		// Drive.nextStarted gives that intent, with a 30000 limit.
		Robolectric.buildActivity(MainActivity.class).setup();
		GlobalMenuActivity home = Drive.launch(GlobalMenuActivity.class, Drive.nextStarted(30000));
		View root = home.getWindow().getDecorView();
		assertTrue(tap(root, "Онлайн рецепты"));
		// A row may not be shown yet when the previous tap returns, so each tap is retried until
		// it succeeds; the assert message names the row that never came.
		for (String row : rows) assertTrue(row, Drive.until(() -> tap(root, row), 10000));
		Intent opened = Drive.nextStarted(5000);
		RecipesActivity screen = Drive.launch(RecipesActivity.class, opened);
		// The last row is the recipe itself; the screen counts as open once its title shows that
		// same text.
		String title = rows[rows.length - 1];
		assertTrue(Drive.until(() -> title.equals(title(screen)), 10000));
		return screen;
	}

	static String title(RecipesActivity screen) {
		TextView t = (TextView) screen.findViewById(R.id.title_text);
		// Returns an empty string while title_text is not in the layout, so the wait in openRecipe
		// keeps polling instead of throwing.
		return t == null ? "" : t.getText().toString();
	}

	/** The recipe page the pager shows. */
	static View page(RecipesActivity screen) {
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		// Works only if the adapter tags each page with its position; gives null for a page that
		// is not built yet.
		return pager.findViewWithTag(pager.getCurrentItem());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps the shown view whose text is exactly this: a list row by item click, else its first clickable ancestor. */
	static boolean tap(View root, String text) {
		// When nothing matches, v is null, the loop never runs and tap returns false.
		View v = find(root, text);
		for (View c = v; c != null && c.getParent() instanceof View; c = (View) c.getParent()) {
			// List rows are checked before clickability, so a row goes through performItemClick
			// with its own position and id, which is what reaches an item-click listener.
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				return list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
			}
			// Otherwise the first clickable view on the way up to the root is clicked, for example
			// a layout that wraps the label.
			if (c.isClickable()) return c.performClick();
		}
		return false;
	}

	static View find(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches by case-insensitive containment, so the next line keeps only
		// shown views whose text is exactly equal.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) if (v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
		return null;
	}

	/** A finger tap, or a drag by dx, through the view's own touch handling. */
	static void touch(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		// Starts half a drag left of centre so the move ends the same distance right; with width
		// 400 and dx 200 it runs from x 100 to 300, and dx 0 gives a plain tap.
		float x = v.getWidth() / 2f - dx / 2, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, each 20 later in event time and a tenth of dx further, come before the up at
		// t + 220.
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
	}
}
