/*
 * Drives the app's start in three cases. With no active network, the splash shows its loading text
 * and hands off to GlobalMenuActivity on page 0 with the offline toast. With a network, the
 * version check stores today's date and the home screen opens on page 1 with the main categories
 * listed. With a higher release code published, an update dialog appears, and declining it still
 * leads to the home screen. That last case publishes the lower code again in finally, so the other
 * cases still get the latest-version toast.
 */
package com.alpha.legkogotovit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the splash, the daily version check and the start online or offline. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void offlineStartOpensTheSavedPage() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main looper is advanced 450 ms so that the splash has set its loading text before it
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(450));
		String shown = ((TextView) splash.findViewById(R.id.loadTextView)).getText().toString();
		assertTrue(shown, shown.startsWith("Загрузка.."));
		Intent next = Drive.nextStarted(5000);
		assertEquals(GlobalMenuActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Сеть недоступна! Приложение работает в оффлайн режиме", ShadowToast.getTextOfLatestToast());
		GlobalMenuActivity home = Drive.launch(GlobalMenuActivity.class, next);
		assertEquals(0, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		View bar = home.findViewById(R.id.categoryBottomBar);
		// The offline page's bottom bar fills after the screen is launched, so it is polled until
		// it holds exactly the one button.
		assertTrue("the saved page's buttons", Drive.until(() -> Drive.texts(bar).equals(List.of("Главная")), 2000));
	}

	@Test
	public void onlineStartChecksTheVersionAndListsTheMainCategories() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = Drive.nextStarted(30000);
		assertEquals(GlobalMenuActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Вы используете последнюю версию приложения", ShadowToast.getTextOfLatestToast());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The stored "date" must equal today in yyyy-MM-dd form, which shows that the daily check
		// ran and recorded itself on this start.
		assertEquals(today, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("date", ""));
		GlobalMenuActivity home = Drive.launch(GlobalMenuActivity.class, next);
		// An online start opens the pager on item 1, while the offline start above stays on item
		// 0.
		assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		Drive.idle(1000);
		assertTrue(Drive.texts(home.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Первые блюда", "Салаты")));
	}

	@Test
	public void aNewerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
		// The higher code must appear in the dialog message as "Версия 2.4.0", which the assertion
		// below checks.
		publishVersion(240);
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue(Drive.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			String message = shadowOf(dialog).getMessage().toString();
			assertTrue(message, message.startsWith("Доступна новая версия.") && message.contains("Версия 2.4.0"));
			// Declining the update with the negative button must not stop the start: the splash
			// still goes on to GlobalMenuActivity.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Intent next = Drive.nextStarted(30000);
			assertNotNull(next);
			assertEquals(GlobalMenuActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			// Runs even when an assertion fails, so the server is back at 239 for every later
			// test.
			publishVersion(239);
		}
	}

	/** Puts a release with this code on the server stand-in. */
	static void publishVersion(int code) throws Exception {
		// The release code goes in the query of a PUT request. Any status other than 200 fails the
		// caller at once, before the app is started.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.cookbook-app.example/downloads/app/app_version.txt?version=" + code).openConnection();
		c.setRequestMethod("PUT");
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
