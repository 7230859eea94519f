/*
 * Drives the recipe screen's favorites dialog under Robolectric from start to finish. Recipe 1017
 * of category 122 is opened online, and a new list is typed and tapped, which stores the recipe in
 * it. The same dialog is then reopened to rename the list and delete it. Each step is checked on
 * screen, through toasts and the dialog's rows, and in the database through FavoritesAdapter. The
 * static helpers find the dialog's views by id, and type needs the dialog's save button to read
 * the text field.
 */
package com.alpha.legkogotovit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alpha.legkogotovit.items.FavoriteItem;
import com.alpha.legkogotovit.items.FavoriteRecipeItem;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.recipe.RecipesActivity;
import com.alpha.legkogotovit.recipes.favorites.FavoritesAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the recipe screen's favorites dialog creates, renames and deletes lists and adds the shown recipe. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {

	@Test
	public void theRecipeGoesIntoANewListThatIsThenRenamedAndDeleted() {
		RecipesActivity recipe = SavedRecipesTest.open(1017, 122, Recipes.ONLINE_TYPE);
		View button = recipe.findViewById(R.id.button_add_to_favorite);
		assertTrue(button.isShown());
		button.performClick();
		// The add button shows a dialog rather than an activity. The same Dialog object is queried
		// after the button is clicked again below, so that click must reopen this instance.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		type(dialog, "Салаты к празднику");
		SavedRecipesTest.see(List.of("Салаты к празднику"), () -> names(dialog));
		SavedRecipesTest.tap(list(dialog), "Салаты к празднику");
		assertEquals("Рецепт добавлен в избранное", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		FavoritesAdapter db = new FavoritesAdapter(RuntimeEnvironment.getApplication());
		// Only one list has been created, so it sits at index 0, and its id keys the recipes
		// stored in it.
		FavoriteItem favorite = db.getFavoritesList().get(0);
		FavoriteRecipeItem saved = db.getRecipesFromFavorite(favorite.id).get(0);
		assertEquals(1017, saved.id);
		assertEquals("Салат «Оливье»", saved.title);

		button.performClick();
		SavedRecipesTest.see(List.of("Салаты к празднику"), () -> names(dialog));
		// With a single list, the row at child 0 carries that list's edit and remove buttons.
		list(dialog).getChildAt(0).findViewById(R.id.buttonEditFavorite).performClick();
		// Editing loads the current name into the same input. type then saves it as a rename,
		// which the toast and the single row that follow confirm.
		assertEquals("Салаты к празднику", input(dialog).getText().toString());
		type(dialog, "Новый год");
		assertEquals("Сохранено!", ShadowToast.getTextOfLatestToast());
		SavedRecipesTest.see(List.of("Новый год"), () -> names(dialog));

		list(dialog).getChildAt(0).findViewById(R.id.buttonRemoveFavorite).performClick();
		// Removal waits for a separate confirmation alert, which is found by its title.
		SavedRecipesTest.dialog("Удалить запись?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SavedRecipesTest.see("Удалено", ShadowToast::getTextOfLatestToast);
		SavedRecipesTest.see(List.of(), () -> names(dialog));
		// Deleting the list must also drop the recipes stored under its id, so both queries come
		// back empty.
		assertTrue(db.getFavoritesList().isEmpty());
		assertTrue(db.getRecipesFromFavorite(favorite.id).isEmpty());
	}

	static ListView list(Dialog d) {
		return (ListView) d.findViewById(R.id.favoritesList);
	}

	static EditText input(Dialog d) {
		return (EditText) d.findViewById(R.id.inputAddFavorite);
	}

	/** Types the name and taps the dialog's save button. */
	static void type(Dialog d, String name) {
		input(d).setText(name);
		d.findViewById(R.id.buttonAddFavorite).performClick();
		Drive.idle(300);
	}

	/** The list names the dialog shows. */
	static List<String> names(Dialog d) {
		List<String> out = new ArrayList<>();
		// Rows are read from the ListView's child views, so only rows that are laid out count.
		// Each row's first text is taken as the list name.
		for (int i = 0; i < list(d).getChildCount(); i++) out.add(Drive.texts(list(d).getChildAt(i)).get(0));
		return out;
	}
}
