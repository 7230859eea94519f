/*
 * Checks that tapping a locked category on the download screen leads to the premium market, and
 * that pressing buy there leaves the app unpaid. The @Before hook reuses CacheTest's device
 * preparation. The test opens the cache screen from home and taps the category. It then builds the
 * market from the started intent, waits for the grid to fill and reads every cell. Finally it
 * checks the resulting toast and that nothing was granted.
 */
package com.alpha.legkogotovit.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.premium.market.PremiumMarketActivity;
import com.studio2x2.premium.PremiumSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the market lists the server's purchases, and buying through the billing stand-in leaves the app unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	@Before
	public void device() {
		// A fresh CacheTest instance is created only to run its setup method, and nothing of that
		// instance is kept.
		new CacheTest().device();
	}

	@Test
	public void aLockedCategoryOpensTheMarketWhereBuyingLeavesTheAppUnpaid() {
		View cache = CacheTest.openFromHome().get().getWindow().getDecorView();
		assertTrue(CacheTest.click(cache, "Супы"));
		// Waits up to two seconds for the intent the tap started, and the market is then built
		// from that intent by the test itself.
		Intent next = Drive.nextStarted(2000);
		assertEquals(PremiumMarketActivity.class.getName(), next.getComponent().getClassName());
		PremiumMarketActivity market = Drive.launch(PremiumMarketActivity.class, next);
		GridView grid = (GridView) market.findViewById(R.id.premium_items_place);
		// The adapter fills asynchronously, so this polls for up to ten seconds until exactly
		// three cells exist; any other count fails here.
		assertTrue(Drive.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 10000));
		List<String> shown = new ArrayList<>();
		// Texts of all three cells are gathered so the later check does not depend on their order,
		// and only the full-access cell gets its buy button clicked.
		for (int i = 0; i < 3; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			shown.addAll(Drive.texts(cell));
			if (Drive.texts(cell).contains("Полный доступ")) cell.findViewById(R.id.sku_buy_button).performClick();
		}
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Удаление рекламы", "1.5$", "Доступ к скачиванию рецептов", "Полный доступ", "2.0$")));
		// The toast plus both checks below show the purchase path granted nothing: cache and ad
		// removal stay off, and no full-premium key reached default preferences.
		assertEquals("Покупки недоступны", ShadowToast.getTextOfLatestToast());
		BaseFuncExtended bf = new BaseFuncExtended(market);
		assertFalse(bf.isCacheEnabled() || bf.isAdsDisabled());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(market).contains(PremiumSettings.SKU_FULL_PREMIUM));
	}
}
