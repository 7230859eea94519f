/*
 * Robolectric tests of the recipe widget against recipes fetched over the network. place sets a
 * widget up through WidgetsConfig, and the chosen type and interval schedule a repeating alarm,
 * which the tests fire by hand to refresh. Loading is asynchronous, so every check polls with
 * Drive.until. opened keeps clicking the image until the started activity names the recipe whose
 * title the widget shows, so the widget's state has settled. Expected categories and titles come
 * from stubs/server/data/recipes.txt.
 */
package com.alpha.legkogotovit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.recipe.RecipesActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Job 18: the recipe widget, set up on its configure screen, shows and opens the server's recipes.
 * Widgets keeps the last recipe shown for the life of the process, so the test of a fresh start runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecipeWidgetTest {
	final Context app = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Shadow of the alarm manager that holds the refresh alarm each configured widget schedules.
	 */
	final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

	@Test
	public void newRecipesWidgetShowsTheNewestRecipeRefreshesOnItsIntervalAndOpensItOnATap() {
		// Type newrecipes, zero hours and five minutes, so the interval is 5 × 60000 = 300000 ms.
		int id = place(R.id.newrecipes, 0, 5);
		assertEquals(5 * 60000, alarms.peekNextScheduledAlarm().interval);
		assertTrue(Drive.until(() -> bitmapWidth(id) == 391, 10000));  // the server's 391 px image
		assertEquals("Суп с фрикадельками", title(id));  // the newest recipe of the server stand-in

		// performClick returns false until a click listener is set, so this waits for the widget
		// to become tappable.
		assertTrue(Drive.until(() -> widgets.getViewFor(id).findViewById(R.id.wRecipeImage).performClick(), 10000));
		Intent open = Drive.nextStarted(5000);
		assertEquals(RecipesActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1012", open.getStringExtra(Recipes.EXTRA_FLAG_RECIPE_ID));  // that recipe, online, in its category
		assertEquals(Recipes.ONLINE_TYPE, open.getStringExtra(Recipes.EXTRA_FLAG_RECIPE_TYPE));
		assertEquals(111, open.getIntExtra(Recipes.EXTRA_FLAG_RECIPE_CATEGORY_ID, -1));

		// Firing the refresh alarm by hand makes the widget load its next recipe.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		assertTrue(Drive.until(() -> "Панна-котта".equals(title(id)), 10000));  // the next older one
		opened(id);  // its last answers are in, so none reaches the next test's widget
	}

	@Test
	public void randomWidgetCountsHoursInItsIntervalAndShowsAnotherRecipeEachTime() {
		int id = place(R.id.random, 1, 30);
		// Hours count as well, so one hour and 30 minutes give 90 × 60000 = 5400000 ms.
		assertEquals(90 * 60000, alarms.peekNextScheduledAlarm().interval);
		opened(id);  // all of its first answers are in before the refresh
		String first = title(id);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// After the refresh the title must differ from the one shown before.
		assertTrue(Drive.until(() -> !first.equals(title(id)), 10000));
		opened(id);
	}

	@Test
	public void twoWidgetsEachShowAndOpenTheirOwnRecipeAndARefreshReachesBoth() {
		int first = place(R.id.newrecipes, 0, 5);
		// Waits until the first widget is tappable, so its recipe has settled before the second
		// widget is placed.
		assertTrue(Drive.until(() -> widgets.getViewFor(first).findViewById(R.id.wRecipeImage).hasOnClickListeners(), 10000));
		int second = place(R.id.newrecipes, 0, 5);  // the recipe after the first one's
		assertTrue(Drive.until(() -> widgets.getViewFor(second).findViewById(R.id.wRecipeImage).hasOnClickListeners(), 10000));
		assertNotEquals(title(first), title(second));
		for (int id : new int[] {first, second}) {
			Intent open = opened(id);
			// The category extra must match the second field of that recipe's line.
			assertEquals(Integer.parseInt(recipe(open)[1]), open.getIntExtra(Recipes.EXTRA_FLAG_RECIPE_CATEGORY_ID, -1));
		}
		String before = title(second);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());  // both ask for the recipe after the second one's
		// After the shared refresh both widgets show the same title, and it differs from the
		// second one's earlier title.
		assertTrue(Drive.until(() -> !before.equals(title(second)) && title(first).equals(title(second)), 10000));
		opened(first);
		opened(second);
	}

	/** Taps the widget until it opens the recipe that it shows, i.e. its last answers are in; returns that start. */
	Intent opened(int id) {
		// A one-element array lets the lambda hand back the intent it saw.
		Intent[] open = new Intent[1];
		assertTrue(Drive.until(() -> {
			widgets.getViewFor(id).findViewById(R.id.wRecipeImage).performClick();
			// getNextStartedActivity removes the intent it returns, so each attempt reads only the
			// start from its own click, and null means the click started nothing.
			open[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (open[0] == null) return false;
			String[] shown = recipe(open[0]);
			// The title is the line's last field; a mismatch means the shown title and the click
			// target are not yet in step, so the loop clicks again.
			return title(id).equals(shown[shown.length - 1]);
		}, 10000));
		return open[0];
	}

	/** The server stand-in's line for the recipe that this start opens: id|category|...|title. */
	String[] recipe(Intent open) {
		try {
			// The relative path is resolved against the test run's working directory, and matching
			// on the id followed by a bar keeps id 101 from matching a line for 1012.
			for (String line : Files.readAllLines(Paths.get("stubs/server/data/recipes.txt")))
				if (line.startsWith(open.getStringExtra(Recipes.EXTRA_FLAG_RECIPE_ID) + "|")) return line.split("\\|");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no recipe " + open.getStringExtra(Recipes.EXTRA_FLAG_RECIPE_ID));
	}

	/** Places a recipe widget as the launcher does and saves the given type and interval on its configure screen. */
	int place(int type, int hours, int minutes) {
		int id = widgets.createWidget(Widgets.class, R.layout.widget_recipe_layout);
		// The provider receives ACTION_APPWIDGET_ENABLED by hand before the widget is configured.
		widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		WidgetsConfig config = Drive.launch(WidgetsConfig.class, new Intent(app, WidgetsConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		config.findViewById(type).performClick();
		TimePicker time = config.findViewById(R.id.widgetUpTime);
		// Hours and minutes together make the refresh interval.
		time.setCurrentHour(hours);
		time.setCurrentMinute(minutes);
		ArrayList<View> save = new ArrayList<>();
		// The save button is found by its visible label rather than by id, and the first match is
		// clicked.
		config.getWindow().getDecorView().findViewsWithText(save, "Сохранить", View.FIND_VIEWS_WITH_TEXT);
		save.get(0).performClick();
		// Saving must return RESULT_OK and finish the screen, so the launcher keeps the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertTrue(config.isFinishing());
		return id;
	}

	String title(int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.wRecipeTitle)).getText().toString();
	}

	int bitmapWidth(int id) {
		// Width in pixels of the bitmap now in the image view, which tells when the loaded picture
		// has arrived.
		return ((BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.wRecipeImage)).getDrawable()).getBitmap().getWidth();
	}
}
