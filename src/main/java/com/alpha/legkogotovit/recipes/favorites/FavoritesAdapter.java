/*
 * Opens a writable SQLite database through DbOpenHelper and reads and writes two tables: named
 * favorite lists in my_favorites, and recipe rows in my_favorites_recipes tied to a list by
 * favorite_id. Every query stores its cursor in the shared cursor field and closes it before
 * returning, so calls on one instance should not overlap. Read methods return HashMaps keyed 0, 1,
 * 2… in row order, so callers can index them by list position. Both insert methods check for a
 * duplicate first and return -1 when they skip the insert.
 */
package com.alpha.legkogotovit.recipes.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alpha.legkogotovit.items.CategoryItem;
import com.alpha.legkogotovit.items.FavoriteItem;
import com.alpha.legkogotovit.items.FavoriteRecipeItem;
import com.alpha.legkogotovit.tools.DbOpenHelper;
import com.alpha.legkogotovit.tools.Debug;

import java.util.HashMap;

public class FavoritesAdapter {
	private final String TAG = "FavoritesAdapter";

	private Context context;

	private Cursor cursor;

	private static final String DB_NAME = "legkogotovit.sqlite3";
	/**
	 * Passed with DB_NAME to DbOpenHelper as the schema version of the shared database file.
	 */
	private static final int DB_VESION = 6;

	private SQLiteDatabase database;
	private DbOpenHelper dbOpenHelper;

	public static final String TABLE_FAVORITES = "my_favorites";
	public static final String KEY_FAVORITES_ID = "_id";
	public static final String KEY_FAVORITES_NAME = "name";
	public static final String KEY_FAVORITES_LAST_UPDATE = "last_update";
	/**
	 * Indexes follow the column order of the projection built in getFavoritesList, not the table's
	 * order.
	 */
	public static final int COLUMN_FAVORITES_ID = 0;
	public static final int COLUMN_FAVORITES_NAME = 1;
	public static final int COLUMN_FAVORITES_LAST_UPDATE = 2;
	
	public static final String TABLE_FAVORITES_RECIPES = "my_favorites_recipes";
	public static final String KEY_RECIPE_ID = "recipe_id";
	public static final String KEY_RECIPE_TYPE = "recipe_type";
	public static final String KEY_CAT_ID = "cat_id";
	public static final String KEY_RECIPE_TITLE = "recipe_title";
	public static final String KEY_RECIPE_DESCRIPTION = "recipe_description";
	public static final String KEY_RECIPE_INGRADIENTS = "recipe_ingradients";
	public static final String KEY_RECIPE_IMG = "recipe_img";
	public static final String KEY_RECIPE_TIME = "recipe_time";
	public static final String KEY_RECIPE_PORTIONS = "recipe_portions";
	public static final String KEY_RECIPE_COMPLEXITY = "recipe_complexity";
	public static final String KEY_RECIPE_FAVORITE_ID = "favorite_id";
	
	/**
	 * These read rows from SELECT *, so they depend on the table's physical column order. Index 0
	 * is never read, and type (2) comes before favorite_id (3), which is not the order of the KEY
	 * constants above.
	 */
	public static final int COLUMN_RECIPE_ID = 1;
	public static final int COLUMN_RECIPE_FAVORITE_ID = 3;
	public static final int COLUMN_RECIPE_TYPE = 2;
	public static final int COLUMN_RECIPE_CAT_ID = 4;
	public static final int COLUMN_RECIPE_TITLE = 5;
	public static final int COLUMN_RECIPE_DESCRIPTION = 6;
	public static final int COLUMN_RECIPE_INGRADIENTS = 7;
	public static final int COLUMN_RECIPE_IMG = 8;
	public static final int COLUMN_RECIPE_TIME = 9;
	public static final int COLUMN_RECIPE_PORTIONS = 10;
	public static final int COLUMN_RECIPE_COMPLEXITY = 11;

	public FavoritesAdapter(Context c) {
		context = c;
		init();
	}
	
	/**
	 * If getWritableDatabase throws SQLException, the helper is closed and database stays null for
	 * the rest of this instance's life.
	 */
	private void init() {
		dbOpenHelper = new DbOpenHelper(context, DB_NAME, null, DB_VESION);
		try {
			database = dbOpenHelper.getWritableDatabase();
		} catch (SQLException sqle) {
			dbOpenHelper.close();
			sqle.printStackTrace();
		}
	}
	
	/**
	 * The lifecycle hooks have empty bodies, so no database or helper resource is released through
	 * them.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
	
	/**
	 * Returns all lists ordered by name. For example, rows "Soups" and "Cakes" come back as {0:
	 * Cakes, 1: Soups}. last_update is selected but not copied into the item.
	 */
	public HashMap<Integer, FavoriteItem> getFavoritesList(){
		String[] columns = new String[] {
				KEY_FAVORITES_ID, KEY_FAVORITES_NAME, KEY_FAVORITES_LAST_UPDATE
		};

		cursor = database.query(TABLE_FAVORITES, columns, null, null, null, null, 
				FavoritesAdapter.KEY_FAVORITES_NAME);

		HashMap<Integer, FavoriteItem> items = new HashMap<Integer, FavoriteItem>();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				FavoriteItem item = new FavoriteItem();
				item.id = (cursor.getInt(COLUMN_FAVORITES_ID));
				item.name = (cursor.getString(COLUMN_FAVORITES_NAME));
				// Using the current size as the key gives consecutive positions starting at 0.
				// FavoritesListAdapter.getItem depends on these keys.
				items.put(items.size(), item);
				cursor.moveToNext();
			}
		}

		cursor.close();
		return items;
	}
	
	/**
	 * Returns every recipe row of list id, or an empty map if there are none. favoriteId is copied
	 * from the argument instead of being read from column 3.
	 */
	public HashMap<Integer, FavoriteRecipeItem> getRecipesFromFavorite(int id) {
		String selectQuery = "SELECT * FROM my_favorites_recipes WHERE favorite_id = ?";
		cursor = database.rawQuery(selectQuery, new String[] {"" + id});

		HashMap<Integer, FavoriteRecipeItem> items = new HashMap<Integer, FavoriteRecipeItem>();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				FavoriteRecipeItem item = new FavoriteRecipeItem();
				item.id = (cursor.getInt(COLUMN_RECIPE_ID));
				item.favoriteId = id;
				item.recipeType = (cursor.getInt(COLUMN_RECIPE_TYPE));
				item.catId = cursor.getInt(COLUMN_RECIPE_CAT_ID);
				item.complexity = cursor.getInt(COLUMN_RECIPE_COMPLEXITY);
				item.description = cursor.getString(COLUMN_RECIPE_DESCRIPTION);
				item.img = cursor.getString(COLUMN_RECIPE_IMG);
				item.ingredients = cursor.getString(COLUMN_RECIPE_INGRADIENTS);
				item.portions = cursor.getString(COLUMN_RECIPE_PORTIONS);
				item.time = cursor.getString(COLUMN_RECIPE_TIME);
				item.title = cursor.getString(COLUMN_RECIPE_TITLE);
				items.put(items.size(), item);
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		return items;
	}
	
	/**
	 * Reads the same rows as getRecipesFromFavorite but wraps each one in a CategoryItem, and logs
	 * an error when the list has no recipes.
	 */
	public HashMap<Integer, CategoryItem> getFavoriteCategory(int id) {
		Debug.v("GET FAVORITE ", "ID : "+id);
		String selectQuery = "SELECT * FROM my_favorites_recipes WHERE favorite_id = ?";
		cursor = database.rawQuery(selectQuery, new String[] {"" + id});

		HashMap<Integer, CategoryItem> items = new HashMap<Integer, CategoryItem>();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				FavoriteRecipeItem item = new FavoriteRecipeItem();
				item.id = (cursor.getInt(COLUMN_RECIPE_ID));
				item.favoriteId = id;
				item.recipeType = (cursor.getInt(COLUMN_RECIPE_TYPE));
				item.catId = cursor.getInt(COLUMN_RECIPE_CAT_ID);
				item.complexity = cursor.getInt(COLUMN_RECIPE_COMPLEXITY);
				item.description = cursor.getString(COLUMN_RECIPE_DESCRIPTION);
				item.img = cursor.getString(COLUMN_RECIPE_IMG);
				item.ingredients = cursor.getString(COLUMN_RECIPE_INGRADIENTS);
				item.portions = cursor.getString(COLUMN_RECIPE_PORTIONS);
				item.time = cursor.getString(COLUMN_RECIPE_TIME);
				item.title = cursor.getString(COLUMN_RECIPE_TITLE);
				items.put(items.size(), new CategoryItem(item));
				cursor.moveToNext();
			}
		} else {
			Debug.e(TAG, "No entries!");
		}
		
		cursor.close();
		return items;
	}
		
	/**
	 * Inserts only when this (favorite_id, recipe_id) pair is not already stored, so one recipe
	 * can still sit in several lists. Returns the new row id, or -1 when the row is a duplicate or
	 * insert fails.
	 */
	public long addRecipeToFavorites(FavoriteRecipeItem item) {
		long result = -1;
		if (!checkRecipeInFavorite(item)) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(KEY_RECIPE_ID, item.id);
			contentValues.put(KEY_RECIPE_FAVORITE_ID, item.favoriteId);
			contentValues.put(KEY_RECIPE_TYPE, item.recipeType);
			contentValues.put(KEY_CAT_ID, item.catId);
			contentValues.put(KEY_RECIPE_TITLE, item.title);
			contentValues.put(KEY_RECIPE_DESCRIPTION, item.description);
			contentValues.put(KEY_RECIPE_INGRADIENTS, item.ingredients);
			contentValues.put(KEY_RECIPE_IMG, item.img);
			contentValues.put(KEY_RECIPE_TIME, item.time);
			contentValues.put(KEY_RECIPE_PORTIONS, item.portions);
			contentValues.put(KEY_RECIPE_COMPLEXITY, item.complexity);

			result = database.insert(TABLE_FAVORITES_RECIPES, null, contentValues);
		}

		return result;
	}
	
	/**
	 * True when at least one row matches both the list id and the recipe id. The ids are bound as
	 * string arguments.
	 */
	public boolean checkRecipeInFavorite(FavoriteRecipeItem item) {
		String selectQuery = "SELECT * FROM my_favorites_recipes WHERE favorite_id = ? AND recipe_id = ?";
		cursor = database.rawQuery(selectQuery, new String[] {
				"" + item.favoriteId,
				"" + item.id
		});
		
		boolean result = (cursor.getCount() > 0);
		cursor.close();

		return result;
	}

	/**
	 * Matches on the exact stored name. The name is the only uniqueness rule for lists.
	 */
	public boolean checkFavoriteInFavorites(FavoriteItem item) {
		String selectQuery = "SELECT * FROM my_favorites WHERE name = ?";
		cursor = database.rawQuery(selectQuery, new String[] {
				"" + item.name
		});
		
		boolean result = (cursor.getCount() > 0);
		cursor.close();

		return result;
	}

	/**
	 * Returns -1 without inserting when a list with the same name exists. Otherwise it returns
	 * insert's row id.
	 */
	public long createFavorite(FavoriteItem item) {
		long result = -1;

		if (!checkFavoriteInFavorites(item)) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(KEY_FAVORITES_NAME, item.name);
			// ContentValues binds "NOW()" as a plain string value, so the column stores that text
			// rather than evaluating it as SQL.
			contentValues.put(KEY_FAVORITES_LAST_UPDATE, "NOW()");
			
			result = database.insert(TABLE_FAVORITES, null, contentValues);
		}
		
		return result;
	}
	
	/**
	 * Deletes the list's recipe rows first and then the list row. ok is overwritten, so the result
	 * reflects only whether the list row itself was deleted.
	 */
	public boolean removeFavorite(FavoriteItem item) {
		Debug.i(TAG, "Remove "+item.id);
		int ok = database.delete(TABLE_FAVORITES_RECIPES, KEY_RECIPE_FAVORITE_ID + "=?", new String[] {""+item.id});
		ok = database.delete(TABLE_FAVORITES, KEY_FAVORITES_ID + "=?", new String[] {""+item.id});
		return (ok > 0);
	}
	
	/**
	 * Changes only the name, matched by id. Returns true when at least one row was updated.
	 */
	public boolean updateFavorite(FavoriteItem item) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_FAVORITES_NAME, item.name);
		return database.update(TABLE_FAVORITES, contentValues, KEY_FAVORITES_ID + "=?",
				new String[] { item.id+"" }) > 0;
	}
}
