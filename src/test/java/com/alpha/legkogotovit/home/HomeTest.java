/*
 * Drives the home screen of GlobalMenuActivity through Screen's helpers, mostly with the help
 * overlay switched off first. Checks read the pager page, the title and the bottom bar together as
 * one string. They move by swipes, bottom-bar buttons, grid items and hardware keys, and draw
 * frames so slides and fades complete. Other tests cover a screen-light choice surviving a pause
 * and the page indicator, which appears on a page change and hides itself again after a few
 * seconds.
 */
package com.alpha.legkogotovit.home;

import static com.alpha.legkogotovit.home.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the home screen's pages, its global-menu grid, bottom buttons, keys and page indicator. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Packs the page number, the title and the bottom bar's texts into one string, for example "2
	 * Рецепты [Главная, История]", so one comparison covers the whole visible state.
	 */
	private static String shown(GlobalMenuActivity home) {
		return ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem() + " " + ((TextView) home.findViewById(R.id.title_text)).getText()
				+ " " + Drive.texts(home.findViewById(R.id.categoryBottomBar));
	}

	/**
	 * Sends a full press, down then up, then draws 300 ms of frames so a dialog or menu it opens
	 * has time to show.
	 */
	private static void key(GlobalMenuActivity home, int code) {
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(home, 300);
	}

	@Test
	public void pagesGridButtonsAndKeys() {
		setting("pref_disable_help_controller", true);
		GlobalMenuActivity home = home();
		View pager = home.findViewById(R.id.pager), grid = home.findViewById(R.id.globalMenuTable), bar = home.findViewById(R.id.categoryBottomBar);
		// A leftward swipe turns from the home page 1 to page 2.
		swipe(pager, true);
		frames(home, 400);
		assertEquals("2 Рецепты [Главная, История]", shown(home));
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_sort_list).getVisibility());
		swipe(pager, false);
		frames(home, 400);
		assertEquals("1 Легко готовить [Сохранённые, Онлайн]", shown(home));
		// Each step is the bottom-bar button to click and the state expected after it; the bar
		// shows only the current page's neighbours, so the available buttons change between steps.
		String[][] steps = { { "Сохранённые", "0 Сохраненные рецепты [Главная]" }, { "Главная", "1 Легко готовить [Сохранённые, Онлайн]" },
				{ "Онлайн", "2 Рецепты [Главная, История]" }, { "История", "3 История просмотров [Онлайн]" }, { "Онлайн", "2 Рецепты [Главная, История]" } };
		for (String[] step : steps) {
			click(bar, step[0]);
			frames(home, 300);
			assertEquals(step[0], step[1], shown(home));
		}
		// Back from page 2 returns to the home page 1 instead of leaving.
		key(home, KeyEvent.KEYCODE_BACK);
		assertEquals("1 Легко готовить [Сохранённые, Онлайн]", shown(home));
		String[][] items = { { "Онлайн рецепты", "2" }, { "Сохраненные рецепты", "0" }, { "История просмотров", "3" },
				{ "Поиск рецептов", "[Поиск, Онлайн, В сохранённых, Найти]" }, { "Загрузка рецептов", ".recipe.cache.CacheActivity" },
				{ "Подсветка экрана", "Сохранить]" }, { "Кухонный таймер", ".timer.TimersActivity" }, { "Настройки", ".settings.Preference" },
				{ "Обратная связь", ".feadback.FeedbackActivity" }, { "О приложении", "[О приложении, Легко готовить" }, { "Выход", "[Выйти из приложения?" } };
		// Each grid item is clicked from page 1, reset on every pass, and its expected fragment
		// may match the page number, the started activity's short class or the dialog's texts.
		for (String[] item : items) {
			((ViewPager) pager).setCurrentItem(1);
			frames(home, 300);
			click(grid, item[0]);
			frames(home, 300);
			// started and dialog both consume what they read, so one item's activity or dialog
			// cannot show up in the next item's check.
			String opened = ((ViewPager) pager).getCurrentItem() + "|" + started() + "|" + dialog();
			assertTrue(item[0] + " opened " + opened, opened.contains(item[1]));
		}
		((ViewPager) pager).setCurrentItem(1);
		key(home, KeyEvent.KEYCODE_SEARCH);
		assertTrue(dialog().contains("Найти"));
		key(home, KeyEvent.KEYCODE_BACK);
		// On the home page Back asks whether to leave the app rather than closing at once.
		assertTrue(dialog().startsWith("[Выйти из приложения?"));
		key(home, KeyEvent.KEYCODE_MENU);
		assertTrue(menuSettles(home, true));
	}

	@Test
	public void screenLightForThisSessionStaysOnAfterAPause() {
		setting("pref_disable_help_controller", true);
		ActivityController<GlobalMenuActivity> screen = start();
		GlobalMenuActivity home = screen.get();
		click(home.findViewById(R.id.globalMenuTable), "Подсветка экрана");
		frames(home, 300);
		Dialog light = ShadowDialog.getLatestDialog();
		light.findViewById(R.id.radio0).performClick();
		light.findViewById(R.id.save_pref).performClick();
		screen.pause().resume();
		assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void pageIndicatorShowsThePageWhenSwitchedOn() {
		setting("pref_page_indicator", true);
		GlobalMenuActivity home = home();
		View indicator = home.findViewById(R.id.PageIndicatorRoot);
		// The indicator is hidden until the page changes, even with the setting on.
		assertEquals(View.GONE, indicator.getVisibility());
		click(home.findViewById(R.id.categoryBottomBar), "Онлайн");
		frames(home, 300);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		assertEquals(Arrays.asList("Онлайн рецепты", "Сохраненные рецепты", "Глобальное меню", "Онлайн рецепты", "История"), Drive.texts(indicator));
		click(indicator, "История");
		frames(home, 300);
		assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("История", ((TextView) home.findViewById(R.id.page_indicator_title_main)).getText().toString());
		// Four seconds of frames without input let the indicator hide itself again.
		frames(home, 4000);
		assertEquals(View.GONE, indicator.getVisibility());
	}
}
