/*
 * Opens a recipe through Screens and shares it, in turn, to three networks from the popup behind
 * the current page's share button. For VK, the sign-in dialog's WebViewClient is told that its
 * last loaded page has started. After that the dialog must close, the post toast must show, and an
 * access token must be stored in the default preferences. Facebook must post without touching that
 * token. Google+ must start an ACTION_SEND intent whose text ends with the recipe's link. share
 * reopens the popup for every network.
 */
package com.alpha.legkogotovit.recipe;

import static com.alpha.legkogotovit.recipe.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: sharing a recipe to VK, Facebook and Google+ from the recipe's share popup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SharingTest {
	/** The toast SharingController shows after a post (written as in its source). */
	private static final String POSTED = "\u0420\u0435\u0446\u0435\u043f\u0442 \u0431\u044b\u043b \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u043e\u0432\u0430\u043d!";

	@Test
	public void eachNetworkPostsTheRecipeAndKeepsItsOwnSignIn() {
		RecipesActivity screen = openRecipe("Выпечка и десерты", "Пироги", "Шарлотка с яблоками");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

		share(screen, "ВКонтакте");
		// The sign-in is the newest dialog; its WebView loads nothing under Robolectric, so the
		// test fires the page-start callback itself.
		Dialog signIn = ShadowDialog.getLatestDialog();
		WebView web = (WebView) signIn.findViewById(R.id.sharingView);
		// The page the sign-in opens starts loading, as a WebView reports it.
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		// Idling lets the posted work run before the dialog and toast are checked.
		Drive.idle(300);
		assertFalse(signIn.isShowing());
		assertEquals(POSTED, ShadowToast.getTextOfLatestToast());
		// The token is kept so the Facebook step can prove that its post leaves the "access_token"
		// value unchanged.
		String vkToken = prefs.getString("access_token", null);
		assertNotNull(vkToken);

		// Clearing the toasts makes sure the next POSTED check comes from the Facebook post, not
		// the VK one.
		ShadowToast.reset();
		share(screen, "Facebook");
		assertEquals(POSTED, ShadowToast.getTextOfLatestToast());
		assertEquals(vkToken, prefs.getString("access_token", null));

		share(screen, "Google+");
		Intent plus = Drive.nextStarted(1000);
		assertEquals(Intent.ACTION_SEND, plus.getAction());
		assertTrue(plus.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.cookbook.example/r1019"));
	}

	private static void share(RecipesActivity screen, String network) {
		// The button is taken from the current page, since the pager also holds its neighbouring
		// pages, which have buttons with the same id.
		page(screen).findViewById(R.id.shareIngradients).performClick();
		// The popup is read as the newest popup window the application's shadow has recorded.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(network, tap(popup.getContentView(), network));
		Drive.idle(300);
	}
}
