/*
 * Tests the two-page shopping list screen, IngredientsShare. On its first page (iList) rows start
 * ticked, a tap unticks one, and a dialog adds more. The editor page (iScroll) is reached by
 * nextStep; there each kept ingredient gets a quantity field. The send dialog then starts an
 * intent carrying "name: quantity" entries joined by "; ", by mail or otherwise, optionally
 * transliterated. Most tests build the launch intent from a server-style JSON list run through
 * ParsedRecipe; the first reaches the screen from a live recipe. quantity() can only reach rows
 * the editor has drawn, so nextStep and an idle must come first.
 */
package com.alpha.legkogotovit.recipe;

import static com.alpha.legkogotovit.recipe.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.ingredient.IngredientsShare;
import com.alpha.legkogotovit.items.ParsedRecipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the shopping list, from the recipe's share popup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ShoppingListTest {

	@Test
	public void theListSentHoldsTheTickedIngredientsWithTheirQuantities() {
		RecipesActivity screen = openRecipe("Выпечка и десерты", "Пироги", "Шарлотка с яблоками");
		page(screen).findViewById(R.id.shareIngradients).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(tap(popup.getContentView(), "Переслать ингредиенты"));
		IngredientsShare list = Drive.launch(IngredientsShare.class, Drive.nextStarted(3000));
		View root = list.getWindow().getDecorView();
		Drive.idle(300);
		// The expected mail text below has no sugar entry, so this tap takes Сахар off the list.
		assertTrue(tap(root, "Сахар"));
		list.findViewById(R.id.button_addIngredient).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.addIngredienInput)).setText("Корица");
		// An added ingredient goes to the end of the sent text, after the recipe's own entries.
		add.findViewById(R.id.addIgredientButton).performClick();
		Drive.idle(300);
		list.findViewById(R.id.button_nextStep).performClick();
		Drive.idle(300);
		ListView editor = (ListView) list.findViewById(R.id.iScroll);
		// Мука's recipe quantity is replaced by the typed 300 г.
		quantity(editor, "Мука", "300 г");
		quantity(editor, "Корица", "1 ч.л.");
		list.findViewById(R.id.button_sendlist).performClick();
		Dialog send = ShadowDialog.getLatestDialog();
		send.findViewById(R.id.via_mail).performClick();
		send.findViewById(R.id.send_list).performClick();
		Intent mail = Drive.nextStarted(1000);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Entries keep list order and end without a trailing separator.
		assertEquals("Яйца: 4 шт.; Мука: 300 г; Яблоки: 4 шт.; Корица: 1 ч.л.", mail.getStringExtra(Intent.EXTRA_TEXT));
		list.findViewById(R.id.button_sendlist).performClick();
		send = ShadowDialog.getLatestDialog();
		// This is a new dialog, so the mail choice is not kept; without via_mail the text comes
		// back in the sms_body extra, with for example Яйца as Yaytsa and шт. as sht.
		send.findViewById(R.id.transliterate).performClick();
		send.findViewById(R.id.send_list).performClick();
		assertEquals("Yaytsa: 4 sht.; Muka: 300 g; Yabloki: 4 sht.; Koritsa: 1 ch.l.", Drive.nextStarted(1000).getStringExtra("sms_body"));
	}

	@Test
	public void aSingleIngredientIsListedAndSentWhole() {
		IngredientsShare list = open("[{\"ingr_title\":\"Яблоки\",\"quantity\":\"6\",\"ingr_dim\":\"шт.\"}]");
		View root = list.getWindow().getDecorView();
		assertTrue(Drive.texts(root).contains("Яблоки"));
		list.findViewById(R.id.button_nextStep).performClick();
		Drive.idle(300);
		ListView editor = (ListView) list.findViewById(R.id.iScroll);
		// Exactly one editor row, and the sent text below has no "; ", so the only item is neither
		// lost nor doubled.
		assertEquals(1, editor.getChildCount());
		assertEquals("Яблоки", text(editor.getChildAt(0), R.id.eName));
		assertEquals("Яблоки: 6 шт.", sentByMail(list));
	}

	@Test
	public void backOnTheListPageTheMenuOffersTheListActionsAgain() {
		IngredientsShare list = open("[{\"ingr_title\":\"Мука\",\"quantity\":\"200\",\"ingr_dim\":\"г\"},"
				+ "{\"ingr_title\":\"Сахар\",\"quantity\":\"1\",\"ingr_dim\":\"стакан\"}]");
		list.findViewById(R.id.button_nextStep).performClick();
		Drive.idle(300);
		list.findViewById(R.id.button_toPrevstep).performClick();
		Drive.idle(300);
		// After coming back from the editor, the menu key must offer the first page's add action
		// and not the editor's send action.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		View root = list.getWindow().getDecorView();
		assertTrue(Drive.until(() -> Drive.texts(root).contains("Добавить ингредиент"), 3000));
		assertFalse(Drive.texts(root).contains("Отправить список"));
	}

	@Test
	public void anIngredientWithoutQuantityIsListedAndSent() {
		IngredientsShare list = open("[{\"ingr_title\":\"Мука\",\"quantity\":\"200\",\"ingr_dim\":\"г\"},"
				+ "{\"ingr_title\":\"Соль\",\"quantity\":\"\",\"ingr_dim\":\"\"}]");
		assertTrue(Drive.texts(list.getWindow().getDecorView()).contains("Соль"));
		list.findViewById(R.id.button_nextStep).performClick();
		Drive.idle(300);
		quantity((ListView) list.findViewById(R.id.iScroll), "Соль", "по вкусу");
		assertEquals("Мука: 200 г; Соль: по вкусу", sentByMail(list));
	}

	@Test
	public void aLongListKeepsItsTicksAndIsSentWhole() {
		// Builds 30 entries, entry i being "Продукт i" with quantity i and unit г, so entry 2
		// becomes "Продукт 2: 2 г"; with h800dp many of the rows are never drawn.
		StringBuilder json = new StringBuilder("[");
		for (int i = 1; i <= 30; i++)
			json.append(i > 1 ? "," : "").append("{\"ingr_title\":\"Продукт ").append(i).append("\",\"quantity\":\"").append(i).append("\",\"ingr_dim\":\"г\"}");
		IngredientsShare list = open(json.append("]").toString());
		View root = list.getWindow().getDecorView();
		ListView rows = (ListView) list.findViewById(R.id.iList);
		ListView editor = (ListView) list.findViewById(R.id.iScroll);
		assertTrue(tap(root, "Продукт 1"));
		list.findViewById(R.id.button_nextStep).performClick();
		Drive.idle(300);
		// 30 entries minus the unticked Продукт 1 leaves 29, counted from the adapter, not from
		// drawn children.
		assertEquals("rows never drawn are sent too", 29, editor.getAdapter().getCount());
		list.findViewById(R.id.button_toPrevstep).performClick();
		Drive.idle(300);
		// Scrolling to the end and back makes the list rebind the first row's view, so an untick
		// that lived only in a row view would be lost.
		rows.setSelection(29);
		Drive.idle(300);
		rows.setSelection(0);
		Drive.idle(300);
		list.findViewById(R.id.button_nextStep).performClick();
		Drive.idle(300);
		assertEquals("an unticked row drawn again stays out", 29, editor.getAdapter().getCount());
		list.findViewById(R.id.button_toPrevstep).performClick();
		Drive.idle(300);
		list.findViewById(R.id.button_addIngredient).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.addIngredienInput)).setText("Корица");
		add.findViewById(R.id.addIgredientButton).performClick();
		list.findViewById(R.id.button_nextStep).performClick();
		Drive.idle(300);
		String sent = sentByMail(list);
		// Продукт 1 is gone, so the text starts with Продукт 2, and Корица follows Продукт 30; its
		// quantity is never set, so only its name and colon are checked.
		assertTrue(sent, sent.startsWith("Продукт 2: 2 г; ") && sent.contains("; Продукт 30: 30 г; Корица:"));
	}

	@Test
	public void aRecipeWithoutIngredientsTakesAnAddedOne() {
		IngredientsShare list = open("[]");
		ListView rows = (ListView) list.findViewById(R.id.iList);
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		list.findViewById(R.id.button_addIngredient).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.addIngredienInput)).setText("Соль");
		add.findViewById(R.id.addIgredientButton).performClick();
		Drive.idle(300);
		assertTrue(Drive.texts(rows).contains("Соль"));
	}

	@Test
	public void openedOnTheEditorPageItShowsTheEditorButtons() {
		IngredientsShare list = Drive.launch(IngredientsShare.class,
				intent("[{\"ingr_title\":\"Мука\",\"quantity\":\"200\",\"ingr_dim\":\"г\"}]").putExtra("CurrentItem", 1));
		Drive.idle(300);
		assertEquals(View.VISIBLE, list.findViewById(R.id.button_sendlist).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.button_nextStep).getVisibility());
	}

	/** The shopping list as the recipe screen opens it, with the ingredients text the app makes of the server's list. */
	private static IngredientsShare open(String serverIngredients) {
		// The idle lets the rows be laid out before tests look them up or tap them.
		IngredientsShare list = Drive.launch(IngredientsShare.class, intent(serverIngredients));
		Drive.idle(300);
		return list;
	}

	/** Sends the list by mail from the editor page; the text that goes out. */
	private static String sentByMail(IngredientsShare list) {
		list.findViewById(R.id.button_sendlist).performClick();
		Dialog send = ShadowDialog.getLatestDialog();
		send.findViewById(R.id.via_mail).performClick();
		send.findViewById(R.id.send_list).performClick();
		// The text of the intent that the send starts is what the assertions compare.
		return Drive.nextStarted(1000).getStringExtra(Intent.EXTRA_TEXT);
	}

	private static Intent intent(String serverIngredients) {
		ParsedRecipe recipe = new ParsedRecipe();
		recipe.setIngredients(serverIngredients);
		// The JSON goes through ParsedRecipe's setter and getter, so the extra has the form that
		// the recipe screen passes.
		return new Intent(RuntimeEnvironment.getApplication(), IngredientsShare.class).putExtra("ingredients", recipe.getIngredients());
	}

	/** The row's quantity field (the adapter gives it the row position as its id). */
	private static EditText field(View row) {
		ViewGroup g = (ViewGroup) row;
		// Only direct children are searched; a row without an EditText gives null, and quantity()
		// would then throw.
		for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof EditText) return (EditText) g.getChildAt(i);
		return null;
	}

	private static void quantity(ListView editor, String name, String value) {
		// Only drawn children are searched, so a name that is scrolled off or missing fails with
		// that name as the message.
		for (int i = 0; i < editor.getChildCount(); i++) {
			View row = editor.getChildAt(i);
			if (name.equals(text(row, R.id.eName))) { field(row).setText(value); return; }
		}
		fail(name);
	}
}
