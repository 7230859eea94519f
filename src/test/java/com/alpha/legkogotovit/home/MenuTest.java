/*
 * Tests the slide-out menu in two ways: by touches on the home screen, and directly through
 * BaseFuncExtended's menu builders on a bare Activity. On the home screen, opening and closing are
 * waited out with menuSettles. The first test follows one path through a header row, a started
 * timer screen and both close buttons. It continues through an item greyed out after a light
 * choice and the per-page menu that history brings in. The others check the arrays and adapters
 * that getMenuItems and getMenu return, and how enabling and disabling decide which rows take
 * taps.
 */
package com.alpha.legkogotovit.home;

import static com.alpha.legkogotovit.home.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.items.MenuItem;
import com.alpha.legkogotovit.menu.MainMenuAdapter;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: the slide-out menu, shown here on the home screen, and the rules of its item sets. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void slideOutMenuOnTheHomeScreen() {
		setting("pref_disable_help_controller", true);
		GlobalMenuActivity home = home();
		ViewPager pager = home.findViewById(R.id.pager);
		home.findViewById(R.id.buttonMainMenu).performClick();
		assertTrue(menuSettles(home, true));
		tap(row(home, "Рецепты"));
		frames(home, 500);
		assertTrue("a header takes no tap", menuOpen(home));
		tap(row(home, "Кухонный таймер"));
		assertTrue(menuSettles(home, false));
		assertEquals(".timer.TimersActivity", started());
		// The menu is opened by the Menu key both times and closed once by the text button and
		// once by the image button.
		for (int close : new int[] { R.id.button_close_main_menu_text, R.id.button_close_main_menu_image }) {
			home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			assertTrue(menuSettles(home, true));
			tap(home.findViewById(close));
			assertTrue(menuSettles(home, false));
		}
		home.findViewById(R.id.buttonMainMenu).performClick();
		assertTrue(menuSettles(home, true));
		tap(row(home, "Подсветка экрана"));
		assertTrue(menuSettles(home, false));
		frames(home, 300);
		Dialog light = ShadowDialog.getLatestDialog();
		light.findViewById(R.id.radio1).performClick();
		light.findViewById(R.id.save_pref).performClick();
		home.findViewById(R.id.buttonMainMenu).performClick();
		assertTrue(menuSettles(home, true));
		// After radio1 is saved the screen-light row is drawn in the disabled colour, and the next
		// tap on it opens no dialog.
		TextView greyed = (TextView) row(home, "Подсветка экрана").findViewById(R.id.menuItemName);
		assertEquals(home.getResources().getColor(R.color.disablecolor), greyed.getCurrentTextColor());
		tap(row(home, "Подсветка экрана"));
		frames(home, 500);
		assertTrue("a greyed item takes no tap", menuOpen(home) && dialog().isEmpty());
		tap(row(home, "История просмотров"));
		assertTrue(menuSettles(home, false));
		frames(home, 300);
		// Choosing history moves the pager to page 3, whose slide-out menu carries the
		// clear-history item used next.
		assertEquals(3, pager.getCurrentItem());
		home.findViewById(R.id.buttonMainMenu).performClick();
		assertTrue(menuSettles(home, true));
		tap(row(home, "Очистить историю"));
		assertTrue(menuSettles(home, false));
		frames(home, 300);
		assertTrue(dialog().startsWith("[Очистка истории"));
		tap(home.findViewById(R.id.title_text));
		frames(home, 500);
		assertEquals("the title goes back", 1, pager.getCurrentItem());
		home.findViewById(R.id.buttonMainMenu).performClick();
		assertTrue(menuSettles(home, true));
		assertNull("the main page has its own menu again", row(home, "Очистить историю"));
		assertNotNull(row(home, "История просмотров"));
	}

	/**
	 * Flags passed with each menu number; nine menu numbers times five flags gives 45
	 * combinations, all checked below.
	 */
	private static final String[] FLAGS = { "", "onlineRecipe", "offlineRecipe", "Editor", "room" };

	@Test
	public void everyMenuFillsEachPositionWithItsOwnItems() {
		// A plain Activity is enough to build the menus, so no home screen is started here.
		BaseFuncExtended bf = new BaseFuncExtended(Robolectric.buildActivity(Activity.class).setup().get());
		for (int menu = 0; menu <= 8; menu++)
			for (String flag : FLAGS) {
				MenuItem[] items = bf.getMenuItems(menu, flag);
				Set<Integer> ids = new HashSet<>();
				for (int pos = 0; pos < items.length; pos++) {
					String at = "menu " + menu + " " + flag + " position " + pos;
					assertNotNull(at, items[pos]);
					// Category headers must carry id -1, while every other id must be unique in
					// its menu, which HashSet.add reports by returning false on a repeat.
					assertTrue(at, items[pos].isCategory() == 1 ? items[pos].getId() == -1 : ids.add(items[pos].getId()));
					// The adapter from getMenu must report, at each position, the same id as the
					// item array, keeping the two in step.
					assertEquals(at, items[pos].getId(), bf.getMenu(menu, flag).getItemId(pos));
				}
			}
		Set<String> share = new HashSet<>();
		// Menu 4 with no flag must hold at least these four items, and further items are allowed.
		for (MenuItem item : bf.getMenuItems(4, "")) share.add(item.getName());
		assertTrue(share.toString(), share.containsAll(Set.of("Обратная связь", "О приложении", "Выход", "Настройки")));
	}

	@Test
	public void onlyShownActionsTakeTaps() {
		BaseFuncExtended bf = new BaseFuncExtended(Robolectric.buildActivity(Activity.class).setup().get());
		// The expected pattern shows rows 0 and 3 never take taps, and disableItem(5) leaves row 5
		// enabled while disableItem(9) turns it off, so the argument is not a row position.
		MainMenuAdapter timers = bf.getMenu(5, "offlineRecipe");
		timers.disableItem(5);
		StringBuilder taps = new StringBuilder();
		for (int pos = 0; pos < timers.getCount(); pos++) taps.append(timers.isEnabled(pos) ? '+' : '-');
		assertEquals("-++-++++", taps.toString());
		timers.disableItem(9);
		assertFalse(timers.isEnabled(5));
		timers.enableItem(9);
		assertTrue(timers.isEnabled(5));
	}
}
