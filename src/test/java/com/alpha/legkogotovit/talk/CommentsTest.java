/*
 * Drives the comments block of an online recipe page. page opens RecipesActivity with a recipe id
 * and the online type. It waits until the current page shows a load-more button, a no-comments
 * note or at least one comment row. rows waits for an exact row count and returns each row's
 * texts: name, time and text, in that order. A spam row shows only its notice instead. What a test
 * posts stays on the server for the rest of that test, so reopening a page sees it, newest first.
 */
package com.alpha.legkogotovit.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.recipe.RecipesActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the comments of a recipe page (comment.Comments) on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	/** Opens the online recipe as its row does and returns its page once its comments block is set up. */
	static View page(String recipeId) {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), RecipesActivity.class)
				.putExtra(Recipes.EXTRA_FLAG_RECIPE_ID, recipeId).putExtra(Recipes.EXTRA_FLAG_RECIPE_TYPE, Recipes.ONLINE_TYPE);
		ViewPager pager = (ViewPager) Drive.launch(RecipesActivity.class, open).findViewById(R.id.pager);
		// A one-element array lets the lambda keep the page it found, because a lambda may only
		// capture effectively final locals.
		View[] page = new View[1];
		// The page is null until the pager builds it; any of the three signs means the first load
		// has ended.
		assertTrue(Drive.until(() -> (page[0] = pager.findViewWithTag(pager.getCurrentItem())) != null
				&& (shown(page[0], R.id.loadMoreComments) || shown(page[0], R.id.noComments)
						|| ((ViewGroup) page[0].findViewById(R.id.commentsList)).getChildCount() > 0), Ui.WAIT));
		return page[0];
	}

	static boolean shown(View page, int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Waits for this many comment rows and returns their texts. */
	static List<List<String>> rows(View page, int count) {
		ViewGroup list = (ViewGroup) page.findViewById(R.id.commentsList);
		// The failure message lists the texts that were there, which shows how far the load got.
		assertTrue("rows: " + Drive.texts(list), Drive.until(() -> list.getChildCount() == count, Ui.WAIT));
		List<List<String>> out = new ArrayList<>();
		for (int i = 0; i < count; i++) out.add(Drive.texts(list.getChildAt(i)));
		return out;
	}

	static View row(View page, int i) {
		return ((ViewGroup) page.findViewById(R.id.commentsList)).getChildAt(i);
	}

	/** Picks an item of the comment's menu (its icon in the header). */
	static void menu(View row, String item) {
		// A comment's menu opens from its commentIsSpam view; items such as "Ответить" are then
		// picked by their text.
		row.findViewById(R.id.commentIsSpam).performClick();
		Ui.popup(item);
	}

	static void send(Dialog form, String name, String text) {
		Ui.type(form, R.id.userNameField, name, R.id.commentField, text);
		form.findViewById(R.id.addCommentButton).performClick();
	}

	@Test
	public void aUserReadsAddsAndAnswersComments() {
		View p = page("1013");
		assertEquals(List.of("Олег", "2014-03-01 12:00", "Настоящий борщ, как у бабушки."), rows(p, 1).get(0));
		// Rating 5 must match exactly, since the delta is 0.
		assertEquals(5, ((RatingBar) row(p, 0).findViewById(R.id.commentRatingIndicator)).getRating(), 0);
		assertFalse("all shown", shown(p, R.id.loadMoreComments));

		p.findViewById(R.id.addComment).performClick();
		Dialog form = Ui.dialog();
		assertTrue("a guest is asked for a name", form.findViewById(R.id.userNameField).isEnabled());
		((RatingBar) form.findViewById(R.id.recipeRatingBar)).setRating(4);
		send(form, "Анна", "Сварила по этому рецепту, вкусно");
		// The new comment becomes the second row, below the one that was already there.
		assertEquals("Анна", rows(p, 2).get(1).get(0));
		assertEquals("Ваш комментарий успешно добавлен", ShadowToast.getTextOfLatestToast());
		assertEquals(4, ((RatingBar) row(p, 1).findViewById(R.id.commentRatingIndicator)).getRating(), 0);

		menu(row(p, 1), "Ответить");
		form = Ui.dialog();
		// After the first post the name is saved, so the field is disabled, and a reply starts
		// with the answered author's name, a comma and a space.
		assertFalse("the saved name is used", form.findViewById(R.id.userNameField).isEnabled());
		assertEquals("Анна, ", ((EditText) form.findViewById(R.id.commentField)).getText().toString());
		send(form, "Анна", "Анна, с чесноком ещё вкуснее");
		assertTrue(rows(p, 3).get(2).contains("В ответ Анна (показать)"));

		// A fresh page lists newest first, so the three texts come back in the reverse of their
		// order on the first page.
		View again = page("1013");
		List<List<String>> shown = rows(again, 3);
		assertEquals(List.of("Анна, с чесноком ещё вкуснее", "Сварила по этому рецепту, вкусно", "Настоящий борщ, как у бабушки."),
				List.of(shown.get(0).get(2), shown.get(1).get(2), shown.get(2).get(2)));
		// Showing what the reply answers puts the original above it, making four rows; the reply
		// keeps its own time, which is compared with itself.
		row(again, 0).findViewById(R.id.isAnswers).performClick();
		shown = rows(again, 4);
		assertEquals("the original above the answer", "Сварила по этому рецепту, вкусно", shown.get(0).get(2));
		assertEquals(List.of("Анна", shown.get(1).get(1), "Анна, с чесноком ещё вкуснее"), shown.get(1));
	}

	@Test
	public void commentsComeFiveAtATimeOrNotAtAll() {
		View p = page("1001");
		// Recipe 1001 has more than five comments, so the first load gives five and leaves the
		// load-more button shown.
		assertEquals(List.of("Пётр", "Ирина"), List.of(rows(p, 5).get(0).get(0), rows(p, 5).get(1).get(0)));
		assertTrue(shown(p, R.id.loadMoreComments));
		// The fifth row's original is put in above it at index 4, and the rows become six.
		row(p, 4).findViewById(R.id.isAnswers).performClick();
		assertEquals("Олег", rows(p, 6).get(4).get(0));
		p.findViewById(R.id.loadMoreComments).performClick();
		// Load more adds two, at indexes 6 and 7, and the button hides because none are left.
		assertEquals("more after an original was shown", List.of("Олег", "Марина"), List.of(rows(p, 8).get(6).get(0), rows(p, 8).get(7).get(0)));
		assertFalse(shown(p, R.id.loadMoreComments));

		View none = page("1002");
		assertEquals("Комментариев пока нет", ((TextView) none.findViewById(R.id.noComments)).getText().toString());
		assertFalse(shown(none, R.id.loadMoreComments));

		// commit() writes the flag before the page opens; it stays set for the rest of this test.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_recipe_comments_disable), true).commit();
		View off = page("1001");
		// The idle gives a load time to happen, so the zero row count shows that none was made.
		Drive.idle(1000);
		assertEquals(List.of("Отобразить комментарии"), Drive.texts(off.findViewById(R.id.loadMoreComments)));
		assertEquals(0, ((ViewGroup) off.findViewById(R.id.commentsList)).getChildCount());
		off.findViewById(R.id.loadMoreComments).performClick();
		rows(off, 5);
		assertEquals(List.of("Еще"), Drive.texts(off.findViewById(R.id.loadMoreComments)));
	}

	@Test
	public void spamIsHiddenUntilShownAndIsMarkedBothWays() {
		View p = page("1001");
		// The third row is spam and shows only its notice until showSpam is clicked.
		assertEquals(List.of("Комментарий помечен как спам. Показать"), rows(p, 5).get(2));
		row(p, 2).findViewById(R.id.showSpam).performClick();
		assertEquals("Купите дешёвые кастрюли на нашем сайте!", rows(p, 5).get(2).get(2));
		menu(row(p, 3), "Пометить как спам");
		assertTrue(Drive.until(() -> "Комментарий помечен как спам".equals(ShadowToast.getTextOfLatestToast()), Ui.WAIT));

		// The spam mark is kept on the server, so a fresh page shows the fourth row as spam;
		// unmarking it is checked by opening the page a third time.
		p = page("1001");
		assertEquals(List.of("Комментарий помечен как спам. Показать"), rows(p, 5).get(3));
		row(p, 3).findViewById(R.id.showSpam).performClick();
		menu(row(p, 3), "Пометить как не спам");
		assertTrue(Drive.until(() -> "Отметка «спам» снята".equals(ShadowToast.getTextOfLatestToast()), Ui.WAIT));

		assertEquals("Светлана", rows(page("1001"), 5).get(3).get(0));
	}

	@Test
	public void aNewFormCountsOnlyItsOwnText() {
		View p = page("1014");
		p.findViewById(R.id.addComment).performClick();
		send(Ui.dialog(), "Анна", "Щи получились наваристые");
		rows(p, 1);
		p.findViewById(R.id.addComment).performClick();
		// A second form must start empty; sending it is refused as too short, and the dialog stays
		// open.
		Dialog empty = Ui.dialog();
		empty.findViewById(R.id.addCommentButton).performClick();
		assertEquals("Комментарий слишком короткий", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isShowing());
	}

	@Test
	public void theCommentFormRefusesBadInput() {
		View p = page("1002");
		p.findViewById(R.id.addComment).performClick();
		Dialog form = Ui.dialog();
		// Each case is a name, a text and the expected toast; for example "Ммм!", at four
		// characters, and 2001 characters are both refused before anything is sent.
		String[][] cases = {
				{"", "Хороший рецепт", "Вы не указали ваше имя"},
				{"Анна", "", "Комментарий слишком короткий"},
				{"Анна", "Ммм!", "Комментарий слишком короткий"},
				{"А", "Хороший рецепт", "Указанное имя слишком короткое"},
				{"Анна", "ж".repeat(2001), "Комментарий слишком длинный"}};
		for (String[] c : cases) {
			send(form, c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertTrue(form.isShowing());
		}
		// Six characters with their spaces pass the form, but the server refuses them, naming its
		// 5 to 2000 range, and the page keeps its no-comments note.
		send(form, "Анна", "  ок  ");
		assertTrue("the server's refusal", Drive.until(() -> "Комментарий должен содержать от 5 до 2000 символов".equals(ShadowToast.getTextOfLatestToast()), Ui.WAIT));
		assertTrue(shown(p, R.id.noComments));
	}
}
