/*
 * Walks the online catalogue from the home screen. It goes from the main categories to a soup list
 * of twelve that shows ten and loads the rest when scrolled to the end, then back a level and
 * home. Other tests restore a list after a search with back and check that sorting reloads it in
 * the server's order. They also retry the online page after an offline start and recover from a
 * failed page load through a proxy that answers 503. HistoryManager and CategoriesAdapter are
 * checked directly, without the home screen. Expected rows always come from App.server, so the
 * tests follow the server's data.
 */
package com.alpha.legkogotovit.browse;

import static com.alpha.legkogotovit.browse.App.rows;
import static com.alpha.legkogotovit.browse.App.server;
import static com.alpha.legkogotovit.browse.App.shows;
import static com.alpha.legkogotovit.browse.App.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.category.Categories;
import com.alpha.legkogotovit.category.CategoriesAdapter;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.tools.HistoryManager;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: browsing the online recipes, and the paging, history and sort rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Test
	public void browsesFromMainToARecipeListThatPagesOnScrollThenBackAndHome() throws Exception {
		GlobalMenuActivity home = App.start();
		home.findViewById(R.id.button_to_online).performClick();
		GridView g = App.grid(home, "onlineCategories");
		// Both lists are fetched from the server before the grid is checked, so any mismatch is
		// reported against the server's own rows.
		List<String> main = server("Main", ""), firsts = server("lvl1", "&pid=11");
		shows(g, main);
		tap(g, "Первые блюда");
		shows(g, firsts);
		tap(g, "Супы");
		List<String> soups = server("lvl2", "&pid=111&sort=by_date&sortway=ASC");
		// Twelve rows make one full page of ten plus a second page of two, which the paging steps
		// below rely on.
		assertEquals(12, soups.size());
		shows(g, soups.subList(0, 10));
		App.scrollToEnd(g);
		shows(g, soups);
		// A second scroll when the whole list is already loaded must not add or repeat any row.
		App.scrollToEnd(g);
		assertEquals(soups, rows(g));
		back(home);
		shows(g, firsts);
		tap(g, "Борщи и щи");
		shows(g, server("lvl2", "&pid=112&sort=by_date&sortway=ASC"));
		// picturesShown is polled because the image loader draws the pictures after the rows are
		// listed.
		assertTrue("pictures load after the list was scrolled", Drive.until(() -> picturesShown(g), 10000));
		View homeButton = home.findViewById(R.id.button_go_home);
		assertEquals(View.VISIBLE, homeButton.getVisibility());
		homeButton.performClick();
		// The home button jumps from the recipe list straight to the main categories, skipping the
		// level in between.
		shows(g, main);
	}

	@Test
	public void backRestoresEachPageWithItsHandlerSoPagingAndSortActOnIt() throws Exception {
		GlobalMenuActivity home = App.start();
		ViewPager pager = home.findViewById(R.id.pager);
		home.findViewById(R.id.button_to_online).performClick();
		GridView g = App.grid(home, "onlineCategories");
		tap(g, "Первые блюда");
		tap(g, "Супы");
		List<String> soups = server("lvl2", "&pid=111&sort=by_date&sortway=ASC");
		shows(g, soups.subList(0, 10));
		// The search runs from inside the soup list, so back must restore that list rather than
		// the level above it.
		SearchTest.search(home, "суп", true);
		shows(g, server("search", "&value=" + App.enc("суп")));
		back(home);
		// After back the soup list is at its first page again, and scrolling must page this
		// restored list, not the search result.
		shows(g, soups.subList(0, 10));
		App.scrollToEnd(g);
		shows(g, soups);
		sort(home, R.id.sort_by_name, false);
		// Each sort choice reloads the current level with the matching sort and sortway
		// parameters; reloadsInOrder checks the first page, then pages to the end.
		reloadsInOrder(g, server("lvl2", "&pid=111&sort=by_name&sortway=ASC"));
		sort(home, R.id.sort_by_name, true);
		reloadsInOrder(g, server("lvl2", "&pid=111&sort=by_name&sortway=DESC"));
		sort(home, R.id.sort_by_rating, false);
		List<String> best = server("lvl2", "&pid=111&sort=by_rating&sortway=ASC");
		reloadsInOrder(g, best);
		assertEquals("Солянка мясная сборная", best.get(0));
		back(home);
		shows(g, server("lvl1", "&pid=11"));
		sort(home, R.id.sort_by_date, false);
		Drive.idle(2000);
		// At the category level a sort change must leave the rows exactly as the server lists pid
		// 11; the idle gives any reload time to happen first.
		assertEquals(server("lvl1", "&pid=11"), rows(g));
		back(home);
		shows(g, server("Main", ""));
		back(home);
		// The last back leaves the online catalogue, and the pager returns to the main page.
		Drive.until(() -> pager.getCurrentItem() == GlobalMenuActivity.VIEW_PAGER_PAGE_MAIN_PAGE, 3000);
		assertEquals(GlobalMenuActivity.VIEW_PAGER_PAGE_MAIN_PAGE, pager.getCurrentItem());
	}

	@Test
	public void resetRetriesTheOnlinePageAfterAnOfflineStart() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The current network info is kept so it can be restored once the offline start has been
		// checked.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		GlobalMenuActivity home = App.start();
		ViewPager pager = home.findViewById(R.id.pager);
		pager.setCurrentItem(GlobalMenuActivity.VIEW_PAGER_PAGE_ONLINE_RECIPES, true);
		GridView g = App.grid(home, "onlineCategories");
		View page = (View) g.getParent(), reset = page.findViewById(R.id.reset);
		// After an offline start the online page shows its empty message and the reset button
		// instead of rows.
		Drive.until(() -> reset.getVisibility() == View.VISIBLE, 3000);
		assertEquals(View.VISIBLE, page.findViewById(R.id.emptyMessage).getVisibility());
		assertEquals(View.VISIBLE, reset.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Reset is pressed only after the network is back, so it must load the main categories and
		// then hide both the message and the button.
		reset.performClick();
		shows(g, server("Main", ""));
		Drive.until(() -> reset.getVisibility() != View.VISIBLE, 3000);
		assertEquals(View.GONE, page.findViewById(R.id.emptyMessage).getVisibility());
	}

	@Test
	public void aFailedPageLoadLetsTheNextScrollAskAgain() throws Exception {
		GlobalMenuActivity home = App.start();
		home.findViewById(R.id.button_to_online).performClick();
		GridView g = App.grid(home, "onlineCategories");
		tap(g, "Первые блюда");
		tap(g, "Супы");
		List<String> soups = server("lvl2", "&pid=111&sort=by_date&sortway=ASC");
		shows(g, soups.subList(0, 10));
		// The network drops: the page's requests meet a proxy that answers 503.
		HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		// Port 0 lets the system pick a free port. The handler answers every request with 503 and
		// no body (length -1).
		down.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
		down.start();
		Field f = Categories.class.getDeclaredField("client");
		f.setAccessible(true);
		// The proxy is set on that page's own client field, so only the online page's requests go
		// through it.
		AsyncHttpClient client = (AsyncHttpClient) f.get(App.categories(home, "onlineCategories"));
		client.setProxy("localhost", down.getAddress().getPort());
		App.scrollToEnd(g);
		// The failed next-page request must end in the data-error toast, not in an unchanged
		// silent list.
		assertTrue(Drive.until(() -> "Ошибка получения данных. Попробуйте еще раз".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Removing DEFAULT_PROXY returns the client to direct connections before the failing proxy
		// is stopped.
		client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		down.stop(0);
		// Going back to the top and then to the end makes a fresh scroll, which must ask for the
		// missed page again.
		g.setSelection(0);
		Drive.idle(500);
		App.scrollToEnd(g);
		shows(g, soups);
	}

	@Test
	public void backStepsThroughAFullHistoryNewestFirst() throws Exception {
		Activity ui = Robolectric.buildActivity(Activity.class).setup().get();
		HistoryManager history = new HistoryManager(new BaseFuncExtended(ui));
		history.setFlag(Categories.CATEGORY_TYPE_ONLINE);
		for (int pid = 1; pid <= 11; pid++) {
			// The title as it appears, with escaped quotes, inside the JSON string stored in
			// content_0; the wait below uses it to tell that this entry was written.
			String value = "\\\"s" + pid + "\\\"";
			history.addCategoryToHistory("{\"conf\":[{\"pid\":" + pid + "}],\"content\":[]}", "getPage_lvl1", "s" + pid, pid);
			// Each add is awaited before the next one, so the stored entries follow the loop's
			// order.
			Drive.until(() -> PreferenceManager.getDefaultSharedPreferences(ui).getString("content_0", "").contains(value), 5000);
		}
		List<Integer> back = new ArrayList<>();
		// getCategoryFromHistory hands entries back newest first, and each entry's pid is read
		// from its conf.
		for (int i = 0; i < 10; i++) back.add(new JSONObject(history.getCategoryFromHistory()).getJSONArray("conf").getJSONObject(0).getInt("pid"));
		// Worked: eleven adds where ten come back drop pid 3, the oldest after the first two.
		// Reading back therefore gives 11 down to 4, then 2 and 1.
		assertEquals("the newest stays; the oldest after the first two makes room", List.of(11, 10, 9, 8, 7, 6, 5, 4, 2, 1), back);
	}

	@Test
	public void rowsAreCompleteWhenTheListIsToldOfThem() throws Exception {
		Activity ui = Robolectric.buildActivity(Activity.class).setup().get();
		CategoriesAdapter list = new CategoriesAdapter(new BaseFuncExtended(ui));
		list.parseCatgory(App.get("lvl1&pid=11"));
		List<String> handlers = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) handlers.add(list.getItem(i).getDescription() + " " + list.getItem(i).getId());
		// parseCatgory must already have set each row's handler name and id, so a tap on a row
		// knows which level and pid to load next.
		assertEquals(List.of("getPage_lvl2 111", "getPage_lvl2 112"), handlers);
	}

	/** Whether the image loader has drawn the picture of every row on screen. */
	static boolean picturesShown(GridView g) {
		// A non-null loading URI means that row's picture is still pending, and any pending
		// picture makes the result false.
		for (int i = 0; i < g.getChildCount(); i++)
			if (ImageLoader.getInstance().getLoadingUriForView((ImageView) g.getChildAt(i).findViewById(R.id.pictureImageView)) != null) return false;
		// An empty grid counts as not shown, so a wait can't pass before any rows exist.
		return g.getChildCount() > 0;
	}

	/** Waits for the reloaded list to start with the server's first rows in its order, then pages it to the end. */
	static void reloadsInOrder(GridView g, List<String> all) {
		// Any length of at least ten is accepted, as long as it is a prefix of the server's order,
		// because the second page may or may not have been appended yet.
		Drive.until(() -> rows(g).size() >= 10 && rows(g).equals(all.subList(0, rows(g).size())), 10000);
		App.scrollToEnd(g);
		shows(g, all);
	}

	static void back(Activity screen) {
		// Only a key-down event is sent, and the idle lets the screen's reaction run before the
		// caller checks it.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Drive.idle(500);
	}

	/** Picks an order in the sort dialog of the title bar and closes it. */
	static void sort(GlobalMenuActivity home, int by, boolean descending) {
		home.findViewById(R.id.button_sort_list).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(by).performClick();
		CheckBox way = d.findViewById(R.id.orderWay);
		// A click toggles the checkbox, so it is clicked only when its state differs from the
		// wanted one; checked means descending.
		if (way.isChecked() != descending) way.performClick();
		d.findViewById(R.id.closeSort).performClick();
		Drive.idle(500);
	}
}
