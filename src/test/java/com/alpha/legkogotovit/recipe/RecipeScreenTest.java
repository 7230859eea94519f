/*
 * Exercises the recipe screen on an 800dp tall screen. Screens.openRecipe reaches a recipe through
 * category pages, and the tests then read the current page's views. Pages are turned by drags,
 * arrow buttons and the slide-out recipe list, and popups, dialogs and toasts are checked. Page
 * loads are asynchronous, so checks poll the title with Drive.until instead of asserting at once.
 * One test sets a purchase through PremiumController.setPurchasedForTest and always clears it in
 * finally, so other tests see an unpaid app.
 */
package com.alpha.legkogotovit.recipe;

import static com.alpha.legkogotovit.recipe.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.premium.market.PremiumMarketActivity;
import com.alpha.legkogotovit.settings.Preference;
import com.studio2x2.premium.PremiumController;
import com.studio2x2.premium.PremiumSettings;
import com.studio2x2.premium.Purchase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the recipe screen, opened from a recipe row of an online category page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class RecipeScreenTest {

	@Test
	public void aRecipeRowOpensTheRecipeAndPagesThroughItsCategory() {
		// The font setting is stored before the screen opens so the description is sized from it,
		// and its size of 21 px is checked below within half a pixel.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_font_size", "Крупный").commit();
		RecipesActivity screen = openRecipe("Выпечка и десерты", "Пироги", "Пирог с капустой");
		View page = page(screen);
		assertEquals("Мука: 400 г;\nКефир: 250 мл;\nКапуста: 600 г;\nЯйца: 2 шт.;\nЛук: 1 шт.;\n", text(page, R.id.tv));
		assertTrue(text(page, R.id.resultTextView).startsWith("Капусту потушить с луком."));
		assertEquals(21f, ((TextView) page.findViewById(R.id.resultTextView)).getTextSize(), 0.5f);
		assertEquals("8", text(page, R.id.portions_int));
		assertEquals("1 ч 30 мин", text(page, R.id.cook_time_int));
		assertEquals(3f, ((RatingBar) page.findViewById(R.id.complexityBar)).getRating(), 0);
		assertTrue(Drive.texts(page.findViewById(R.id.recipeFlagsBlock)).contains("Новый"));
		assertEquals("1/2", text(screen.findViewById(R.id.bottomIndicators), R.id.textViewCounter));
		ImageView picture = (ImageView) page.findViewById(R.id.pictureImageView);
		// Robolectric reports -1 for a drawable not created from a resource, so this waits until
		// the picture comes from a loaded image.
		assertTrue(Drive.until(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() == -1, 5000));

		// The drag turns to the second and last recipe of the category; the title is polled
		// because the page loads asynchronously.
		touch(screen.findViewById(R.id.pager), -280);
		assertTrue(Drive.until(() -> "Шарлотка с яблоками".equals(title(screen)), 10000));
		assertTrue(Drive.texts(page(screen).findViewById(R.id.recipeFlagsBlock)).toString().contains("просмотров"));
		assertEquals("2/2", text(screen.findViewById(R.id.bottomIndicators), R.id.textViewCounter));
		screen.findViewById(R.id.button_to_prev_recipe).performClick();
		assertTrue(Drive.until(() -> "Пирог с капустой".equals(title(screen)), 10000));

		// Touching the handle opens the slide-out list of the category's recipes, and a row there
		// jumps straight to that recipe.
		touch(screen.findViewById(R.id.handlerm), 0);
		View list = screen.findViewById(R.id.menuList);
		assertTrue(Drive.until(() -> Drive.texts(list).contains("Шарлотка с яблоками"), 10000));
		assertTrue(tap(list, "Шарлотка с яблоками"));
		assertTrue(Drive.until(() -> "Шарлотка с яблоками".equals(title(screen)), 10000));
	}

	@Test
	public void theLongPressMenuFullImageAndRemoveAdsLinkOpenTheirScreens() {
		RecipesActivity screen = openRecipe("Выпечка и десерты", "Пироги", "Шарлотка с яблоками");
		View page = page(screen);
		page.findViewById(R.id.resultTextView).performLongClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(Arrays.asList("Сохранить рецепт", "Настройки", "Список категори"), Drive.texts(menu));
		assertTrue(tap(menu, "Настройки"));
		// Choosing settings starts the Preference activity, read as the next started intent within
		// a second.
		assertEquals(Preference.class.getName(), Drive.nextStarted(1000).getComponent().getClassName());

		page.findViewById(R.id.pictureImageView).performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		ImageView big = (ImageView) full.findViewById(R.id.image_full_image);
		assertTrue(Drive.until(() -> big.getDrawable() != null, 5000));
		full.findViewById(R.id.button_close_full_image).performClick();
		// The close button must dismiss the full-image dialog at once, with no idling in between.
		assertFalse(full.isShowing());

		assertTrue(Drive.texts(page.findViewById(R.id.adMob)).contains("Реклама"));
		assertTrue(tap(page, "Отключить рекламу"));
		assertEquals(PremiumMarketActivity.class.getName(), Drive.nextStarted(1000).getComponent().getClassName());
	}

	@Test
	public void withAdsPaidOffThePageShowsNeitherBannerNorRemoveLink() {
		// The purchase is set before the screen opens so the page is built with ads already paid
		// off, and two idle seconds let any late ad work run.
		PremiumController.setPurchasedForTest(PremiumSettings.SKU_REMOVE_AD, new Purchase(PremiumSettings.SKU_REMOVE_AD, "{}", ""));
		try {
			View page = page(openRecipe("Выпечка и десерты", "Пироги", "Шарлотка с яблоками"));
			Drive.idle(2000);
			assertEquals(View.GONE, page.findViewById(R.id.removeMyAd).getVisibility());
			assertTrue(Drive.texts(page.findViewById(R.id.adMob)).isEmpty());
		} finally {
			// Cleared in finally so a failed assertion cannot leave the purchase set for later
			// tests.
			PremiumController.setPurchasedForTest(PremiumSettings.SKU_REMOVE_AD, null);
		}
	}

	@Test
	public void atTheEndsOfTheCategoryTheScreenSaysSoAndPagingGoesOn() {
		RecipesActivity screen = openRecipe("Выпечка и десерты", "Пироги", "Пирог с капустой");
		View bar = screen.findViewById(R.id.bottomIndicators);
		// On the first recipe of the category the previous-arrow label is empty.
		assertEquals("", text(bar, R.id.toPrev));
		// A page turned as the menu opens loads nothing: the screen says it is at the end.
		screen.findViewById(R.id.button_to_next_recipe).performClick();
		menuKey(screen);
		assertEquals("Это последний рецепт в разделе", ShadowToast.getTextOfLatestToast());
		// The second Menu key shuts the menu again before the previous button is tried.
		menuKey(screen);
		screen.findViewById(R.id.button_to_prev_recipe).performClick();
		Drive.idle(500);
		assertEquals("Это первый рецепт в разделе", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.button_to_next_recipe).performClick();
		assertTrue(Drive.until(() -> "Шарлотка с яблоками".equals(title(screen)), 10000));
		// On the last recipe the next-arrow label is empty and the counter reads 2/2.
		assertEquals("", text(bar, R.id.ToNext));
		assertEquals("2/2", text(bar, R.id.textViewCounter));
	}

	@Test
	public void aSecondPageTurnWhileTheFirstLoadsWaitsForIt() {
		RecipesActivity screen = openRecipe("Выпечка и десерты", "Десерты", "Панна-котта");
		// Toasts are cleared so the count below covers only the two page turns.
		ShadowToast.reset();
		screen.findViewById(R.id.button_to_next_recipe).performClick();
		// The drag arrives while the button's turn still loads, so it raises a single wait toast,
		// and the title settles on the recipe the button turned to, still there a second later.
		touch(screen.findViewById(R.id.pager), -600);
		assertTrue(Drive.until(() -> "Сырники".equals(title(screen)), 10000));
		Drive.idle(1000);
		assertEquals("Сырники", title(screen));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Идет загрузка, подождите", ShadowToast.getTextOfLatestToast());
	}

	/** The Menu key, then a second of frames drawn, so the menu slides open or shut. */
	private static void menuKey(RecipesActivity screen) {
		// Only the key-down is sent, then about a second of frames lets the menu slide, one draw
		// every 100 ms.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		View root = screen.getWindow().getDecorView();
		for (int i = 0; i < 10; i++) {
			// Each frame uses a new bitmap sized to the decor view at that moment.
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			Drive.idle(100);
		}
	}
}
