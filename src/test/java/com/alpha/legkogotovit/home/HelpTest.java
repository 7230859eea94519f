/*
 * Checks the interactive help popups of the home screen through Robolectric's record of the latest
 * PopupWindow. help reads whatever popup is showing, tapHelp taps it, and walk alternates hints
 * and points until none shows. Progress is kept in preference keys named helpEvent_N, which the
 * tests check with stored after each step. The pref_disable_help_controller setting switches the
 * whole overlay off, either before the start or at a later resume.
 */
package com.alpha.legkogotovit.home;

import static com.alpha.legkogotovit.home.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 20: the help overlay on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/** The text of the popup on screen ("i" for the point), or "" when none shows. */
	private static String help() {
		PopupWindow w = popup();
		return w != null && w.isShowing() ? String.join(" ", Drive.texts(w.getContentView())) : "";
	}

	/** Taps the popup on screen: the hint (which marks it seen) or the "i" point (which opens the hint). */
	private static void tapHelp(GlobalMenuActivity home) {
		// A hint carries a title view whose parent row takes the tap; the point has no title, so
		// its content view is clicked instead.
		View content = popup().getContentView(), item = content.findViewById(R.id.tv_title);
		(item != null ? (View) item.getParent() : content).performClick();
		// Half a second of frames lets the next popup appear before help is read again.
		frames(home, 500);
	}

	/** Walks the hints that show one after another, by the hint and then its point, and lists their starts. */
	private static List<String> walk(GlobalMenuActivity home) {
		List<String> hints = new ArrayList<>();
		while (!help().isEmpty()) {
			// Points showing only "i" are skipped so the list holds hints alone; each hint must be
			// at least twenty characters or substring throws.
			if (!help().equals("i")) hints.add(help().substring(0, 20));
			tapHelp(home);
		}
		return hints;
	}

	@Test
	public void hintOnFirstUseThenThePointAndSeenHintsStored() {
		ActivityController<GlobalMenuActivity> start = start();
		GlobalMenuActivity home = start.get();
		assertTrue(help(), help().startsWith("Вас приветствует интерактивный помощник"));
		tapHelp(home);
		assertTrue(stored("helpEvent_0"));
		assertEquals("i", help());
		assertEquals(List.of("Интерактивный помощн", "Перед вами главный э", "Внизу экрана располо"), walk(home));
		assertTrue(stored("helpEvent_1") && stored("helpEvent_2") && stored("helpEvent_3"));
		click(home.findViewById(R.id.categoryBottomBar), "Онлайн");
		frames(home, 500);
		assertEquals("i", help());
		tapHelp(home);
		assertTrue(help(), help().startsWith("Вы перешли в раздел 'Онлайн рецепты'"));
		setting("pref_disable_help_controller", true);
		// Pausing and resuming makes the screen pick up the setting just switched off, after which
		// no popup shows.
		start.pause().resume();
		frames(home, 500);
		assertEquals("", help());
	}

	@Test
	public void switchedOffInSettingsNoHintShows() {
		setting("pref_disable_help_controller", true);
		GlobalMenuActivity home = home();
		click(home.findViewById(R.id.categoryBottomBar), "Онлайн");
		frames(home, 500);
		assertNull(popup());
		// With help off from the start, not even the first hint is recorded as seen.
		assertFalse(stored("helpEvent_0"));
	}

	@Test
	public void withoutTheGlobalMenuEveryHintOfTheStartStillShows() {
		setting("pref_enable_global_menu", false);
		GlobalMenuActivity home = home();
		// With the global menu off the pager still opens on page 1, and the welcome hint is then
		// collected by walk rather than tapped by hand.
		assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(List.of("Вас приветствует инт", "Интерактивный помощн", "Перед вами главный э", "Внизу экрана располо"), walk(home));
		assertTrue(stored("helpEvent_2") && stored("helpEvent_3"));
	}
}
