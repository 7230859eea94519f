/*
 * Drives the favorites dialog. It inflates the list template once, fills it from FavoritesAdapter,
 * and shows it through BaseFuncExtended. Two flags decide what user actions do: inEditMode sends
 * the add button and key handler to a rename instead of a create, and inAddMode makes a row click
 * store the pending recipe in that list instead of notifying the listener. FavoritesListAdapter
 * calls back into removeFavorite and editFavoriteItem, and it sets each row view's id to the
 * list's database id, which addRecipeToFavorite(View) reads back.
 */
package com.alpha.legkogotovit.recipes.favorites;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.items.CategoryItem;
import com.alpha.legkogotovit.items.FavoriteItem;
import com.alpha.legkogotovit.items.FavoriteRecipeItem;
import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.tools.Debug;

import java.util.HashMap;

public class FavoritesController {
	private final String TAG = "FavoritesController";
	private Context context;
	private BaseFuncExtended bf;
	private FavoritesOnClickListener listener;
	private FavoritesAdapter fAdapter;
	private ListView list;
	private View template;
	private FavoritesListAdapter listAdapter;
	/**
	 * Set by editFavoriteItem and cleared by editFavorite.
	 */
	private boolean inEditMode = false;
	/**
	 * Set by addRecipeToFavorite(ParsedRecipe) and cleared on the next row click, together with
	 * recipe, which holds the recipe waiting to be stored.
	 */
	private boolean inAddMode = false;
	private ParsedRecipe recipe;
	private FavoriteItem currentEditItem;
	
	public FavoritesController(Context c, BaseFuncExtended bFunc) {
		context = c;
		bf = bFunc;
		init();
	}

	private void init() {
		fAdapter = new FavoritesAdapter(context);
	}
	
	public boolean isListened() {
		return listener != null;
	}
	
	public void setOnItemClickListener(FavoritesOnClickListener l) {
		listener = l;
	}
	
	public void showFavoritesList() {
		buildTemplate();
		bf.showAlert(template, bf.getString(R.string.title_activity_favorites));
	}
	
	/**
	 * Inflates the view only on the first call. Later calls reload the data into the same adapter.
	 * The click and key listeners are set again on every call, and each new one replaces the
	 * previous one.
	 */
	private void buildTemplate() {
		if (template == null) {
			template = bf.getTemplate(R.layout.template_favorite_list);
			list = (ListView) template.findViewById(R.id.favoritesList);
			listAdapter = new FavoritesListAdapter(bf, this);
			listAdapter.setData(fAdapter.getFavoritesList());
			list.setAdapter(listAdapter);
		} else {
			listAdapter.setData(fAdapter.getFavoritesList());
			listAdapter.notifyDataSetChanged();
		}
		
		ImageView buttonAddFavorite = (ImageView) template.findViewById(R.id.buttonAddFavorite);
		buttonAddFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inEditMode) {
					editFavorite();
				} else {
					addFavorite();
				}
			}
		});
		
		EditText inputFavoriteName = (EditText) template.findViewById(R.id.inputAddFavorite);
		inputFavoriteName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == -4) {
					result = true;
					if (inEditMode) {
						editFavorite();
					} else {
						addFavorite();
					}
				}
				return result;
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Add mode takes priority. Otherwise the click goes to the listener only if one is
				// set, and the dialog is closed after it.
				if (inAddMode) {
					addRecipeToFavorite(view);
				} else if (FavoritesController.this.isListened()) {
					FavoritesController.this.listener.onFavoriteItemClick(view);
					FavoritesController.this.bf.hideAlert();
				}
			}
		});
	}

	/**
	 * Stores the recipe and opens the list, so the user's next row click picks the target list.
	 */
	public void addRecipeToFavorite(ParsedRecipe r) {
		inAddMode = true;
		recipe = r;
		showFavoritesList();
	}

	/**
	 * The list is reloaded only when the list row was actually deleted.
	 */
	public void removeFavorite(FavoriteItem item) {
		Debug.w(TAG, "Remove " + item.id);
		if (fAdapter.removeFavorite(item)) {
			bf.say("Удалено");
			listAdapter.setData(fAdapter.getFavoritesList());
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Needs showFavoritesList to have run first, because it looks up the input inside template.
	 * The next add-button press or handled key will rename this item.
	 */
	public void editFavoriteItem(FavoriteItem item) {
		inEditMode = true;
		currentEditItem = item;
		EditText inputFavoriteName = (EditText) template.findViewById(R.id.inputAddFavorite);
		inputFavoriteName.setText(item.name);
	}
	
	public HashMap<Integer, CategoryItem> getCategory(int id) {
		return fAdapter.getFavoriteCategory(id);
	}

	/**
	 * Blank input falls back to a default name. Because list names must be unique, a second blank
	 * add is refused and shows a message. The list is reloaded either way, and the input is not
	 * cleared.
	 */
	private void addFavorite() {
		EditText inputFavoriteName = (EditText) template.findViewById(R.id.inputAddFavorite);
		String name = (inputFavoriteName.getText().toString().trim().length() > 0) 
				? inputFavoriteName.getText().toString().trim()
				: "Избранное";
				
		FavoriteItem item = new FavoriteItem();
		item.name = name;
		
		if (fAdapter.createFavorite(item) < 0) {
			bf.say("Избранное с таким именем уже существует!");
		}
		
		listAdapter.setData(fAdapter.getFavoritesList());
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Blank input keeps the old name. The update result is not checked before showing the saved
	 * message, leaving edit mode and clearing the input.
	 */
	private void editFavorite() {
		EditText inputFavoriteName = (EditText) template.findViewById(R.id.inputAddFavorite);
		currentEditItem.name = inputFavoriteName.getText().toString().trim().length() > 0 
				? inputFavoriteName.getText().toString().trim()
				: currentEditItem.name ;
		fAdapter.updateFavorite(currentEditItem);

		inEditMode = false;
		bf.say("Сохранено!");
		listAdapter.setData(fAdapter.getFavoritesList());
		listAdapter.notifyDataSetChanged();
		inputFavoriteName.setText("");
	}
	
	/**
	 * Builds a favorite row from the pending recipe. inAddMode is cleared first, so later clicks
	 * go back to the listener.
	 */
	private void addRecipeToFavorite(View v) {
		FavoriteRecipeItem item = new FavoriteRecipeItem();
		inAddMode = false;
		// The row view's id was set to the list's database id in FavoritesListAdapter.getView.
		item.favoriteId = v.getId();
		item.recipeType = recipe.checkIsOffline() ? FavoriteRecipeItem.FAVORITE_RECIPE_TYPE_SAVED : FavoriteRecipeItem.FAVORITE_RECIPE_TYPE_ONLINE;
		item.id = recipe.getRecipeId();
		item.catId = recipe.getCatId();
		item.complexity = recipe.getComplexity();
		item.description = recipe.getRecipe();
		// Both image references are stored in one column, joined with "**".
		item.img = recipe.getBigImg() + "**" + recipe.getThumb();
		item.ingredients = recipe.getIngredients();
		item.portions = recipe.getPortions();
		item.time = recipe.getTime();
		item.title = recipe.getTitle();
		
		// Any result that is not positive, including the -1 for a duplicate, is reported as
		// "already in favorites". The dialog closes in both cases.
		if (fAdapter.addRecipeToFavorites(item) > 0) {
			bf.hideAlert();
			bf.say("Рецепт добавлен в избранное");
		} else {
			bf.hideAlert();
			bf.say("Этот рецепт уже содержится в избранном");
		}
	}
}
