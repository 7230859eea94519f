/*
 * Opens the search dialog with the Search key and checks both of its targets. Online, an empty
 * query is refused with one toast and the dialog stays open. A real query switches to the online
 * page and sets the title. It shows the first ten of eleven server matches and adds the eleventh
 * on scroll. The query is then offered again in the dialog's past queries. For saved recipes, four
 * server recipes are stored through RecipeAdapter, and a saved search must list only the two
 * soups. The home button must then bring back the saved categories.
 */
package com.alpha.legkogotovit.browse;

import static com.alpha.legkogotovit.browse.App.rows;
import static com.alpha.legkogotovit.browse.App.server;
import static com.alpha.legkogotovit.browse.App.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.recipe.RecipeAdapter;
import com.alpha.legkogotovit.recipe.RecipeModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the search dialog, online (paged) and in the saved recipes, with its past queries. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void onlineSearchListsTheServerMatchesPagedAndKeepsPastQueries() throws Exception {
		GlobalMenuActivity home = App.start();
		Dialog d = dialog(home);
		ShadowToast.reset();
		// The field hasn't been filled yet, so pressing search must show exactly one toast and
		// leave the dialog open.
		d.findViewById(R.id.button_searching).performClick();
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(d.isShowing());
		String text = "варить картофель";
		((EditText) d.findViewById(R.id.search)).setText(text);
		d.findViewById(R.id.button_searching).performClick();
		assertFalse(d.isShowing());
		assertEquals(GlobalMenuActivity.VIEW_PAGER_PAGE_ONLINE_RECIPES, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		GridView g = App.grid(home, "onlineCategories");
		// The server's default date-ascending answer is the order the grid is compared with.
		List<String> found = server("search", "&value=" + App.enc(text) + "&sort=by_date&sortway=ASC");
		// Eleven matches make one page of ten and a second page of one.
		assertEquals(11, found.size());
		shows(g, found.subList(0, 10));
		// The title bar must show the search prefix followed by the query text.
		assertEquals("Поиск: " + text, ((TextView) home.findViewById(R.id.title_text)).getText().toString());
		App.scrollToEnd(g);
		shows(g, found);
		d = dialog(home);
		// find returns the first view in the past-query list that contains the text; tapping it
		// must copy the query back into the search field.
		find(d.findViewById(R.id.searchHistory), text).performClick();
		assertEquals(text, ((EditText) d.findViewById(R.id.search)).getText().toString());
	}

	@Test
	public void savedSearchListsTheMatchingSavedRecipesAndLeavesTheSavedListWhole() throws Exception {
		GlobalMenuActivity home = App.start();
		save(home, 1001, 1008, 1013, 1017);
		search(home, "суп", false);
		assertEquals(GlobalMenuActivity.VIEW_PAGER_PAGE_SAVED_RECIPES, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		GridView g = App.grid(home, "offlineCategories");
		// Of the four saved recipes, only these two are expected to match, in this order.
		List<String> soups = List.of("Куриный суп с лапшой", "Сырный суп с курицей");
		shows(g, soups);
		Drive.idle(1000);
		// The check is repeated after an idle, so the result must stay put and not be replaced
		// later by the whole saved list.
		assertEquals(soups, rows(g));
		home.findViewById(R.id.button_go_home).performClick();
		// Home returns the saved page to its top categories, not to the search result.
		shows(g, List.of("Первые блюда", "Салаты"));
	}

	/** Opens the search dialog with the Search key. */
	static Dialog dialog(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		// The latest dialog is taken to be the one the Search key just opened.
		return ShadowDialog.getLatestDialog();
	}

	/** Searches online or in the saved recipes through the search dialog. */
	static void search(Activity screen, String text, boolean online) {
		Dialog d = dialog(screen);
		((EditText) d.findViewById(R.id.search)).setText(text);
		// The online or offline radio picks where the search runs; it must be set before the
		// search button is pressed.
		d.findViewById(online ? R.id.online : R.id.offline).performClick();
		d.findViewById(R.id.button_searching).performClick();
		Drive.idle(1000);
	}

	/** Stores these server recipes as the save path does (SaveController.saveRecipe), images aside. */
	static void save(Activity ui, int... ids) throws Exception {
		RecipeModel model = new RecipeModel(new BaseFuncExtended(ui));
		RecipeAdapter db = new RecipeAdapter(ui, -1);
		for (int id : ids) {
			ParsedRecipe r = model.parseJSON(App.get("getRecipe&pid=" + id));
			// The saved-images value joins a 391_0 path and a 60_60 path with "**". Only the paths
			// are stored; no image files are written here.
			r.setSavedImages("/i/recipes/" + id + "/391_0/rec.jpg**/i/recipes/" + id + "/60_60/rec.jpg");
			db.addItem(r);
		}
		// The adapter is closed once, after all the recipes have been added.
		db.close();
	}

	/** The view under root that shows this text. */
	static View find(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches any view whose text contains the given text, ignoring case, so
		// the first of possibly several views is returned.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertFalse("no " + text + " in " + Drive.texts(root), found.isEmpty());
		return found.get(0);
	}
}
