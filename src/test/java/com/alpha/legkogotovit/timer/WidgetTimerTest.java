/*
 * Robolectric tests of the timer widget. They reuse TimersTest's static helpers and its service
 * field, so open must run before any tap hands a command to TimersTest.service. Widgets are
 * created on the shadow AppWidgetManager and read back through getViewFor. tap clicks a view,
 * takes the started-service intent that carries an action extra, delivers it to the service by
 * hand and advances one second. Configure screens are launched with the widget id, and their
 * result code is checked the way a launcher would check it.
 */
package com.alpha.legkogotovit.timer;

import static com.alpha.legkogotovit.timer.TimersTest.add;
import static com.alpha.legkogotovit.timer.TimersTest.app;
import static com.alpha.legkogotovit.timer.TimersTest.open;
import static com.alpha.legkogotovit.timer.TimersTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.widget.WidgetTimer;
import com.alpha.legkogotovit.widget.WidgetTimerConfig;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 17: the timer widget, its configure screen and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTimerTest {
	/**
	 * Shadow of the app's widget manager, set again for every test in setUp.
	 */
	ShadowAppWidgetManager widgets;

	/** The host rebuilds each widget from its latest views, as after a launcher restart. */
	@Before
	public void setUp() {
		// Resets the shared sound records and assigns TimersTest.app, which the next line needs.
		TimersTest.listenToThePlayers();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// With recreation on, getViewFor gives views rebuilt from the latest RemoteViews, so views
		// left from an earlier update are never read.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
	}

	int place() {
		return widgets.createWidget(WidgetTimer.class, R.layout.widget_timer_layout);
	}

	List<String> shown(int widget) {
		return Drive.texts(widgets.getViewFor(widget));
	}

	/** Taps a view of the widget and hands the service the command it sends, as the system would. */
	void tap(int widget, int view) {
		widgets.getViewFor(widget).findViewById(view).performClick();
		Intent command;
		// Started-service intents without an action extra are skipped, and the loop stops at null
		// when none are left.
		do command = shadowOf(app).getNextStartedService(); while (command != null && !command.hasExtra("action"));
		assertNotNull("the tap reached no service", command);
		// The command is delivered directly with flags 0 and start id 1, then one second runs so
		// the widget redraws.
		TimersTest.service.onStartCommand(command, 0, 1);
		run(1);
	}

	WidgetTimerConfig configure(int widget) {
		// The configure screen reads the widget id from this extra.
		WidgetTimerConfig config = Drive.launch(WidgetTimerConfig.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		Drive.idle(100);
		return config;
	}

	@Test
	public void theConfigureScreenBindsARunningTimerAndTheWidgetButtonsReachIt() {
		// A two-minute timer still shows 01 minutes after the few seconds the next steps take.
		add(open(), "Каша", 2);
		int widget = place();
		WidgetTimerConfig config = configure(widget);
		assertTrue(Drive.texts(config.getWindow().getDecorView()).contains("Каша"));
		config.findViewById(R.id.saveConf).performClick();  // no timer checked yet: nothing to bind
		assertFalse(config.isFinishing());
		((RadioGroup) config.findViewById(R.id.c_timers_list)).check(0);
		// Once the radio button with id 0 is checked, saving succeeds.
		config.findViewById(R.id.saveConf).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// Two seconds let the service push an update to the newly bound widget.
		run(2);
		assertTrue(shown(widget).toString(), shown(widget).containsAll(List.of("Каша", "01")));
		CustomTimer timer = TimersTest.service.getTimersController().getCountDownTimer(0);
		tap(widget, R.id.button_pause_timer);
		assertTrue(timer.isPaused());
		assertTrue(shown(widget).contains("Приостановлен"));
		tap(widget, R.id.button_pause_timer);
		assertTrue(shown(widget).contains("Каша"));
		// Tapping the name sends a command that makes the service start TimersActivity.
		tap(widget, R.id.timer_name);
		assertEquals(TimersActivity.class.getName(), Drive.nextStarted(100).getComponent().getClassName());
		tap(widget, R.id.button_cancel_timer);
		assertTrue(timer.isCanceled());
		assertTrue(shown(widget).contains("Отменен"));
		assertEquals(0, TimersTest.service.getTimersController().getCountTimers());  // gone with its notice, as the service cancels
		assertNull(TimersTest.notice(0));
		// The state indicator is clicked directly because it sends a broadcast rather than a
		// service command, and the last broadcast must name only this widget.
		widgets.getViewFor(widget).findViewById(R.id.timer_state_indicator).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertArrayEquals(new int[] {widget}, sent.get(sent.size() - 1).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}

	@Test
	public void withNoTimerTheConfigureScreenSendsTheUserToCreateOne() {
		int widget = place();
		TimersTest.open();
		WidgetTimerConfig config = configure(widget);
		// With no timer, the configure screen starts an activity for a result, and that same
		// intent is used to launch the timers screen.
		Intent list = shadowOf(config).getNextStartedActivityForResult().intent;
		TimersActivity timers = Drive.launch(TimersActivity.class, list);
		Drive.idle(200);
		add(timers, "Суп", 1);
		// Adding a timer in this mode finishes the timers screen with a result.
		assertTrue(timers.isFinishing());
		// The result is handed back to the configure screen by hand, which then completes with
		// RESULT_OK.
		shadowOf(config).receiveResult(list, shadowOf(timers).getResultCode(), shadowOf(timers).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		run(2);
		assertTrue(shown(widget).contains("Суп"));
	}

	@Test
	public void aWidgetTappedWithNoTimerShowsTheTimerCreatedNext() {
		int widget = place();
		// The service is started and the screen closed again, so no timer exists when the widget
		// is tapped.
		TimersTest.open().finish();
		tap(widget, R.id.button_pause_timer);
		// A tap with no timer makes the service start TimersActivity, and that start is launched
		// here.
		TimersActivity timers = Drive.launch(TimersActivity.class, Drive.nextStarted(100));
		Drive.idle(200);
		add(timers, "Суп", 1);
		run(2);
		assertTrue(shown(widget).contains("Суп"));
	}
}
