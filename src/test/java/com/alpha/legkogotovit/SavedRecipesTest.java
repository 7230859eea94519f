/*
 * Exercises saved recipes. An online save writes rows and image files under the app root. Offline,
 * the home screen's saved page walks from main categories to subcategories to recipes, pages
 * through long lists, opens and deletes recipes, and shows full images. A @Before hook gives each
 * test its own external storage directory, and one test breaks that directory to make a save fail.
 * The static helpers are shared with FavoritesTest and ImagesRestoreTest: save and addRow put
 * recipes in place, offline drops the network, savedPage, open and menu drive the screens, and
 * see, tap and dialog wait for what is shown and act on it.
 */
package com.alpha.legkogotovit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alpha.legkogotovit.core.BaseFuncCore;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.items.CategoryItem;
import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.recipe.RecipeAdapter;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.recipe.RecipesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 8: save recipes online, find them on the saved page by category levels, open and delete them offline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedRecipesTest {

	/** A device's external storage: DefaultImageLoader takes absolute paths under /storage/ for local files. */
	@Before
	public void storage() throws IOException {
		// A fresh temp directory per test, ending in storage/emulated/0 so paths start under
		// /storage/ as on a device. Files from one test never reach another.
		Path sd = Files.createDirectories(Files.createTempDirectory("sd").resolve("storage/emulated/0"));
		ShadowEnvironment.setExternalStorageDirectory(sd);
	}

	@Test
	public void savedRecipesOpenOfflineUnderTheirCategories() {
		// Two recipes go into category 111 and one into 121. The saved page later groups them
		// under their parent categories.
		save(1002, 111);
		save(1001, 111);
		save(1015, 121);
		// Saving must write the recipe image at both sizes and images for the categories involved.
		// A length above 0 rules out empty files.
		for (String f : new String[] {"/i/recipes/1001/391_0/rec_1001.jpg", "/i/recipes/1001/60_60/rec_1001.jpg",
				"/i/dishes/111/391_0/dish_111.jpg", "/i/dishes/121/60_60/dish_121.jpg"})
			assertTrue(f, new File(root() + f).length() > 0);
		// The network is cut only after saving, so everything shown next has to come from saved
		// rows and files.
		offline();
		GlobalMenuActivity home = savedPage();
		see(List.of("Первые блюда", "Салаты"), () -> rows(home));
		tap(home, "Салаты");
		see(List.of("Овощные салаты"), () -> rows(home));
		// Back on the home screen goes up one category level instead of leaving the activity, so
		// the top level shows again.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		see(List.of("Первые блюда", "Салаты"), () -> rows(home));
		tap(home, "Первые блюда");
		see(List.of("Супы"), () -> rows(home));
		tap(home, "Супы");
		see(List.of("Гороховый суп с копчёностями", "Куриный суп с лапшой"), () -> rows(home));
		tap(home, "Куриный суп с лапшой");
		// A recipe tap starts RecipesActivity by intent. The test launches it from that captured
		// intent and checks that the offline type was passed.
		Intent next = Drive.nextStarted(5000);
		assertEquals(Recipes.OFFLINE_TYPE, next.getStringExtra(Recipes.EXTRA_FLAG_RECIPE_TYPE));
		RecipesActivity recipe = Drive.launch(RecipesActivity.class, next);
		// The instructions fill in later than the title, so the test waits for a phrase from them
		// before checking the rest of the screen.
		see(true, () -> String.join(" ", shown(recipe)).contains("всыпать лапшу"));
		assertTrue(shown(recipe).containsAll(List.of("Куриный суп с лапшой", "70 мин", "6")));
		// No image-problem dialog means the saved images were found at their stored paths.
		assertNull("local images load", dialog("Проблемы с изображениями..."));
	}

	@Test
	public void savedLevelsListOnlyCategoriesWithRecipesAndPageThroughThem() {
		// Twenty-five rows in category 112; %02d gives the titles Щи №00 to Щи №24.
		for (int i = 0; i < 25; i++) addRow(5000 + i, 112, String.format("Щи №%02d", i));
		offline();
		GlobalMenuActivity home = savedPage();
		see(List.of("Первые блюда"), () -> rows(home));
		tap(home, "Первые блюда");
		see(List.of("Борщи и щи"), () -> rows(home));
		tap(home, "Борщи и щи");
		// The first load gives 21 rows. Selecting index 20, the last one, makes the grid fetch the
		// other four, for 25, with Щи №24 last.
		see(21, () -> rows(home).size());
		grid(home.getWindow().getDecorView()).setSelection(20);
		see(25, () -> rows(home).size());
		assertEquals("Щи №24", rows(home).get(24));
	}

	@Test
	public void deleteInTheOfflineMenuRemovesTheRowAndItsImages() throws Exception {
		addRow(1013, 112, "Борщ украинский");
		offline();
		RecipesActivity recipe = open(1013, 112, Recipes.OFFLINE_TYPE);
		menu(recipe, "Удалить рецепт");
		dialog("Удалить рецепт?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		see("Рецепт удален", ShadowToast::getTextOfLatestToast);
		// The delete removes the whole i/recipes/1013 folder, not only the two image files.
		assertFalse(new File(root() + "/i/recipes/1013").exists());
		RecipeAdapter db = new RecipeAdapter(RuntimeEnvironment.getApplication());
		assertNull(db.getRecipe(1013));
		db.close();
		// After the delete, the recipe screen finishes by itself.
		assertTrue(recipe.isFinishing());
	}

	@Test
	public void onACardAtSdcardTheFullImageOfASavedRecipeShows() throws IOException {
		// Here storage ends in sdcard instead of storage/emulated/0. The full image must load from
		// a path of that form too.
		ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Files.createTempDirectory("sd").resolve("sdcard")));
		addRow(1013, 112, "Борщ украинский");
		offline();
		RecipesActivity recipe = open(1013, 112, Recipes.OFFLINE_TYPE);
		ViewPager pager = (ViewPager) recipe.findViewById(R.id.pager);
		// The pager tags each page view with its position, so the page in view is found through
		// getCurrentItem.
		pager.findViewWithTag(pager.getCurrentItem()).findViewById(R.id.pictureImageView).performClick();
		ImageView full = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.image_full_image);
		// Width 8 matches the 8x8 bitmap addRow wrote. 0 stands for no bitmap yet, so see keeps
		// waiting.
		see(8, () -> full.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() : 0);
	}

	@Test
	public void aSaveWhoseImagesCannotBeWrittenStillEnds() throws IOException {
		RecipesActivity recipe = open(1001, 111, Recipes.ONLINE_TYPE);
		// the memory card is gone: nothing can be written under its path any more
		Path sd = Environment.getExternalStorageDirectory().toPath();
		// Reverse path order puts children before their parents, so every file and folder is
		// deleted from the deepest level up.
		try (java.util.stream.Stream<Path> all = Files.walk(sd)) {
			all.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		// A plain file now stands where the storage directory was, so no folder or file can be
		// created beneath it.
		Files.createFile(sd);
		menu(recipe, "Сохранить рецепт");
		// The save must report the failure in a toast, and the latest dialog must stop showing
		// instead of staying open.
		see("Ошибка получения данных. Попробуйте еще раз", ShadowToast::getTextOfLatestToast);
		see(false, () -> ShadowDialog.getLatestDialog().isShowing());
	}

	// --- helpers, also used by FavoritesTest and ImagesRestoreTest

	/** Waits until the app shows what is expected, then checks it. */
	static <T> void see(T expected, Supplier<T> actual) {
		// Polls for up to 15 s. The assertEquals that follows fails on a timeout and prints the
		// expected and actual values.
		Drive.until(() -> expected.equals(actual.get()), 15000);
		assertEquals(expected, actual.get());
	}

	static String root() {
		// Every image path these tests check or write is built on this root.
		return new BaseFuncCore(RuntimeEnvironment.getApplication()).getAppRootDir();
	}

	/** A saved recipe row and its two image files, as a save leaves them. */
	static void addRow(int id, int cat, String title) {
		// Uses the layout a save leaves: under i/recipes/<id>, the big image in 391_0 and the
		// small one in 60_60.
		String big = root() + "/i/recipes/" + id + "/391_0/r.jpg", small = root() + "/i/recipes/" + id + "/60_60/r.jpg";
		for (String f : new String[] {big, small}) {
			new File(f).getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				// Writes a real 8x8 JPEG so image loaders can decode it. An IOException fails the
				// test at once.
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (IOException e) { throw new AssertionError(e); }
		}
		// Both image fields hold the two paths joined by **, matching the files just written.
		ParsedRecipe r = new ParsedRecipe(0, id, cat, title, "Сварить.", "Вода: 1 л;", big + "**" + small, "60 мин", "4", 2);
		r.setSavedImages(big + "**" + small);
		RecipeAdapter db = new RecipeAdapter(RuntimeEnvironment.getApplication());
		// A positive result from addItem is taken to mean the row was inserted.
		assertTrue(db.addItem(r) > 0);
		db.close();
	}

	/** Opens the recipe as a list row does and waits for it to load. */
	static RecipesActivity open(int id, int cat, String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipesActivity.class);
		// The recipe id goes in as a string, while the category goes in as an int.
		intent.putExtra(Recipes.EXTRA_FLAG_RECIPE_ID, "" + id);
		intent.putExtra(Recipes.EXTRA_FLAG_RECIPE_CATEGORY_ID, cat);
		intent.putExtra(Recipes.EXTRA_FLAG_RECIPE_TYPE, type);
		RecipesActivity a = Drive.launch(RecipesActivity.class, intent);
		ViewGroup fastList = (ViewGroup) a.findViewById(R.id.menuList);
		// Loading counts as done once the fast menu list has children. On a timeout the message
		// lists every text on screen.
		assertTrue(shown(a).toString(), Drive.until(() -> fastList.getChildCount() > 0, 30000));
		return a;
	}

	/** Opens the recipe online and picks "save" in its menu. */
	static void save(int id, int cat) {
		menu(open(id, cat, Recipes.ONLINE_TYPE), "Сохранить рецепт");
		// A save ends with the "Готово" toast, and 30 s covers fetching its images online. The
		// idle that follows lets the last writes finish before callers look at files.
		assertTrue(Drive.until(() -> "Готово".equals(ShadowToast.getTextOfLatestToast()), 30000));
		Drive.idle(500);
	}

	static void offline() {
		// A null active network is how these tests go offline. It is set on the shadow of
		// ConnectivityManager.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	/** The app started offline: the home screen on its saved page. */
	static GlobalMenuActivity savedPage() {
		// MainActivity starts GlobalMenuActivity, which is caught through its intent. The 1 s idle
		// gives the saved page time to fill its grid.
		Robolectric.buildActivity(MainActivity.class).setup();
		GlobalMenuActivity home = Drive.launch(GlobalMenuActivity.class, Drive.nextStarted(5000));
		Drive.idle(1000);
		return home;
	}

	/** The alert dialog with this title that shows now, or null. */
	static AlertDialog dialog(String title) {
		// Only alert dialogs that are still showing count, so closed ones and other titles are
		// skipped. null means nothing matched.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
		return null;
	}

	static List<String> shown(Activity a) {
		return Drive.texts(a.getWindow().getDecorView());
	}

	static GridView grid(View v) {
		// A depth-first search for the first visible GridView. Grids on pages out of view are
		// skipped, so rows reads the page in view.
		if (v instanceof GridView && v.isShown()) return (GridView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = grid(((ViewGroup) v).getChildAt(i));
				if (g != null) return g;
			}
		return null;
	}

	/** The titles of the rows the saved page holds. */
	static List<String> rows(GlobalMenuActivity home) {
		List<String> out = new ArrayList<>();
		GridView grid = grid(home.getWindow().getDecorView());
		// Reads the adapter rather than child views, so items not yet laid out still count, which
		// the paging test needs.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) out.add(((CategoryItem) grid.getAdapter().getItem(i)).getTitle());
		return out;
	}

	/** Opens the slide-out menu with the Menu key and picks the item with this text. */
	static void menu(Activity a, String item) {
		// The Menu key opens the slide-out menu. The pane moves only as frames are drawn, so the
		// tap waits until slide reports it open, and closing is awaited before returning.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		slide(a, true);
		tap(a.findViewById(R.id.slideMenu), item);
		slide(a, false);
	}

	/** Draws frames, which move the sliding pane, until the menu is open or shut. */
	static void slide(Activity a, boolean open) {
		View root = a.getWindow().getDecorView();
		// A bitmap the size of the window serves as the drawing target for each frame.
		Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		SlidingPaneLayout pane = (SlidingPaneLayout) a.findViewById(R.id.slidePanel);
		// Each poll draws one frame and then compares isOpen with the wanted state, for up to 5 s.
		assertTrue(Drive.until(() -> { root.draw(c); return pane.isOpen() == open; }, 5000));
	}

	/** Taps the row of a list or grid that shows this text, once it is laid out. */
	static void tap(Activity a, String text) {
		tap(a.getWindow().getDecorView(), text);
	}

	static void tap(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		assertTrue(text, Drive.until(() -> {
			// FIND_VIEWS_WITH_TEXT matches any text that contains the search text, ignoring case.
			root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			// Keeps only exact matches, so tapping "Салаты" never hits "Овощные салаты".
			found.removeIf(v -> !text.contentEquals(((TextView) v).getText()));
			return !found.isEmpty();
		}, 5000));
		// Climbs from the matching text view to the direct child of the AdapterView, the row the
		// list can give a position for.
		View row = found.get(0);
		while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int pos = list.getPositionForView(row);
		// performItemClick calls the list's item click listener with the row's position and id, as
		// a real tap would.
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		Drive.idle(300);
	}
}
