/*
 * Exercises CacheActivity in free mode. The screen downloads category archives, imports .lgc
 * archives opened from storage, and updates and deletes downloaded categories. The @Before setup
 * binds the app's real LegkogotovitService, reports free space on "/" and a connected Wi-Fi
 * network, so every test starts online with room to spare. Results are read from outside the
 * screen: cached() queries the app database for categories marked from_cache, and files under
 * rootDir show what was unpacked. click, tapInGrid and shown find views by their visible text, as
 * a user sees them.
 */
package com.alpha.legkogotovit.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.LegkogotovitService;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.recipe.RecipesActivity;
import com.alpha.legkogotovit.recipe.cache.CacheActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the recipe cache screen in free mode (the billing stand-in answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	static LegkogotovitService service;

	/** The system side: the app's service can be bound, and the storage has room. */
	@Before
	public void device() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(LegkogotovitService.class).create().get();
		// The binder from onBind(null) is what any bindService call for this component receives,
		// so the screen works against this very service object.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LegkogotovitService.class), service.onBind(null));
		// The root path reports 1000000 blocks, with 500000 free and 500000 available.
		ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void freeUserDownloadsTwoCategoriesWithAPauseAndReadsThemOffline() throws Exception {
		CacheActivity screen = openFromHome().get();
		View root = screen.getWindow().getDecorView();
		// After the select-all toggle the two salad rows are clicked, and the download that
		// follows fetches exactly categories 121 and 122.
		click(root, "Выбрать все");
		click(root, "Овощные салаты");
		click(root, "Мясные салаты");
		click(root, "Загрузить");
		// click returns false when no visible view shows the text, so this asserts that a pause
		// control appears while the download runs.
		assertTrue(click(root, "Пауза"));
		// While paused, the screen shows its paused label and leaves the fetched archive at
		// _tmp/_tc.lgc.
		assertTrue(Drive.until(() -> shown(root, "Приостановлено") && new File(rootDir(), "_tmp/_tc.lgc").exists(), 10000));
		Drive.idle(1000);
		// Nothing is imported into the database while the download is paused.
		assertEquals("", cached());
		// the first archive is fetched, so only the second category stays queued for a later restart
		String queued = PreferenceManager.getDefaultSharedPreferences(screen).getString("cahce_links", "");
		assertTrue(queued, queued.contains("\"catId\":122") && !queued.contains("\"catId\":121"));
		click(root, "Продолжить");
		// Worked: 121 is imported at version 2 and 122 at version 1, so cached() gives "121:2
		// 122:1" in id order, and the tag child_122 shows that the downloaded list has its row.
		assertTrue(Drive.until(() -> cached().equals("121:2 122:1") && root.findViewWithTag("child_122") != null, 20000));
		// The recipe pictures are unpacked under rootDir with the recipe id in the file name.
		assertTrue(new File(rootDir(), "i/recipes/1015/391_0/rec_1015.jpg").isFile());
		screen.finish();
		Drive.idle(500);

		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With the network removed, the recipe opened below has to come from the cache.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The CurrentItem extra of 0 opens the home screen on its first page, whose grid the steps
		// below tap through.
		GlobalMenuActivity saved = Drive.launch(GlobalMenuActivity.class, new Intent().putExtra("CurrentItem", 0));
		Drive.idle(500);
		// The steps descend section, category, recipe. Each one is polled, because a grid fills
		// only after the previous tap.
		for (String step : new String[] {"Салаты", "Овощные салаты", "Салат «Греческий»"}) {
			assertTrue(step, Drive.until(() -> tapInGrid(saved.getWindow().getDecorView(), step), 5000));
		}
		Intent recipe = Drive.nextStarted(3000);
		assertEquals(RecipesActivity.class.getName(), recipe.getComponent().getClassName());
		// The recipe must open as offline with id 1015, a recipe of category 121.
		assertEquals("offline", recipe.getStringExtra("recipeType"));
		assertEquals("1015", recipe.getStringExtra("recipe_id"));
	}

	@Test
	public void anOpenedArchiveImportsAndTheDownloadedCategoryUpdatesAndIsRemoved() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "Download/salads.lgc");
		archive.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			// The manifest lists the other entries by the same leading-slash paths under which
			// they are written into the archive.
			entry(zip, "/manifest.list", "{\"ver\":1,\"list\":[\"/rconf/1015.rconf\",\"/i/recipes/1015/60_60/old.jpg\"]}");
			// dish_type 121 ties the recipe to category 121, which after import reads "121:1".
			entry(zip, "/rconf/1015.rconf", "{\"content\":[{\"id\":1015,\"dish_type\":121,\"title\":\"Греческий\",\"data\":\"Нарезать.\",\"ingredients\":\"[]\","
					+ "\"portions\":\"4\",\"time\":\"15 мин\",\"complexity\":1,\"views\":1,\"img_big\":\"old.jpg\",\"img\":\"old.jpg\"}]}");
			entry(zip, "/i/recipes/1015/60_60/old.jpg", "jpeg");
		}
		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(archive), "application/octet-stream");
		// The VIEW Intent with this type must resolve to CacheActivity, which shows that opening
		// such a file lands on this screen.
		assertEquals(CacheActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo.name);
		CacheActivity screen = Drive.launch(CacheActivity.class, open.setClass(RuntimeEnvironment.getApplication(), CacheActivity.class));
		View root = screen.getWindow().getDecorView();
		assertTrue(Drive.until(() -> cached().equals("121:1") && root.findViewWithTag("child_121") != null, 20000));
		assertTrue(new File(rootDir(), "i/recipes/1015/60_60/old.jpg").isFile());
		// A successful import deletes the archive it was opened from, and its picture stays under
		// rootDir.
		assertFalse(archive.exists());
		Drive.idle(1500);
		// Once imported, the category must be listed once, not both as an available row and as a
		// downloaded one.
		assertEquals("listed once", 1, java.util.Collections.frequency(Drive.texts(root), "Овощные салаты"));

		click(root, "Загруженные");
		click(root, "Обновить");
		// Updating fetches the server's newer version and raises the category from 1 to 2. A
		// second update finds nothing newer and says so in a toast.
		assertTrue(Drive.until(() -> cached().equals("121:2"), 20000));
		assertTrue(Drive.until(() -> root.findViewWithTag("child_121") != null, 5000));
		click(root, "Обновить");
		assertTrue(Drive.until(() -> ShadowToast.showedToast("Обновлений нет!"), 10000));

		click(root, "Удалить");
		// Deleting asks for confirmation first; yes() presses the positive button and clears the
		// dialog record.
		yes();
		assertTrue(Drive.until(() -> ShadowToast.showedToast("Удаление завершено"), 10000));
		assertEquals("", cached());
	}

	@Test
	public void theSectionToggleOnTheDownloadedPageDeselectsItsRows() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "salads.lgc");
		// The server's archive for 121 is written to storage and opened as a file manager would
		// open it.
		java.nio.file.Files.write(archive.toPath(), served("121_v2.lgc"));
		CacheActivity screen = openArchive(archive);
		View root = screen.getWindow().getDecorView();
		assertTrue(Drive.until(() -> root.findViewWithTag("child_121") != null, 20000));
		Drive.idle(1500);
		click(root, "Загруженные");
		View row = root.findViewWithTag("child_121");
		((View) row.getParent().getParent()).findViewById(R.id.toggleButton1).performClick();
		// The section toggle two levels above the row was just clicked, so the row's checkbox must
		// now be clear.
		assertFalse(((CheckBox) row.findViewById(R.id.iCheckBox)).isChecked());
		ShadowAlertDialog.reset();
		click(root, "Удалить");
		// With no row selected, no confirmation dialog is created, so the latest dialog stays null
		// after the reset.
		assertNull("nothing is left to remove", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void freeModeRefusesASixthCategory() {
		CacheActivity screen = openFromHome().get();
		View root = screen.getWindow().getDecorView();
		// the six free salads come preselected, the paid sections locked
		assertEquals("6", ((TextView) screen.findViewById(R.id.catCountIndicator)).getText().toString());
		assertTrue(Drive.texts(root).containsAll(java.util.Arrays.asList("Супы", "Купить", "Тёплые салаты")));
		click(root, "Загрузить");
		// Six categories exceed the free limit, so the download is refused with the limit error
		// and the list comes back to pick fewer.
		assertTrue(Drive.until(() -> shown(root, "Ошибка! Превышен лимит свободной версии!"), 5000));
		assertTrue("the list is back to pick fewer", Drive.texts(root).containsAll(java.util.Arrays.asList("Тёплые салаты", "Загрузить")));
		Drive.idle(1000);
		// The refused download must leave no temporary archive behind.
		assertFalse(new File(rootDir(), "_tmp/_tc.lgc").exists());
	}

	@Test
	public void aPaidCategoryArchiveOpenedInFreeModeIsWiped() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "soups.lgc");
		java.nio.file.Files.write(archive.toPath(), served("111_v3.lgc"));
		openArchive(archive);
		// The paid archive is still unpacked and deleted, as the picture of 1001 shows, but its
		// category must not stay in the database.
		assertTrue(Drive.until(() -> !archive.exists() && new File(rootDir(), "i/recipes/1001/391_0/rec_1001.jpg").isFile(), 20000));
		assertTrue(Drive.until(() -> cached().isEmpty(), 5000));
		Drive.idle(1000);
		// The check is repeated after an idle, so the category must not reappear later.
		assertEquals("", cached());
	}

	@Test
	public void aDamagedArchiveOpenedIsKeptAndImportsNothing() throws Exception {
		File archive = new File(Environment.getExternalStorageDirectory(), "salads.lgc");
		byte[] whole = served("121_v2.lgc");
		// Only the first half of the archive's bytes is written, so the zip can't be read to its
		// end.
		java.nio.file.Files.write(archive.toPath(), java.util.Arrays.copyOf(whole, whole.length / 2));
		CacheActivity screen = openArchive(archive);
		assertTrue(Drive.until(() -> shown(screen.getWindow().getDecorView(), "Овощные салаты"), 20000));
		Drive.idle(1000);
		// A damaged archive is left in place, and the screen still shows its category list.
		assertTrue(archive.exists());
		assertEquals("", cached());
	}

	@Test
	public void leavingTheScreenKeepsTheServiceWhileAKitchenTimerRuns() {
		ActivityController<CacheActivity> screen = openFromHome();
		// A kitchen timer of 600000 ms is started on the service through the screen before the
		// screen is torn down.
		service.createTimer("Каша", 600000, screen.get());
		// Pause, stop and destroy end the screen's use of the service, which must not stop itself
		// while the timer runs.
		screen.pause().stop().destroy();
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertEquals(1, service.getTimersController().getCountTimers());
	}

	/** Home screen, then "Загрузка рецептов" in the global menu, until the list is in. */
	static ActivityController<CacheActivity> openFromHome() {
		GlobalMenuActivity home = Drive.launch(GlobalMenuActivity.class, new Intent());
		// Polled because the global menu entry may not be on screen yet.
		assertTrue(Drive.until(() -> click(home.getWindow().getDecorView(), "Загрузка рецептов"), 5000));
		// The cache screen is built from the Intent the menu tap started, so it gets the same
		// extras the app passes.
		ActivityController<CacheActivity> screen = Robolectric.buildActivity(CacheActivity.class, Drive.nextStarted(3000)).setup();
		assertTrue(Drive.until(() -> shown(screen.get().getWindow().getDecorView(), "Овощные салаты"), 10000));
		return screen;
	}

	static String rootDir() {
		// Cache files are unpacked under the app's folder in external storage, and the file checks
		// resolve their paths against it.
		return Environment.getExternalStorageDirectory() + "/Android/data/com.alpha.legkogotovit";
	}

	/** Cached categories as "id:version", from the app's database. */
	static String cached() {
		File db = RuntimeEnvironment.getApplication().getDatabasePath("legkogotovit.sqlite3");
		// With no database file yet there is no cached category, which gives "".
		if (!db.exists()) return "";
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder out = new StringBuilder();
		// Worked: rows (121, 2) and (122, 1) give "121:2 122:1", with a space only between
		// entries.
		try (Cursor c = d.rawQuery("SELECT _id, ver FROM dishes_types WHERE from_cache = 1 ORDER BY _id", null)) {
			while (c.moveToNext()) out.append(out.length() > 0 ? " " : "").append(c.getInt(0)).append(':').append(c.getInt(1));
		} finally {
			d.close();
		}
		return out.toString();
	}

	/** Opens the archive file with the app, as a file manager does. */
	static CacheActivity openArchive(File archive) {
		// Unlike the archive test above, no MIME type is set, and setClass sends the Intent
		// straight to CacheActivity.
		return Drive.launch(CacheActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive)).setClass(RuntimeEnvironment.getApplication(), CacheActivity.class));
	}

	/** The server stand-in's cache archive of that name. */
	static byte[] served(String name) throws Exception {
		try (InputStream in = new URL("http://www.cookery.example/cache/" + name).openStream()) {
			return in.readAllBytes();
		}
	}

	static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	static void yes() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing the record means a later getLatestAlertDialog returns only dialogs shown after
		// this one.
		ShadowAlertDialog.reset();
	}

	static boolean shown(View root, String text) {
		return Drive.texts(root).contains(text);
	}

	/** Taps the visible view that shows the text, as a finger would: its nearest clickable holder. */
	static boolean click(View v, String text) {
		// Hidden and gone views are skipped together with everything inside them.
		if (v.getVisibility() != View.VISIBLE) return false;
		// From a view whose text matches exactly, the loop climbs to the nearest clickable view,
		// the text view included. If none is clickable, the search goes on through the remaining
		// siblings.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
				if (p.isClickable()) return p.performClick();
		// Depth first, so the first match in child order wins.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** Taps the cell of the shown category grid that holds the text. */
	static boolean tapInGrid(View v, String text) {
		// isShown is true only when the grid and all its ancestors are visible, so the grids of
		// hidden pages are passed over.
		if (v instanceof GridView && v.isShown()) {
			GridView g = (GridView) v;
			// The child index counts from the first row on screen, so the first visible position
			// is added to get the adapter position; the id passed is 0.
			for (int i = 0; i < g.getChildCount(); i++)
				if (Drive.texts(g.getChildAt(i)).contains(text))
					return g.performItemClick(g.getChildAt(i), g.getFirstVisiblePosition() + i, 0);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tapInGrid(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}
}
