/*
 * Robolectric tests of the kitchen timers. Each test starts LegkogotovitService, answers binds
 * with its binder and opens TimersActivity. run then advances the main looper's clock to take
 * timers through pausing, finishing, extension and cancelling. Results are read from the row
 * views, spoken text, posted notifications, the alarm set on AlarmManager and the sounds handed to
 * shadow media players. The static fields and helpers are shared with WidgetTimerTest, so
 * listenToThePlayers must run before a test, and open must run before anything reads service.
 */
package com.alpha.legkogotovit.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.LegkogotovitService;
import com.alpha.legkogotovit.R;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** Job 16: kitchen timers, from the add dialog through the ticks to the alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
	/**
	 * Set by listenToThePlayers, so it is null until that has run.
	 */
	static Application app;
	/** What the media players were given: assets by their start offset, each has its own. */
	static final List<DataSource> played = new ArrayList<>();
	/**
	 * Shadows of every player created since the last reset, in creation order, which ringing
	 * scans.
	 */
	static final List<ShadowMediaPlayer> players = new ArrayList<>();
	/**
	 * Set by open, and also directly by one test; WidgetTimerTest sends commands to it.
	 */
	static LegkogotovitService service;

	@Before
	public void setUp() {
		listenToThePlayers();
	}

	/** Records the sounds the players are given. */
	static void listenToThePlayers() {
		app = RuntimeEnvironment.getApplication();
		// Both lists are static, so clearing them keeps an earlier test's sounds out of this one.
		played.clear();
		players.clear();
		// Each new player's shadow is kept so that ringing can ask later whether any still plays.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Clips last 0.3 s. The melody that the clip's completion listener loops gets an hour:
		// Robolectric's looping player reschedules itself ever faster.
		Set<DataSource> melodies = new HashSet<>();
		// Every asset opened by file descriptor is named by its start offset, so played can match
		// an asset by opening it and reading the same offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// A source opened while onCompletion is on the stack counts as the looped melody and
			// gets a prefix, so the provider below can tell it apart.
			boolean melody = Arrays.stream(new Throwable().getStackTrace()).anyMatch(f -> f.getMethodName().equals("onCompletion"));
			if (melody) melodies.add(DataSource.toDataSource("melody " + offset));
			return (melody ? "melody " : "") + offset;
		});
		// The provider records every source and always returns info, since add on a list returns
		// true. Melodies last 3600000 ms and everything else 300 ms, so a clip started at some
		// moment has ended 0.3 s later while the melody plays on.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> played.add(ds) ? new ShadowMediaPlayer.MediaInfo(melodies.contains(ds) ? 3600000 : 300, 0) : null);
	}

	/**
	 * True if some player was given the asset since the last clear. The lookup uses the asset's
	 * start offset in the form the transform produced, so a melody-prefixed entry never matches
	 * here.
	 */
	static boolean played(String asset) throws Exception {
		try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
			return played.contains(DataSource.toDataSource("" + fd.getStartOffset()));
		}
	}

	/** Starts the service and answers binds with it, as the system would, then opens the screen. */
	static TimersActivity open() {
		// setupService runs onCreate, and the next line hands this service's binder to every
		// bindService for the component, so the activity talks to this very instance.
		service = Robolectric.setupService(LegkogotovitService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LegkogotovitService.class), service.binder);
		// The bind answer is set before the launch, so the activity finds it.
		TimersActivity a = Drive.launch(TimersActivity.class, new Intent());
		Drive.idle(200);
		return a;
	}

	/** Fills the add dialog (name, minutes) and presses "start". */
	static void add(TimersActivity a, String name, int minutes) {
		a.findViewById(R.id.button_add_timer).performClick();
		// The add button is expected to open a dialog, and the latest dialog is taken to be that
		// one.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.InputTimerName)).setText(name);
		((TimePicker) d.findViewById(R.id.timerTime)).setCurrentMinute(minutes);
		// Only the minutes are set, so the hours keep whatever the picker started with.
		d.findViewById(R.id.start).performClick();
		Drive.idle(200);
	}

	static View row(TimersActivity a, String name) {
		// Only rows that are laid out now are scanned, and null means no name matched, which tests
		// use to check that a row was removed.
		ViewGroup list = a.findViewById(R.id.timers_list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.timer_name)).getText().toString().equals(name)) return list.getChildAt(i);
		return null;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void yes() {
		// Confirms through the positive button of the latest alert dialog, which is how the cancel
		// and close confirmations are answered.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Drive.idle(100);
	}

	static void run(long seconds) {
		// Runs every task and delayed message that falls due within these seconds; the timers move
		// only through this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Title and text of notification id, or null. */
	static String notice(int id) {
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
		// Title and text are joined with no separator, so expected strings are the two run
		// together, and a missing extra shows up as the word null.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	static String spoken() {
		// Only the last text of the latest engine is returned, so each check must directly follow
		// the action it expects.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	/** Opens the alarm screen that the service set on the AlarmManager, as the alarm would. */
	static TimerAlarmer alarmScreen() {
		// getNextScheduledAlarm takes the alarm out of the shadow's list, so a later call returns
		// the next one; the saved intent of its PendingIntent starts the screen.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		TimerAlarmer screen = Drive.launch(TimerAlarmer.class, shadowOf(alarm.operation).getSavedIntent());
		Drive.idle(100);
		return screen;
	}

	/** True while some player plays on: the looped melody, as the clips end at once. */
	static boolean ringing() {
		// A 300 ms clip stops counting once run passes its end, while the hour-long melody keeps
		// this true.
		return players.stream().anyMatch(ShadowMediaPlayer::isReallyPlaying);
	}

	/** Length of the last vibration: the keys' haptic tap is 30 ms, the alarm's 101 to 1100. */
	static long vibrated() {
		// Only the most recent vibration is kept.
		return shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds();
	}

	@Test
	public void twoTimersRunPauseAreRemovedAndTheLastOneRingsUntilFinished() throws Exception {
		// Spoken messages need this setting on, so it is stored before the screen opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.tts), true).commit();
		TimersActivity a = open();
		assertTrue(Drive.texts(a.getWindow().getDecorView()).contains("У вас еще нет запущенных таймеров"));
		// Каша becomes timer 0 and Суп timer 1.
		add(a, "Каша", 1);
		add(a, "Суп", 1);
		assertEquals("Запущен таймер для Суп", spoken());
		// Starting a timer plays sound_000; the check goes by start offset, so any player counts.
		assertTrue(played("sounds/sound_000.mp3"));
		View soup = row(a, "Суп");
		soup.findViewById(R.id.button_pause_timer).performClick();
		assertEquals("Приостановлен", text(soup, R.id.timer_state_indicator));
		assertEquals("Таймер Суп был приостановлен", spoken());
		// Twenty paused seconds pass, so Суп still has almost its whole minute when it resumes.
		run(20);
		soup.findViewById(R.id.button_pause_timer).performClick();
		assertEquals("Запущен", text(soup, R.id.timer_state_indicator));
		row(a, "Каша").findViewById(R.id.button_close_timer).performClick();
		yes();
		assertNull(row(a, "Каша"));
		soup = row(a, "Суп");
		run(2);
		// The soup is timer 0 now: its notification moves there and none is left under 1.
		assertTrue(notice(0), notice(0).matches("Суп - 00 : 00 : 5\\d"));
		assertNull(notice(1));
		// Sixty seconds cover the time left, so the timer finishes within this run.
		run(60);
		assertEquals("Завершился", text(soup, R.id.timer_state_indicator));
		assertEquals("Приготовлено Суп", spoken());
		assertEquals("Приготовлено Суп", notice(0));
		assertTrue(played("sounds/alarm_001.mp3"));
		run(2);
		assertTrue(vibrated() > 100);
		// The alarm screen is started from the alarm that the service scheduled when the timer
		// finished.
		TimerAlarmer alarm = alarmScreen();
		assertEquals("Суп", text(alarm.getWindow().getDecorView(), R.id.al_timer_name));
		// Continue extends the timer by five minutes, shown as +05, and finishes the screen.
		alarm.findViewById(R.id.button_al_continue).performClick();
		assertTrue(alarm.isFinishing());
		assertEquals("Продлен", text(soup, R.id.timer_state_indicator));
		assertEquals("+05", text(soup, R.id.indicator_timer_aditional_t));
		// One second past the five minutes, so the extension runs out and a new alarm is
		// scheduled.
		run(5 * 60 + 1);
		alarm = alarmScreen();
		// Close ends the timer for good: it stays finished, notice 0 is removed and sound_001
		// plays.
		alarm.findViewById(R.id.button_al_close).performClick();
		assertTrue(alarm.isFinishing());
		assertEquals("Завершился", text(soup, R.id.timer_state_indicator));
		assertNull(notice(0));
		assertTrue(played("sounds/sound_001.mp3"));
	}
	@Test
	public void editRenamesAddsTimeAndTheAlarmKeepsToItsSwitches() {
		TimersActivity a = open();
		add(a, "Каша", 1);
		run(5);
		// The add-time button of a running row opens the edit dialog, which is read as the latest
		// dialog.
		row(a, "Каша").findViewById(R.id.button_add_time_to_timer).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.InputTimerName)).setText("Чай");
		((CheckBox) d.findViewById(R.id.checkBox_enable_vibro)).setChecked(false);
		((CheckBox) d.findViewById(R.id.checkBox_enable_alarm)).setChecked(false);
		((CheckBox) d.findViewById(R.id.timer_param_auto_prolangation)).setChecked(false);
		((Spinner) d.findViewById(R.id.timer_param_alarm_limit)).setSelection(0);
		((TimePicker) d.findViewById(R.id.timerTime)).setCurrentMinute(2);
		// The idle lets the dialog react to the changed fields before save is pressed.
		Drive.idle(100);
		d.findViewById(R.id.save_timer).performClick();
		View tea = row(a, "Чай");
		assertEquals("Чай", text(tea, R.id.timer_name));
		assertEquals("02", text(tea, R.id.digit_min));
		assertEquals("10c", text(tea, R.id.indicator_timer_is_short));
		// Three minutes cover the two that were set, so the timer finishes with alarm and
		// vibration off: nothing rings, and only a short haptic tap can have been recorded.
		run(3 * 60);
		assertEquals("Завершился", text(tea, R.id.timer_state_indicator));
		assertFalse(ringing());
		assertTrue(vibrated() < 101);
		// With auto-extension off, fifteen more seconds leave the timer finished.
		run(15);
		assertEquals("Завершился", text(tea, R.id.timer_state_indicator));
	}

	@Test
	public void theAlarmRingsAndAutoExtendsNineTimesAtMost() {
		// The extension time is stored as a string of milliseconds, here one minute, so each
		// auto-extension adds 60 s.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_timer_ap_time), "60000").commit();
		TimersActivity a = open();
		add(a, "Каша", 1);
		View row = row(a, "Каша");
		// Each round the timer ends (the first round needs 61 s from the start), rings, then
		// extends itself, so the counter shows +01 up to +09.
		for (int i = 1; i <= 9; i++) {
			run(i == 1 ? 61 : 60);
			assertEquals("Завершился", text(row, R.id.timer_state_indicator));
			run(2);
			assertTrue(ringing());
			assertTrue(vibrated() > 100);
			// Thirty seconds after the finish, the ringing has stopped and the timer has extended
			// itself.
			run(28);
			assertEquals("Продлен", text(row, R.id.timer_state_indicator));
			assertEquals("+0" + i, text(row, R.id.indicator_timer_aditional_t));
			assertFalse(ringing());
		}
		// After the ninth extension, the next finish plus its 30 s leaves the timer finished and
		// silent, because no tenth extension follows.
		run(60 + 30);
		assertEquals("Завершился", text(row, R.id.timer_state_indicator));
		assertFalse(ringing());
	}

	@Test
	public void twoTimersEndingTogetherEachGetTheirAlarmScreen() {
		TimersActivity a = open();
		add(a, "Каша", 1);
		add(a, "Суп", 1);
		// Both one-minute timers end within this run, and each alarm's intent carries its own
		// timer_id.
		run(61);
		List<String> ids = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
			ids.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("timer_id"));
		assertEquals(2, ids.size());
		assertTrue(ids.containsAll(java.util.Arrays.asList("0", "1")));
	}

	@Test
	public void anAlarmScreenRecreatedOnRotationStillShowsItsTimer() {
		TimersActivity a = open();
		add(a, "Каша", 1);
		run(61);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// Built through a controller rather than Drive.launch, so the screen can be recreated the
		// way a rotation recreates it.
		ActivityController<TimerAlarmer> screen = Robolectric.buildActivity(TimerAlarmer.class, shadowOf(alarm.operation).getSavedIntent()).setup();
		Drive.idle(100);
		screen.recreate();
		Drive.idle(100);
		assertEquals("Каша", text(screen.get().getWindow().getDecorView(), R.id.al_timer_name));
		screen.get().findViewById(R.id.button_al_close).performClick();
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void withoutVibrationAMelodyThatFailsToLoadGivesWayToTheBuiltInAlarm() throws Exception {
		Uri gone = Uri.parse("content://media/external/audio/media/9");
		// The shadow player throws on this content URI, so making it alarm_sound makes the melody
		// fail to load.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("no such file"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_sound", gone.toString())
				.putBoolean(app.getString(R.string.pref_timer_is_vibro), false).commit();
		TimersActivity a = open();
		add(a, "Каша", 1);
		run(61);
		// Cleared after the finish, so only sounds played from now on count.
		played.clear();
		// Three seconds are enough for the built-in alarm_001 to be handed to a player.
		run(3);
		assertTrue(played("sounds/alarm_001.mp3"));
	}

	@Test
	public void closingTheScreenEndsItsListRefresh() throws Exception {
		// Threads that exist before the test are noted, so that only threads the screen starts are
		// counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		service = Robolectric.setupService(LegkogotovitService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LegkogotovitService.class), service.binder);
		// A controller lets the test take the screen through pause, stop and destroy.
		ActivityController<TimersActivity> screen = Robolectric.buildActivity(TimersActivity.class).setup();
		Drive.idle(200);
		add(screen.get(), "Каша", 1);
		List<Thread> refresh = new ArrayList<>(Thread.getAllStackTraces().keySet());
		// java.util.Timer names its threads Timer-N, and one add should start exactly one new one.
		refresh.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
		assertEquals(1, refresh.size());
		screen.pause().stop().destroy();
		// Waits up to 2 s for the thread to end after the destroy.
		refresh.get(0).join(2000);
		assertFalse(refresh.get(0).isAlive());
	}

	@Test
	public void cancelStopsOneTimerAndTheMenuCancelsAll() {
		TimersActivity a = open();
		add(a, "Каша", 1);
		add(a, "Суп", 2);
		View porridge = row(a, "Каша");
		// Cancel asks for confirmation, which yes answers.
		porridge.findViewById(R.id.button_cancel_timer).performClick();
		yes();
		assertEquals("Отменен", text(porridge, R.id.timer_state_indicator));
		// Pause, then continue: a cancelled timer has no time left, so it is cancelled again.
		porridge.findViewById(R.id.button_pause_timer).performClick();
		porridge.findViewById(R.id.button_pause_timer).performClick();
		// Sixty-one seconds would finish a running one-minute timer, yet this one still reads
		// cancelled.
		run(61);
		assertEquals("Отменен", text(porridge, R.id.timer_state_indicator));
		// Taken before cancelling all, because the controller is empty afterwards; Суп is index 1.
		CustomTimer soup = service.getTimersController().getCountDownTimer(1);
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Drive.idle(500);
		ListView menu = a.findViewById(R.id.slideMenu);
		// Only laid-out menu children are scanned, and getFirstVisiblePosition turns the child
		// index into the adapter position the click needs.
		for (int i = 0; i < menu.getChildCount(); i++)
			if (menu.getChildAt(i).getId() == 22) menu.performItemClick(menu.getChildAt(i), menu.getFirstVisiblePosition() + i, 22);
		Drive.idle(300);
		// Cancelling all also asks for confirmation.
		yes();
		assertTrue(soup.isCanceled());
		assertEquals(0, service.getTimersController().getCountTimers());
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.timers_list)).getChildCount());
		assertTrue(Drive.texts(a.getWindow().getDecorView()).contains("У вас еще нет запущенных таймеров"));
		// No notification is left posted.
		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
		// Spoken messages are off unless the setting is on.
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}
}
