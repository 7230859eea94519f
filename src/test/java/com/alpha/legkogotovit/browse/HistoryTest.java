/*
 * Records two recipes in the history the way the recipe screen would. Each recipe's server JSON is
 * parsed with RecipeModel and passed to SearchEngine.addRecipeToHistory while the home screen is
 * paused. The screen is then resumed, the history page is opened, and its rows and stored count
 * are checked. Tapping a row must start RecipesActivity with that recipe's id. Clearing from the
 * slide menu, once confirmed, must empty the list.
 */
package com.alpha.legkogotovit.browse;

import static com.alpha.legkogotovit.browse.App.shows;
import static com.alpha.legkogotovit.browse.App.tap;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.recipe.RecipeModel;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.recipe.RecipesActivity;
import com.alpha.legkogotovit.recipe.SearchEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: the history page lists the recipes viewed, opens them again and is cleared. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Test
	public void viewedRecipesAreListedOpenAgainAndTheHistoryClears() throws Exception {
		ActivityController<GlobalMenuActivity> screen = App.open();
		GlobalMenuActivity home = screen.get();
		// Each recipe shown is recorded as Recipes.setRecipe records it; the recipe screen itself is job 6.
		BaseFuncExtended bf = new BaseFuncExtended(home);
		SearchEngine engine = new SearchEngine(bf);
		List<String> viewed = new ArrayList<>();
		// The history is written while the screen is paused, so the history page must show it
		// after the resume that follows.
		screen.pause();
		for (int id : new int[] {1012, 1005}) {
			String recipe = new RecipeModel(bf).parseJSON(App.get("getRecipe&pid=" + id)).toJSON();
			engine.addRecipeToHistory(recipe);
			viewed.add(new JSONObject(recipe).getString("title"));
			// Each write is awaited in the preferences before the next recipe is added, which
			// keeps the viewing order 1012, then 1005.
			Drive.until(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
					.getString(home.getString(R.string.pref_recipes_history), "").contains("\"id\":" + id), 5000);
		}
		screen.resume();
		home.findViewById(R.id.button_go_to_history).performClick();
		GridView h = App.grid(home, "recipesHistory");
		// Rows are expected in viewing order, the first recipe viewed on top.
		shows(h, viewed);
		// The stored history's conf must count both recipes.
		JSONObject conf = new JSONObject(new SearchEngine(bf).getRecipesFromHistory()).getJSONArray("conf").getJSONObject(0);
		assertEquals(2, conf.getInt("count"));
		// viewed.get(1) is the title of recipe 1005, which the started Intent must carry as its
		// recipe id extra.
		tap(h, viewed.get(1));
		Intent again = Drive.nextStarted(3000);
		assertEquals(RecipesActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("1005", again.getStringExtra(Recipes.EXTRA_FLAG_RECIPE_ID));
		home.findViewById(R.id.buttonMainMenu).performClick();
		Drive.idle(500);
		ListView menu = home.findViewById(R.id.slideMenu);
		View clear = SearchTest.find(menu, home.getString(R.string.menu_item_clear_recipes_history));
		while (clear.getParent() != menu) clear = (View) clear.getParent();
		// The text view found may sit deep inside a menu row, so the loop above climbs to the
		// ListView's direct child, the view whose position the menu knows.
		menu.performItemClick(clear, menu.getPositionForView(clear), clear.getId());
		Drive.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
		// Only the positive button confirms the clearing; the grid must then be empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shows(h, List.of());
	}
}
