/*
 * Wraps a SQLite database of recipes and dish types behind a BaseAdapter. The constructor opens a
 * writable database through DbOpenHelper, and when the static recipeId is -1 it loads every recipe
 * row into the shared cursor. getCount and getItem read that cursor and turn a row into a
 * ParsedRecipe, adding its alphabetical position and its category's recipe count from extra
 * queries. getRecipe replaces the cursor with a single-row query. The add, update and remove
 * methods write the recipes and dishes_types tables, and the cache methods keep the from_cache and
 * ver columns of both tables in step. close or onDestroy releases the cursor, the helper and the
 * database.
 */
package com.alpha.legkogotovit.recipe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.DbOpenHelper;
import com.alpha.legkogotovit.tools.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecipeAdapter extends BaseAdapter {
    private final String TAG = "RecipeAdapter";
    public final static String DISHES_TYPES = "dishes_types";
    public final static String KEY_CACHE_UPDATE_DATE = "c_update_date";
    public final static String KEY_CACHE_VER = "ver";
    public final static String KEY_CAT_ID = "cat_id";
    public final static String KEY_RECIPE_FROM_CACHE = "from_cache";
    public final static String KEY_ID = "_id";
    public final static String KEY_RECIPE_ID = "recipe_id";
    public final static String KEY_RECIPE_TITLE = "recipe_title";
    public final static String KEY_RECIPE_DESCRIPTION = "recipe_description";
    public final static String KEY_RECIPE_INGRADIENTS = "recipe_ingradients";
    public final static String KEY_RECIPE_IMG = "recipe_img";
    public final static String KEY_RECIPE_PORTIONS = "recipe_portions";
    public final static String KEY_RECIPE_TIME = "recipe_time";
    public final static String KEY_RECIPE_COMPLEXITY = "recipe_complexity";
    public final static String RECIPES = "recipes";
    /**
     * Static, so it is shared by every instance: the one-argument constructor keeps whatever value
     * an earlier instance set. initSwitcher acts only on -1, so the starting -2 leaves the cursor
     * unset until getRecipe or refresh assigns one.
     */
    public static int recipeId = -2;
    /**
     * Indexes 0–9 match the column order of columnsToTake in getRecipe, getListMenuData and
     * getAllEntries. Indexes 10–12 lie outside those projections.
     */
    public static final int ID_COLUMN = 0;
    public static final int RECIPE_ID_COLUMN = 1;
    public static final int CAT_ID_COLUMN = 2;
    public static final int RECIPE_TITLE_COLUMN = 3;
    public static final int RECIPE_DESCRIPTION_COLUMN = 4;
    public static final int RECIPE_INGRADIENTS_COLUMN = 5;
    public static final int RECIPE_IMG_COLUMN = 6;
    public static final int RECIPE_TIME_COLUMN = 7;
    public static final int RECIPE_PORTIONS_COLUMN = 8;
    public static final int RECIPE_COMPLEXITY_COLUMN = 9;
    public static final int RECIPE_FROM_CACHE_COLUMN = 10;
    public static final int RECIPE_CACHE_VER_COLUMN = 11;
    public static final int RECIPE_CACHE_UPDATE_DATE_COLUMN = 12;
    /**
     * Opened in init. getCountRecipeInCat reopens it if it has been closed, but the other queries
     * use it as it is.
     */
    private SQLiteDatabase database;
    private DbOpenHelper dbOpenHelper;
    /**
     * The row set that getCount and getItem read. getRecipe, initSwitcher and refresh each replace
     * it.
     */
    private Cursor cursor;
    private Context context;

    public RecipeAdapter(Context context) {
        this.context = context;
        init();
    }

    /**
     * Sets the static recipeId before init so that initSwitcher sees it; passing -1 loads all
     * recipes into the cursor.
     */
    public RecipeAdapter(Context context, int id) {
        this.context = context;
        recipeId = id;
        init();
    }

    /**
     * Returns the recipe_id column, not the row _id or the position. It builds a full ParsedRecipe
     * first, so each call also runs the two extra queries made in getItem.
     */
    public long getItemId(int position) {
        ParsedRecipe item = getItem(position);
        return item.getRecipeId();
    }

    @Override
    public int getCount() {
        // Counts whatever the cursor currently holds, for example 0 or 1 right after getRecipe.
        return cursor.getCount();
    }

    @Override
    public ParsedRecipe getItem(int position) {

        // Shadows the static recipeId; only the value read from the row is used here.
        int recipeId;
        long _id;
        int catId;
        String recipeTitle, recipeDescription, recipeIngradients, recipeTime, recipePortions, recipeComplexity;
        String recipeImg;
        ParsedRecipe recipe = null;
        // A position outside the cursor makes moveToPosition return false, and the method then
        // throws CursorIndexOutOfBoundsException instead of returning null.
        if (cursor.moveToPosition(position)) {
            // Columns are read by fixed index, so the cursor must come from a projection that
            // lists the ten columns in the order of the *_COLUMN constants.
            _id = cursor.getLong(ID_COLUMN);
            recipeId = cursor.getInt(RECIPE_ID_COLUMN);
            catId = cursor.getInt(CAT_ID_COLUMN);
            recipeTitle = cursor.getString(RECIPE_TITLE_COLUMN);
            recipeDescription = cursor.getString(RECIPE_DESCRIPTION_COLUMN);
            recipeIngradients = cursor.getString(RECIPE_INGRADIENTS_COLUMN);
            recipeImg = cursor.getString(RECIPE_IMG_COLUMN);
            recipeTime = cursor.getString(RECIPE_TIME_COLUMN);
            recipePortions = cursor.getString(RECIPE_PORTIONS_COLUMN);
            recipeComplexity = cursor.getString(RECIPE_COMPLEXITY_COLUMN);
            // Integer.parseInt throws NumberFormatException on a null or non-numeric complexity
            // value. The position is -1 when getRecipePosition does not find the recipe in its
            // category.
            recipe = new ParsedRecipe(getRecipePosition(recipeId, catId), recipeId, catId, recipeTitle, recipeDescription, recipeIngradients, recipeImg, recipeTime, recipePortions, Integer.parseInt(recipeComplexity));
            // Runs a second query that counts the rows of the same category.
            recipe.setCount(getCountRecipeInCat(catId));
        } else
            throw new CursorIndexOutOfBoundsException("Cant move cursor to postion");
        return recipe;
    }

    /**
     * Closes the previous cursor and replaces the adapter's cursor, so positions from an earlier
     * list no longer apply afterwards. The limit "0,1" means offset 0 and at most one row. Returns
     * null when no row has this recipe_id.
     */
    public ParsedRecipe getRecipe(int id) {
        ParsedRecipe result = null;
        final String ID = "" + id;
        String[] columnsToTake = {KEY_ID, KEY_RECIPE_ID, KEY_CAT_ID, KEY_RECIPE_TITLE, KEY_RECIPE_DESCRIPTION, KEY_RECIPE_INGRADIENTS, KEY_RECIPE_IMG, KEY_RECIPE_TIME, KEY_RECIPE_PORTIONS, KEY_RECIPE_COMPLEXITY};
        // заказываемый результат
        String selection = " recipe_id = ? ";
        String[] selectionArgs = {ID};
        if (cursor != null) cursor.close();
        cursor = database.query(RECIPES, columnsToTake, selection, selectionArgs, null, null, null, "0,1");
        if (cursor.moveToFirst()) {
            result = getItem(0);
        }
        return result;
    }

    /**
     * Same lookup as getRecipe(int), but it uses the static recipeId. It therefore depends on the
     * last value set by any constructor.
     */
    public ParsedRecipe getRecipe() {
        ParsedRecipe result = null;
        final String ID = "" + recipeId;
        String[] columnsToTake = {KEY_ID, KEY_RECIPE_ID, KEY_CAT_ID, KEY_RECIPE_TITLE, KEY_RECIPE_DESCRIPTION, KEY_RECIPE_INGRADIENTS, KEY_RECIPE_IMG, KEY_RECIPE_TIME, KEY_RECIPE_PORTIONS, KEY_RECIPE_COMPLEXITY};
        // заказываемый результат
        String selection = " recipe_id = ? ";
        String[] selectionArgs = {ID};
        if (cursor != null) cursor.close();
        cursor = database.query(RECIPES, columnsToTake, selection, selectionArgs, null, null, null, "0,1");
        if (cursor.moveToFirst()) {
            result = getItem(0);
        }
        return result;
    }

    public boolean checkRecipe(int id) {
        String[] columnsToTake = {KEY_RECIPE_ID};
        final String ID = "" + id;
        String selection = " recipe_id = ? ";
        String[] selectionArgs = {ID};
        // Uses its own cursor, so the adapter's cursor and getCount are left untouched. The result
        // is true when at least one row has this recipe_id.
        Cursor c = database.query(RECIPES, columnsToTake, selection, selectionArgs, null, null, null, "0,1");
        boolean result = c.moveToFirst();
        c.close();
        return result;
    }

    public int getCountRecipeInCat(int catId) {
        int result;
        String[] columnsToTake = {KEY_ID};
        String selection = " cat_id = ? ";
        String[] selectionArgs = {"" + catId};

        // Reopens the database if close or onDestroy closed it earlier.
        if (!database.isOpen()) {
            database = dbOpenHelper.getWritableDatabase();
        }
        Cursor c = database.query(RECIPES, columnsToTake, selection, selectionArgs, null, null, KEY_ID);
        result = c.getCount();
        c.close();
        return result;
    }

    /**
     * Uses the same cat_id filter and recipe_title ordering as getRecipePosition. A recipe's index
     * in this list therefore equals the position that getRecipePosition returns for it. Only
     * column 0 is read.
     */
    public List<Integer> getRecipesId(int catId) {
        String query = "SELECT recipe_id,recipe_title FROM recipes  WHERE cat_id = ?  ORDER BY recipe_title";
        Cursor c = database.rawQuery(query, new String[]{"" + catId});
        List<Integer> ids = new ArrayList<>();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                ids.add(c.getInt(0));
                c.moveToNext();
            }
        }
        c.close();
        return ids;
    }

    /**
     * Позиция рецепта в списке отсортированно по алфавиту
     */
    public int getRecipePosition(int recipeId, int catId) {

        // Stays -1 when the category is empty or does not contain the recipe.
        int result = -1;
        String[] columnsToTake = {KEY_ID, KEY_RECIPE_ID}; // заказываемый результат
        String selection = " cat_id = ? ";
        String[] selectionArgs = {"" + catId};
        Cursor c = database.query(RECIPES, columnsToTake, selection, selectionArgs, null, null, KEY_RECIPE_TITLE);

        if (c.moveToFirst()) {
            int position = 0;
            if (c.getCount() > 0) {
                while (!c.isAfterLast()) {
                    // Walks the title-sorted rows and counts the steps. For example, with titles
                    // "A", "B", "C" and the recipe at "B", the loop stops with position 1.
                    if (c.getInt(1) == recipeId) {
                        result = position;
                        break;
                    }
                    position++;
                    c.moveToNext();
                }
            }
        }
        c.close();
        return result;
    }

    /**
     * Получить список рецептов для меню
     *
     * @param cat_id -идентификатор категории, рецепты отсортированы по алфавиту
     */
    public List<Map<String, String>> getListMenuData(int cat_id) {
        // Fills one map per recipe of the category, in title order. The image path goes under the
        // key "img" rather than KEY_RECIPE_IMG. For an empty category isAfterLast is true at once,
        // so the method returns an empty list.
        String[] columnsToTake = {KEY_ID, KEY_RECIPE_ID, KEY_CAT_ID, KEY_RECIPE_TITLE, KEY_RECIPE_DESCRIPTION, KEY_RECIPE_INGRADIENTS, KEY_RECIPE_IMG, KEY_RECIPE_TIME, KEY_RECIPE_PORTIONS, KEY_RECIPE_COMPLEXITY}; // заказываемый результат
        String selection = " cat_id=?";
        String[] selectionArgs = {"" + cat_id};
        Cursor c = database.query(RECIPES, columnsToTake, selection, selectionArgs, null, null, KEY_RECIPE_TITLE);
        c.moveToFirst();
        List<Map<String, String>> data = new LinkedList<>();
        Map<String, String> m;
        int i = 0;
        while (!c.isAfterLast()) {
            m = new HashMap<>();
            m.put(KEY_RECIPE_ID, c.getString(1));
            m.put(KEY_RECIPE_TITLE, c.getString(3));
            m.put("img", c.getString(6));
            m.put(KEY_RECIPE_TIME, c.getString(7));
            m.put(KEY_RECIPE_PORTIONS, c.getString(8));
            m.put(KEY_RECIPE_COMPLEXITY, c.getString(9));
            // i always equals the current size, so each map is appended at the end.
            data.add(i++, m);
            c.moveToNext();
        }
        c.close();
        return data;
    }

    /*Вернуть все записи из БД**/
    public Cursor getAllEntries() {
        String[] columnsToTake = {KEY_ID, KEY_RECIPE_ID, KEY_CAT_ID, KEY_RECIPE_TITLE, KEY_RECIPE_DESCRIPTION, KEY_RECIPE_INGRADIENTS, KEY_RECIPE_IMG, KEY_RECIPE_TIME, KEY_RECIPE_PORTIONS, KEY_RECIPE_COMPLEXITY}; // заказываемый результат
        // Returns a new cursor ordered by _id without storing it. initSwitcher and refresh make it
        // the adapter cursor; any other caller must close it.
        return database.query(RECIPES, columnsToTake, null, null, null, null, "_id");
    }

    /*AddItem to DB**/
    public long addItem(ParsedRecipe newItem) {
        // Skips duplicates: it returns -1 when the recipe_id already exists, and otherwise returns
        // the row id from insert, which is also -1 if the insert fails. The cache columns are not
        // written.
        if (!checkRecipe(newItem.getRecipeId())) {
            ContentValues newValues = new ContentValues();
            newValues.put(KEY_RECIPE_ID, newItem.getRecipeId());
            newValues.put(KEY_CAT_ID, newItem.getCatId());
            newValues.put(KEY_RECIPE_TITLE, newItem.getTitle());
            newValues.put(KEY_RECIPE_DESCRIPTION, newItem.getRecipe());
            newValues.put(KEY_RECIPE_INGRADIENTS, newItem.getIngredients());
            newValues.put(KEY_RECIPE_IMG, newItem.getSavedImagesPath());
            newValues.put(KEY_RECIPE_TIME, newItem.getTime());
            newValues.put(KEY_RECIPE_PORTIONS, newItem.getPortions());
            newValues.put(KEY_RECIPE_COMPLEXITY, newItem.getComplexity());
            return database.insert(RECIPES, null, newValues);
        } else {
            return -1;
        }
    }

    /*AddItem to DB**/
    public long addItemFromCache(ParsedRecipe parsedRecipe) {
        // newValues is only used on the insert branch. When the recipe already exists, updateItem
        // writes fewer columns, so the ingredients, image, from_cache, ver and update date stay
        // unchanged. On update it returns the recipe id; on insert it returns the new row id.
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_RECIPE_ID, parsedRecipe.getRecipeId());
        newValues.put(KEY_CAT_ID, parsedRecipe.getCatId());
        newValues.put(KEY_RECIPE_TITLE, parsedRecipe.getTitle());
        newValues.put(KEY_RECIPE_DESCRIPTION, parsedRecipe.getRecipe());
        newValues.put(KEY_RECIPE_INGRADIENTS, parsedRecipe.getIngredients());
        newValues.put(KEY_RECIPE_IMG, parsedRecipe.getSavedImagesPath());
        newValues.put(KEY_RECIPE_TIME, parsedRecipe.getTime());
        newValues.put(KEY_RECIPE_PORTIONS, parsedRecipe.getPortions());
        newValues.put(KEY_RECIPE_COMPLEXITY, parsedRecipe.getComplexity());
        newValues.put(KEY_RECIPE_FROM_CACHE, parsedRecipe.isFromCache());
        newValues.put(KEY_CACHE_VER, parsedRecipe.getVersion());
        newValues.put(KEY_CACHE_UPDATE_DATE, parsedRecipe.getUpdateDate());
        // Marks the dish type whose _id equals the recipe's category as cached at the recipe's
        // version before the recipe row is written. This runs whether or not the later write
        // succeeds.
        boolean dr = updateDishItemFromCache(parsedRecipe.getCatId(), parsedRecipe.getVersion(), 1);
        Debug.w("addItemFromCache", "DISH RESULT: " + dr);
        if (checkRecipe(parsedRecipe.getRecipeId())) {
            boolean result = updateItem(parsedRecipe);
            Debug.i("addItemFromCache", "Update recipe: " + result + " set VERSIOn " + parsedRecipe.getVersion());
            return parsedRecipe.getRecipeId();
        } else {
            return database.insert(RECIPES, null, newValues);
        }
    }

    /*Update cache state and version of dish type**/
    public boolean updateDishItemFromCache(long itemId, int ver, int fromCache) {
        // The values are stored as text. Returns true when at least one dish row changed.
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_RECIPE_FROM_CACHE, "" + fromCache);
        newValues.put(KEY_CACHE_VER, "" + ver);
        return database.update(DISHES_TYPES, newValues, KEY_ID + "=?", new String[]{String.valueOf(itemId)}) > 0;
    }

    /*Delete entry from DB by item (recipe)**/
    public boolean removeItem(ParsedRecipe innerItem) {
        boolean result = false;
        if (innerItem != null) {
            // Deletes by recipe_id. refresh then reloads every recipe into the cursor and notifies
            // observers, so the list shows all rows afterwards.
            result = database.delete(RECIPES, KEY_RECIPE_ID + "=?", new String[]{innerItem.getRecipeId() + ""}) > 0; // удаляем запись
            refresh();
        }
        return result;
    }

    /*Delete dish type from DB by id**/
    public boolean removeDish(int id) {
        // Removes only the dishes_types row; recipes whose cat_id points to it stay in place.
        return database.delete(DISHES_TYPES, KEY_ID + "=?", new String[]{id + ""}) > 0; // удаляем запись
    }

    /*Delete cached recipes of category and reset its cache state**/
    public void removeCacheDish(int id) {
        // Deletes only the cached rows of the category and keeps the others. It then resets the
        // dish's from_cache and ver to 0 so that the category no longer counts as cached.
        int res = database.delete(RECIPES, KEY_CAT_ID + "=? AND " + KEY_RECIPE_FROM_CACHE + " = 1", new String[]{id + ""}); // удаляем записи из кеша
        Debug.w("RecipeAdapter", "removeCacheDish id: " + id + " with result: " + res);
        updateDishItemFromCache(id, 0, 0);
    }

    /*Delete entries of category from DB**/
    public boolean removeAllItemFromCat(int id) {
        // Deletes every recipe of the category, cached or not. It does not change the dish row's
        // cache state.
        boolean result = database.delete(RECIPES, KEY_CAT_ID + "=?", new String[]{id + ""}) > 0; // удаляем все записи категории)
        refresh();
        return result;
    }

    public boolean removeAllItemFromCach() {
        // The return value reflects only the delete. The reset of cached dish rows to from_cache 0
        // and ver 0 is logged but not returned.
        boolean result = database.delete(RECIPES, KEY_RECIPE_FROM_CACHE + "=?", new String[]{"1"}) > 0; // удаляем все записи из кеша
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_RECIPE_FROM_CACHE, "0");
        newValues.put(KEY_CACHE_VER, "0");
        boolean isDishesupdate = database.update(DISHES_TYPES, newValues, KEY_RECIPE_FROM_CACHE + "=?", new String[]{"1"}) > 0;
        Debug.i(TAG, "removeAllItemFromCach: " + result + " with update state" + isDishesupdate);
        return result;
    }

    /*Init cursor for switch position**/
    public void initSwitcher(int mCurCheckPosition) {
        // Only -1 is handled; any other value leaves the cursor as it was.
        switch (mCurCheckPosition) {
            case -1://show all items
                cursor = getAllEntries();
                break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /*Update entry from DB using by recipe object**/
    public boolean updateItem(ParsedRecipe updateItem) {
        //TODO update iamge path
        ContentValues newValues = new ContentValues();
        // Matches the row by recipe_id. The image path, ingredients and cache columns are not
        // written. Returns true when a row changed.
        newValues.put(KEY_RECIPE_ID, updateItem.getRecipeId());
        newValues.put(KEY_CAT_ID, updateItem.getCatId());
        newValues.put(KEY_RECIPE_TITLE, updateItem.getTitle());
        newValues.put(KEY_RECIPE_DESCRIPTION, updateItem.getRecipe());
        newValues.put(KEY_RECIPE_TIME, updateItem.getTime());
        newValues.put(KEY_RECIPE_PORTIONS, updateItem.getPortions());
        newValues.put(KEY_RECIPE_COMPLEXITY, updateItem.getComplexity());
        return database.update(RECIPES, newValues, KEY_RECIPE_ID + "=?", new String[]{updateItem.getRecipeId() + ""}) > 0;
    }

    /*Update entry from DB bu query**/
    public boolean updateItemImage(int itemId, String imagePath) {
        ContentValues newValues = new ContentValues();
        // The value of imagePath is stored in recipe_img. "" + imagePath turns null into the text "null".
        newValues.put(KEY_RECIPE_IMG, // сохраняемый текст в формате String
                "" + imagePath);
        String where = KEY_RECIPE_ID + "=?";
        String selectionArgs[] = {"" + itemId};
        return database.update(RECIPES, newValues, where, selectionArgs) > 0;
    }

    /*Update entry from DB bu query**/
    private boolean updateItem(int itemId, int ver) {
        // Marks the recipe row as cached (from_cache 1) and stores the version as text.
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_RECIPE_FROM_CACHE, "1");
        newValues.put(KEY_CACHE_VER, "" + ver);
        String where = KEY_RECIPE_ID + "=?";
        String selectionArgs[] = {"" + itemId};
        return database.update(RECIPES, newValues, where, selectionArgs) > 0;
    }

    public Cursor getDishesFromCache() {
        // Returns the dish rows whose from_cache is 1. The self-join on pid can repeat a dish, and
        // GROUP BY d._id keeps one row per dish. The caller must close the cursor.
        return database.rawQuery("SELECT d.* from " + DISHES_TYPES + " as d LEFT JOIN " + DISHES_TYPES + " dt ON dt._id = d.pid WHERE d.from_cache = ? GROUP BY d._id", new String[]{"1"});
    }

    /**
     * Close the database only on destroying
     */
    public void onDestroy() {
        // Releases in order: the cursor, then the helper, then the database if it is still open.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        if (dbOpenHelper != null) {
            dbOpenHelper.close();
        }
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Close the database
     */
    public void close() {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        if (dbOpenHelper != null) {
            // Hands the database to the helper before closing the helper itself.
            dbOpenHelper.close(database);
            dbOpenHelper.close();
        }
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Refresh adapter and display all entries in DB
     */
    private void refresh() {
        // Replaces the cursor with all recipes in _id order, so getCount and getItem now cover
        // every row, and then tells the attached views to redraw.
        cursor = getAllEntries();
        notifyDataSetChanged();
    }

    /**
     * Init switcher position and create adapter point to DB
     */
    private void init() {
        // If getWritableDatabase throws SQLException, the helper is closed and database stays
        // null. initSwitcher still runs afterwards.
        dbOpenHelper = new DbOpenHelper(context, Settings.DB_NAME, null, Settings.DB_VESION); // создаем экземпляр SQLiteOpenHelper
        try {
            database = dbOpenHelper.getWritableDatabase();// подключаемся к БД
        } catch (SQLException e) {
            dbOpenHelper.close();
            e.printStackTrace();
        }
        // Passes the static recipeId, so a value of -1 loads all rows here.
        initSwitcher(recipeId);
    }
}
