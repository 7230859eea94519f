/*
 * Checks that the image-problem detector notices missing image files of a saved recipe, asks once,
 * and restores them through LegkogotovitService. Recipe 1001 is saved online, the whole image tree
 * under the app root is deleted, and a dish row's image values are set to null. Opening a saved
 * category then raises the question. A positive answer must bring back four files and point the
 * recipe row at the restored paths. A second wipe and reopen proves the question is not asked
 * again.
 */
package com.alpha.legkogotovit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import com.alpha.legkogotovit.category.DishesAdapter;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.recipe.RecipeAdapter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 21: image files of a saved recipe go missing; the detector asks once and downloads them again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesRestoreTest {

	/**
	 * The title of the detector's alert, matched by SavedRecipesTest.dialog to find it among shown
	 * dialogs.
	 */
	static final String QUESTION = "Проблемы с изображениями...";

	@Test
	public void missingImagesOfASavedRecipeAreDownloadedAgain() throws Exception {
		SavedRecipesTest.save(1001, 111);
		String root = SavedRecipesTest.root();
		// These are the four files expected after the restore: the recipe image at both sizes and
		// two dish images.
		File big = new File(root + "/i/recipes/1001/391_0/rec_1001.jpg"), small = new File(root + "/i/recipes/1001/60_60/rec_1001.jpg");
		File dish = new File(root + "/i/dishes/111/60_60/dish_111.jpg"), unnamed = new File(root + "/i/dishes/131/391_0/dish_131.jpg");
		wipe(root);
		// Sets both image values of dish 131 to null. The test still expects that dish's file
		// under 391_0 to be written by the restore.
		new DishesAdapter(RuntimeEnvironment.getApplication()).updateItemImg(131, null, null);
		// The system binds LegkogotovitService for the detector.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), LegkogotovitService.class),
				Robolectric.setupService(LegkogotovitService.class).onBind(null));

		openFirstSavedCategory();
		AlertDialog ask = SavedRecipesTest.dialog(QUESTION);
		assertNotNull(ask);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polling on length rather than existence waits until each file actually holds data. The
		// 30 s bound covers all four downloads.
		assertTrue(Drive.until(() -> big.length() > 0 && small.length() > 0 && dish.length() > 0 && unnamed.length() > 0, 30000));
		RecipeAdapter db = new RecipeAdapter(RuntimeEnvironment.getApplication());
		assertEquals(big.getPath(), db.getRecipe(1001).getBigImg());
		assertEquals(small.getPath(), db.getRecipe(1001).getThumb());
		db.close();

		// With the images back, a second wipe and reopen must show no question. The detector
		// therefore remembers that it has already asked.
		wipe(root);
		openFirstSavedCategory();
		assertNull("asked once", SavedRecipesTest.dialog(QUESTION));
	}

	static void wipe(String root) throws Exception {
		// BaseFuncExtended takes an Activity, so a bare one is built but never started, only to
		// call delete on the image folder.
		new BaseFuncExtended(Robolectric.buildActivity(Activity.class).get()).delete(new File(root + "/i"));
	}

	/** Starts the app online, swipes to its saved page and opens the first main category. */
	static void openFirstSavedCategory() {
		Robolectric.buildActivity(MainActivity.class).setup();
		GlobalMenuActivity home = Drive.launch(GlobalMenuActivity.class, Drive.nextStarted(30000));
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(GlobalMenuActivity.VIEW_PAGER_PAGE_SAVED_RECIPES);
		Drive.idle(500);
		SavedRecipesTest.tap(home, "Первые блюда");
		// Waits up to 5 s for the question but ignores the result. On the second visit the wait
		// simply runs out, and assertNull decides.
		Drive.until(() -> SavedRecipesTest.dialog(QUESTION) != null, 5000);
	}
}
