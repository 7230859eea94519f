/*
 * Shared by the browse, search and history tests. It boots the app through MainActivity to
 * GlobalMenuActivity and reaches a home page's Categories object and its grid by reflection. It
 * reads row titles from the grid's adapter and waits on or taps rows as a user would. server and
 * get fetch the same JSON the app loads, so the tests compare what the grid shows with what the
 * server answers rather than with fixed lists.
 */
package com.alpha.legkogotovit.browse;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.MainActivity;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.category.Categories;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.items.CategoryItem;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Helpers of the browse, search and history tests: the home screen, its lists and the server stand-in. */
final class App {
	private App() {}

	/** Starts the app from its launcher screen and follows it to the home screen. */
	static GlobalMenuActivity start() {
		// Returns only the activity; tests that must pause or resume the home screen use open
		// instead.
		return open().get();
	}

	/** As start, keeping the controller that pauses and resumes the home screen. */
	static ActivityController<GlobalMenuActivity> open() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = Drive.nextStarted(30000);
		ActivityController<GlobalMenuActivity> home = Robolectric.buildActivity(GlobalMenuActivity.class, next).setup();
		// A short idle lets work posted during setup run before the caller reads the screen.
		Drive.idle(500);
		return home;
	}

	/** A home page: "onlineCategories", "offlineCategories" or "recipesHistory". */
	static Categories categories(GlobalMenuActivity home, String page) throws Exception {
		// The name must match a field declared in GlobalMenuActivity itself. A wrong name throws
		// NoSuchFieldException, and a field of another type fails the cast.
		Field f = GlobalMenuActivity.class.getDeclaredField(page);
		f.setAccessible(true);
		return (Categories) f.get(home);
	}

	/** The list of a home page. */
	static GridView grid(GlobalMenuActivity home, String page) throws Exception {
		return (GridView) categories(home, page).getPage().findViewById(R.id.Glist);
	}

	/** The titles of the list's rows, in order. */
	static List<String> rows(GridView g) {
		List<String> out = new ArrayList<>();
		// Counts come from the adapter, not the child views, so rows off screen or not yet laid
		// out are included. A null item is kept as a null entry, so list positions stay the
		// adapter's positions.
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			CategoryItem item = (CategoryItem) g.getAdapter().getItem(i);
			out.add(item == null ? null : item.getTitle());
		}
		return out;
	}

	/** Waits until the list shows exactly these rows. */
	static void shows(GridView g, List<String> expected) {
		// The result of the wait is ignored on purpose: the assertion after it reports the rows
		// actually shown when the wait ran out.
		Drive.until(() -> rows(g).equals(expected), 10000);
		org.junit.Assert.assertEquals(expected, rows(g));
	}

	/** Taps the row with this title, as a finger on the screen would. */
	static void tap(GridView g, String title) {
		Drive.until(() -> rows(g).contains(title), 10000);
		// With duplicate titles indexOf picks the first, and row() below also returns the first
		// matching child.
		int position = rows(g).indexOf(title);
		assertTrue("no row " + title + " in " + rows(g), position >= 0);
		View row = row(g, title);
		// When no laid-out child shows the title, the adapter builds a view for that position; it
		// serves only as the view argument of the click.
		if (row == null) row = g.getAdapter().getView(position, null, g); // not laid out yet
		// The click goes through the grid's item-click listener with the adapter position, the
		// same path a real tap takes.
		g.performItemClick(row, position, row.getId());
	}

	private static View row(GridView g, String title) {
		for (int i = 0; i < g.getChildCount(); i++) {
			TextView t = g.getChildAt(i).findViewById(R.id.titleTextView);
			if (t != null && title.contentEquals(t.getText())) return g.getChildAt(i);
		}
		return null;
	}

	/** Scrolls the list to its last row, as a fling to the end would. */
	static void scrollToEnd(GridView g) {
		// Selecting the last adapter position puts the list at its end, which is what leads the
		// app to load its next page. The idle gives that load time to finish.
		g.setSelection(g.getAdapter().getCount() - 1);
		Drive.idle(1500);
	}

	/** Titles of the rows the server stand-in answers for this action and query, all of them from row 0. */
	static List<String> server(String action, String query) throws Exception {
		// Asking for rows 0 to 100 returns everything at once, so the result is the full list a
		// paged grid should reach after scrolling. action and query are joined as given, so a
		// non-empty query starts with "&", as in server("lvl1", "&pid=11").
		JSONArray content = new JSONObject(get(action + query + "&from=0&to=100")).getJSONArray("content");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < content.length(); i++) out.add(content.getJSONObject(i).getString("title"));
		return out;
	}

	static String enc(String text) throws Exception {
		// Percent-encodes the UTF-8 bytes of Cyrillic search text and turns spaces into "+", so
		// the text can go into a query.
		return URLEncoder.encode(text, "UTF-8");
	}

	/** The body the server stand-in answers for this action and query. */
	static String get(String actionAndQuery) throws Exception {
		try (InputStream in = new URL("http://www.cookbook.example/get/api_v2/api.php?action=" + actionAndQuery).openStream()) {
			// The whole body is read before decoding, so no multi-byte UTF-8 character is split.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
