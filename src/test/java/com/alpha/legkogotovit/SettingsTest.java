package com.alpha.legkogotovit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.feadback.FeedbackActivity;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.help.HelpController;
import com.alpha.legkogotovit.premium.market.PremiumMarketActivity;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.recipe.RecipesActivity;
import com.alpha.legkogotovit.settings.Preference;
import com.alpha.legkogotovit.timer.CustomTimer;
import com.alpha.legkogotovit.timer.TimersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Job 19: the settings screens, their buttons, the user name and the alarm melody. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Shared by every test for string lookups, system services and intents.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void settingsOpenFromTheMenuAndLeadToTheTimerScreenTheMarketAndTheUpdateCheck() throws Exception {
		// The feedback screen's main-menu button opens the slide-out list used below.
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.findViewById(R.id.buttonMainMenu).performClick();
		Drive.idle(500);
		ListView menu = feedback.findViewById(R.id.slideMenu);
		// Each row view is built from the adapter. The one whose id is 8 is clicked, passing 8 as
		// its item id too.
		for (int i = 0; i < menu.getCount(); i++) {
			View item = menu.getAdapter().getView(i, null, menu);
			if (item.getId() == 8) menu.performItemClick(item, i, 8);  // "Настройки"
		}
		// The click starts Preference, which is launched here from the captured intent.
		Preference main = Drive.launch(Preference.class, Drive.nextStarted(2000));
		assertTrue(titles(main).containsAll(asList("Имя пользователя", "Не выключать экран", "Плитка", "Проверить сейчас")));

		click(main, R.string.button_buy_full_donat);
		// The buy button is checked only by the component of the intent it starts.
		assertEquals(PremiumMarketActivity.class.getName(), Drive.nextStarted(1000).getComponent().getClassName());
		click(main, R.string.button_check_now);
		// With 239 published, the check finds nothing newer. After 240 is published, the same
		// button must show an alert whose message starts with the new-version text.
		assertTrue(Drive.until(() -> "Вы используете последнюю версию приложения".equals(ShadowToast.getTextOfLatestToast()), 10000));
		StartTest.publishVersion(240);
		try {
			click(main, R.string.button_check_now);
			assertTrue(Drive.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Доступна новая версия."), 10000));
		} finally {
			// Restoring in finally means a failed assertion never leaves 240 in place for other
			// tests.
			StartTest.publishVersion(239);
		}

		click(main, R.string.timers_setting);
		Intent second = Drive.nextStarted(1000);
		// The timer entry reopens Preference with its own data string, which selects the second
		// screen.
		assertEquals("preferences://Preference_second", second.getDataString());
		Preference timer = Drive.launch(Preference.class, second);
		assertTrue(titles(timer).containsAll(asList("Мелодия сигнала", "Звук", "Длительность сигнала", "Автопродление")));
	}

	@Test
	public void theUserNameMustHaveAtLeastSixCharacters() {
		Preference main = settings("preferences://activity1");
		click(main, R.string.user_name);
		Dialog form = ShadowDialog.getLatestDialog();
		EditText name = form.findViewById(R.id.usernameField);
		// "Повар" has five letters: it is refused with a toast and the form stays open. "Поваре"
		// has six and closes the form.
		name.setText("Повар");
		form.findViewById(R.id.saveUserNameButton).performClick();
		assertEquals("Указанное имя слишком короткое", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing());
		name.setText("Поваре");
		form.findViewById(R.id.saveUserNameButton).performClick();
		assertFalse(form.isShowing());
		click(main, R.string.user_name);  // the form shows the saved name again
		assertEquals("Поваре", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.usernameField)).getText().toString());
	}

	@Test
	public void aMelodyIsChosenPreviewedSavedAndResetToTheBuiltInOne() {
		// A content URI of the kind a media chooser returns. The shadow player only needs its
		// DataSource.
		Uri song = Uri.parse("content://media/external/audio/media/7");
		DataSource songFile = DataSource.toDataSource(app, song);
		List<DataSource> played = new ArrayList<>();  // the song lasts 95 s, the built-in clips 0.3 s
		// Records every source a player prepares and reports 95000 ms for the song and 300 ms for
		// anything else. add on an ArrayList returns true, so every source gets a MediaInfo.
		ShadowMediaPlayer.setMediaInfoProvider(d -> played.add(d) ? new ShadowMediaPlayer.MediaInfo(d.equals(songFile) ? 95000 : 300, 0) : null);
		Preference timer = settings("preferences://Preference_second");
		ShadowActivity screen = shadowOf(timer);

		click(timer, R.string.alarm_sound);
		Dialog player = pick(screen, song);
		// 95000 ms shown as hours, minutes and seconds: 0, 1 and 35.
		assertEquals("00 : 01 : 35", text(player, R.id.track_time));
		Button stop = player.findViewById(R.id.button_stop_player);
		// Advancing 2.1 s passes two of the per-second updates, so the progress reads 2 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));  // the bar moves each second
		assertEquals("00 : 00 : 02", text(player, R.id.track_progress_time));
		// The stop button switches between pause and resume, and its label follows each press.
		stop.performClick();
		assertEquals("Возобновить", stop.getText().toString());
		stop.performClick();
		assertEquals("Остановить", stop.getText().toString());
		// Cancel closes the player without saving and starts the chooser again, which the next
		// pick reads.
		player.findViewById(R.id.button_cancel_track).performClick();  // another file, please
		assertFalse(player.isShowing());
		player = pick(screen, song);
		player.findViewById(R.id.button_save_track).performClick();
		assertEquals("Мелодия установлена на оповещение", ShadowToast.getTextOfLatestToast());
		// Cleared so that the check below sees only what the finished timer plays.
		played.clear();
		// A 1000 ms timer. When it ends, it must play the song just saved.
		Robolectric.setupService(LegkogotovitService.class).createTimer("Яйца", 1000, timer);
		assertTrue(Drive.until(() -> played.contains(songFile), 5000));  // the finished timer plays it

		click(timer, R.string.alarm_sound);
		pick(screen, song).findViewById(R.id.set_default).performClick();
		assertEquals("Установлена стандартная мелодия уведомления", ShadowToast.getTextOfLatestToast());
		// Resetting stores the string "null" under alarm_sound, not an absent key.
		assertEquals("null", PreferenceManager.getDefaultSharedPreferences(app).getString("alarm_sound", ""));
	}

	@Test
	public void aPreviewLeftWithBackSaveOrTheScreenStopsAndReleasesItsPlayer() {
		Uri song = Uri.parse("content://media/external/audio/media/7");
		// Every player gets 95 s. The create listener collects each player's shadow so their final
		// states can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(95000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<Preference> screen = Robolectric.buildActivity(Preference.class,
				new Intent(app, Preference.class).setData(Uri.parse("preferences://Preference_second"))).setup();
		click(screen.get(), R.string.alarm_sound);
		// Three previews are left in three ways: Back, Save, and destroying the screen while the
		// third one shows.
		pick(shadowOf(screen.get()), song).onBackPressed();
		click(screen.get(), R.string.alarm_sound);
		pick(shadowOf(screen.get()), song).findViewById(R.id.button_save_track).performClick();
		click(screen.get(), R.string.alarm_sound);
		pick(shadowOf(screen.get()), song);
		screen.pause().stop().destroy();
		Drive.idle(100);
		// Exactly one player per preview, and each ends in state END, which MediaPlayer reaches
		// only after release.
		assertEquals(3, players.size());
		for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void screenSettingsTakeEffectOnTheScreensThatReadThem() {
		Preference main = settings("preferences://activity1");
		// Each tap flips a switch. The checks below show keep-screen-on set, vibration and help
		// off, the page indicator shown and no global menu page.
		click(main, R.string.screen_on);
		click(main, R.string.vibro);
		click(main, R.string.help_controller);
		click(main, R.string.page_indicator);
		click(main, R.string.global_menu);
		assertEquals("Настройки вступят в силу после перезапуска приложения", ShadowToast.getTextOfLatestToast());
		// Picks an entry from the font-size list. RecipesActivity.textSize is checked at the end.
		choose(main, R.string.font_size, "Крупный");

		Robolectric.buildActivity(MainActivity.class).setup();
		GlobalMenuActivity home = Drive.launch(GlobalMenuActivity.class, Drive.nextStarted(30000));
		assertTrue(shadowOf(home.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		ViewPager pages = home.findViewById(R.id.pager);
		assertEquals(3, pages.getAdapter().getCount());  // saved, online, history: no global menu page
		pages.setCurrentItem(0);  // swiped from the online page to the saved one
		Drive.idle(300);
		assertEquals(View.VISIBLE, home.findViewById(R.id.PageIndicatorRoot).getVisibility());
		BaseFuncExtended bf = new BaseFuncExtended(home);
		// hapticVibrate runs, but with vibration switched off the vibrator stays idle.
		bf.hapticVibrate();
		assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		assertFalse(new HelpController(bf, home.getWindow().getDecorView()).isEnabled());
		Drive.launch(RecipesActivity.class, new Intent(app, RecipesActivity.class).putExtra(Recipes.EXTRA_FLAG_RECIPE_ID, "1012")
				.putExtra(Recipes.EXTRA_FLAG_RECIPE_TYPE, Recipes.ONLINE_TYPE).putExtra(Recipes.EXTRA_FLAG_RECIPE_CATEGORY_ID, 111));
		assertEquals(3, RecipesActivity.textSize);  // Settings.defaultTextSizes[3], the largest
	}

	@Test
	public void listTrafficCommentsAndUpdateSettingsTakeEffect() throws Exception {
		Preference main = settings("preferences://activity1");
		click(main, R.string.list_type);
		assertEquals("Настройки вступят в силу после перезапуска приложения", ShadowToast.getTextOfLatestToast());
		click(main, R.string.eco_trafic);
		choose(main, R.string.eco_trafic_on, "Всегда");
		choose(main, R.string.eco_trafic_by, "Без изображений");
		click(main, R.string.recipe_comments);
		click(main, R.string.update_);

		BaseFuncExtended bf = new BaseFuncExtended(main);
		// The three values are polled together for up to 2 s, since the changes may land a little
		// after the taps.
		assertTrue(Drive.until(() -> bf.inEcoMode() && bf.getImagesType() == 2 && bf.getListType() == 0, 2000));
		assertTrue(bf.getCommentsState());
		// The last alert before the restart is kept. With update checks off and 240 published, the
		// start must add no alert, so the latest stays the same object.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		StartTest.publishVersion(240);
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			assertEquals(GlobalMenuActivity.class.getName(), Drive.nextStarted(30000).getComponent().getClassName());
			assertSame(last, ShadowAlertDialog.getLatestAlertDialog());  // no update offered on start
		} finally {
			StartTest.publishVersion(239);
		}
	}

	@Test
	public void timerSettingsTakeEffectOnTheNextTimer() {
		Preference timer = settings("preferences://Preference_second");
		click(timer, R.string.timers_alarm_sound);
		click(timer, R.string.timers_alarm_vibro);
		choose(timer, R.string.alarming, "Пока не выключу");
		click(timer, R.string.timers_ap);
		click(timer, R.string.tts_title);

		LegkogotovitService service = Robolectric.setupService(LegkogotovitService.class);
		// Binding is pointed at this service instance, so TimersActivity and the test share one
		// timers controller.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LegkogotovitService.class), service.binder);
		Robolectric.buildActivity(TimersActivity.class).setup();
		// A TextToSpeech instance appearing shows that spoken messages are on.
		assertTrue(Drive.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 2000));  // spoken messages on
		service.createTimer("Яйца", 60000, timer);
		// The first timer made by this service sits at index 0.
		CustomTimer made = service.getTimersController().getCountDownTimer(0);
		// The four settings changed above show on the new timer as mute, no vibration, not short
		// and no auto-continue.
		assertTrue(made.isMute());
		assertFalse(made.isVibrate());
		assertFalse(made.isShort());
		assertFalse(made.isAutoContinue());
	}

	/** Answers the melody chooser that the screen has opened with this file and returns the player shown. */
	Dialog pick(ShadowActivity screen, Uri file) {
		// The chooser's EXTRA_INTENT must be the GET_CONTENT request for audio/mpeg. It is
		// answered with RESULT_OK and the file URI as data, as a picker would answer.
		ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
		Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT + " audio/mpeg", picker.getAction() + " " + picker.getType());
		screen.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
		Dialog player = ShadowDialog.getLatestDialog();
		assertTrue(player.isShowing());
		return player;
	}

	String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Opens the settings screen as bf.preference() or the timer entry does. */
	Preference settings(String data) {
		return Drive.launch(Preference.class, new Intent(app, Preference.class).setData(Uri.parse(data)));
	}

	/** The titles of the settings on the screen, in order. */
	List<String> titles(Preference screen) {
		List<String> out = new ArrayList<>();
		// The list items are framework Preference objects. The app's own Preference class is the
		// activity.
		for (int i = 0; i < screen.getListView().getCount(); i++)
			out.add(String.valueOf(((android.preference.Preference) screen.getListView().getItemAtPosition(i)).getTitle()));
		return out;
	}

	/** Taps the setting with this title. */
	void click(Preference screen, int title) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			android.preference.Preference item = (android.preference.Preference) list.getItemAtPosition(i);
			// Category headers are skipped, so a header that shares a title with a setting is
			// never tapped.
			if (!(item instanceof PreferenceCategory) && app.getString(title).equals(String.valueOf(item.getTitle()))) {
				// A fresh row view from the adapter stands in for the tapped one, with the
				// position and id taken from the list.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				Drive.idle(100);
				return;
			}
		}
		// Reaching here means no row had that title, and the failure names it.
		fail("no setting " + app.getString(title));
	}

	/** Taps a list setting and picks the entry with this text. */
	void choose(Preference screen, int title, String entry) {
		click(screen, title);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// getItems lists the dialog's entries, and the entry with the wanted text is clicked by
		// its index; missing text gives -1.
		shadowOf(list).clickOnItem(asList(shadowOf(list).getItems()).indexOf(entry));
		Drive.idle(100);
	}
}
