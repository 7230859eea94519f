/*
 * Android list adapter backed by a SQLite cursor over the dishes_types and recipes tables. A
 * constructor opens a writable database. A query method (getListMenu, searchRecipe, getDish,
 * refresh or checkColumns) then replaces the shared cursor. getCount, getItem and getView read
 * rows from that cursor, and getView binds each row to a list or grid cell. buildData and
 * exportData copy the same rows into a position-keyed map of CategoryItem objects, and the insert,
 * update and delete helpers write to dishes_types. close or onDestroy releases the helper,
 * database and cursor.
 */
package com.alpha.legkogotovit.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncCore;
import com.alpha.legkogotovit.images.loader.DefaultImageLoader;
import com.alpha.legkogotovit.items.CategoryItem;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.DbOpenHelper;
import com.alpha.legkogotovit.tools.Debug;

import java.util.HashMap;

public class DishesAdapter extends BaseAdapter {
	
    /**
     * Menu level: 1, 2 or 3 picks the query in getListMenu, the image source in getItem and the
     * full-size grid layout in getView.
     */
    public int MENULVL = 0;	
    /**
     * Parent id of the level being shown; any value above 0 makes item actions "lvl" plus MENULVL,
     * otherwise "MAIN".
     */
    public int initPID = 0;	
	private Context context;
	private BaseFuncCore bf;
	
	/**
	 * Shared cursor: every query method that assigns it changes what getCount, getItem and getView
	 * see next.
	 */
	private Cursor cursor =  null;
	private SQLiteDatabase database = null;
	private DbOpenHelper dbOpenHelper = null;
	/**
	 * Any nonzero value inflates a grid layout, but only 1 also picks large images and white
	 * titles, so a value of 2 gives grid cells with small images and black text.
	 */
	private int listType = 1; // 0 - listview, 1 - gridview
	private int[] mainIcons;
	/**
	 * Keys run 0 to n-1 in cursor order, as filled by buildData.
	 */
	private HashMap<Integer, CategoryItem> items = new HashMap<Integer, CategoryItem>();
	
	public DefaultImageLoader imageLoader = null;	
	private final String TAG = "DishesAdapter";
	
	
	/**
	 * Positional indices, valid only while a query returns columns in this order; the recipe
	 * queries alias id, pid, title, img, ico_img, position, data_bind_id, enabled so they land at
	 * 0 to 7.
	 */
	public static final int DISH_CACHE_UPDATE_DATE_COLUMN = 10;
	public static final int DISH_CACHE_VER_COLUMN = 9;
	public static final int DISHES_FROM_CACHE = 8;
	public static final int DISHES_ENABLED_COLUMN = 7;
	public static final int DISHES_DATA_BIND_ID_COLUMN = 6;
	public static final int DISHES_POSITION_COLUMN = 5;
	public static final int DISHES_ICO_IMG_COLUMN = 4;
	public static final int DISHES_IMG_COLUMN = 3;
	public static final int DISHES_TITLE_COLUMN = 2;
	public static final int DISHES_PID_COLUMN = 1;
	public static final int ID_COLUMN = 0;
	
	public static final String KEY_CACHE_UPDATE_DATE = "c_update_date";
	public static final String KEY_CACHE_VER  = "ver";
	public static final String KEY_DISHES_FROM_CACHE = "from_cache";
	public static final String KEY_DISHES_ENABLED = "enabled";
	public static final String KEY_DISHES_DATA_BIND_ID = "data_bind_id";
	public static final String KEY_DISHES_POSITION = "position";
	public static final String KEY_DISHES_ICO_IMG = "ico_img";
	public static final String KEY_DISHES_IMG = "img";
	public static final String KEY_DISHES_TITLE = "title";
	public static final String KEY_DISHES_PID = "pid";
	public static final String KEY_ID = "_id";
	
	public static final String DISHES_TYPES = "dishes_types";
	/**
	 * Concatenated straight into SQL in getListMenu, so it only ever holds the fixed names
	 * assigned there.
	 */
	private String sortField = KEY_DISHES_PID;
	/**
	 * Opens the database through silentInit but loads no rows, so a query method such as
	 * exportData must set the cursor before getCount or getItem run.
	 */
	public DishesAdapter (Context context){
		this.context = context;
		imageLoader = new DefaultImageLoader(this.context);
		bf = new BaseFuncCore(context);
		mainIcons = bf.getLargeCatDrawables();
		silentInit();
	}
	
	/**
	 * Stores level, parent id and layout type, then opens the database through init.
	 */
	public DishesAdapter (Context context, int menuLvl, int initPID, int listType){
		this.context = context;	
		this.MENULVL = menuLvl;
		this.initPID = initPID;
		this.listType = listType;
		
		imageLoader = new DefaultImageLoader(this.context);
		bf = new BaseFuncCore(context);
		mainIcons = bf.getLargeCatDrawables();
		init();
	}
	
	@Override
	public long getItemId(int position){
		CategoryItem item = getItem(position);
        return item.getId();
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parrent) {
		View vi = convertView;
		LayoutInflater inflater = LayoutInflater.from(context);
		if (convertView == null) {
			if (listType != 0){ // Grid
				if (MENULVL == 3) { // Grid Full
					vi = inflater.inflate(R.layout.category_item_full, null);	
				} else { // Grid Icon
					vi = inflater.inflate(R.layout.category_item_grid, null);
				}
			} else { // List
				vi = inflater.inflate(R.layout.category_item, null);
			}
		} 
		
		ImageView image = (ImageView) vi.findViewById(R.id.pictureImageView);
		TextView titleView = (TextView) vi.findViewById(R.id.titleTextView);
		
		CategoryItem dish = getItem(position);
		String imgRendered = (String) image.getTag();
		if (imgRendered == null || !imgRendered.equals(dish.getImgLarge())){
			// Set center image in menu
			image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
			
			if (MENULVL != 1) {
				// Other levels (LVL2, LVL3)
				if (listType == 1){
					imageLoader.displayImage("file://"+dish.getImgLarge(), image);
				} else {
					imageLoader.displayImage("file://"+dish.getImgSmall(), image);
				}
			} else if (MENULVL == 1){
				// LVL1
				imageLoader.displayImage("drawable://" + mainIcons[Integer.parseInt(getItem(position).getImgLarge())], image);
			}
			image.setTag(dish.getImgLarge());
		}	
		
		// Each getItem call re-reads the cursor row, so this builds a fresh CategoryItem again.
		titleView.setText(getItem(position).getTitle());
		
		if (listType == 1){
			// If input data of grid with image format
			titleView.setTextColor( context.getResources().getColor(R.color.white));
		} else {
			titleView.setTextColor( context.getResources().getColor(R.color.black) );
		}
		
		
		vi.setContentDescription("recipe_getRecipe");
		// Gives the view the row id so a click listener can read it back via getId.
		vi.setId(getItem(position).getId());
		
		return vi;
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}
	
	@Override
	public CategoryItem getItem(int position) {
		CategoryItem dish;
		if ( (cursor.moveToPosition(position)) && (!cursor.isClosed()) ) {			
			long id = cursor.getLong(ID_COLUMN);
			int pid = cursor.getInt(DISHES_PID_COLUMN);
			String title = cursor.getString(DISHES_TITLE_COLUMN);
			String action;
			if (initPID > 0){
				action = "lvl" + MENULVL;			
			} else {
				action = "MAIN";
			}
			String handler;
			if (MENULVL != 3) {
				handler = "getPage";
			} else {
				handler = "recipe";
			}
			String imageLarge;
			String imageSmall;
			if (MENULVL == 1){
				imageLarge = cursor.getString(DISHES_IMG_COLUMN);			
				imageSmall = cursor.getString(DISHES_ICO_IMG_COLUMN);
				Debug.i(TAG, "imageLarge: " + imageLarge);
				Debug.i(TAG, "imageSmall: " + imageSmall);
			} else if (MENULVL == 3){
				// Splits on a literal "**": "a.jpg**b.jpg" gives large "a.jpg" and small "b.jpg";
				// a third part is ignored, and a single part sets both to the text "null".
				String[] tmpImages = cursor.getString(DISHES_DATA_BIND_ID_COLUMN).split("\\*\\*");
				
				if (tmpImages.length > 1){
					imageLarge = tmpImages[0];
					imageSmall = tmpImages[1];
				} else {
					imageLarge = "null";
					imageSmall = "null";
				}				
			} else {
				imageLarge = "file:///i/dishes/"+id+"/391_0/"+cursor.getString(DISHES_IMG_COLUMN);
				imageSmall = "file:///i/dishes/"+id+"/60_60/"+cursor.getString(DISHES_ICO_IMG_COLUMN);
				Debug.i(TAG, "imageLarge: " + imageLarge);
				Debug.i(TAG, "imageSmall: " + imageSmall);
			}
			// Round-trips the long id through a string, so an id beyond int range throws
			// NumberFormatException.
			dish = new CategoryItem(Integer.parseInt(id+""), handler, action, title, imageSmall, imageLarge, pid);
		} else {
			// A failed move yields a placeholder with id 0, empty handler, action and images, and
			// a fixed error title, rather than null.
			dish = new CategoryItem(0, "", "", "Ошибка загрузки", "", "", 0);
			Debug.e(TAG, "ERROR on creating item");
		}
		
        return dish;
	}
	
	/**
	 * Same row mapping as getItem; getDish calls it at position 0 after its single-row query.
	 */
	public CategoryItem getItemDish(int position) {
		CategoryItem dish;
		if ( (cursor.moveToPosition(position)) && (!cursor.isClosed()) ) {			
			long id = cursor.getLong(ID_COLUMN);
			int pid = cursor.getInt(DISHES_PID_COLUMN);
			String title = cursor.getString(DISHES_TITLE_COLUMN);
			String action;
			if (initPID > 0){
				action = "lvl" + MENULVL;			
			} else {
				action = "MAIN";
			}
			String handler;
			if (MENULVL != 3) {
				handler = "getPage";
			} else {
				handler = "recipe";
			}
			String imageLarge;
			String imageSmall;
			if (MENULVL == 1){
				imageLarge = cursor.getString(DISHES_IMG_COLUMN);			
				imageSmall = cursor.getString(DISHES_ICO_IMG_COLUMN);
				Debug.i(TAG, "imageLarge: " + imageLarge);
				Debug.i(TAG, "imageSmall: " + imageSmall);
			} else if (MENULVL == 3){
				String[] tmpImages = cursor.getString(DISHES_DATA_BIND_ID_COLUMN).split("\\*\\*");
				
				if (tmpImages.length > 1){
					imageLarge = tmpImages[0];
					imageSmall = tmpImages[1];
				} else {
					imageLarge = "null";
					imageSmall = "null";
				}				
			} else {
				imageLarge = "file:///i/dishes/"+id+"/391_0/"+cursor.getString(DISHES_IMG_COLUMN);
				imageSmall = "file:///i/dishes/"+id+"/60_60/"+cursor.getString(DISHES_ICO_IMG_COLUMN);
				Debug.i(TAG, "imageLarge: " + imageLarge);
				Debug.i(TAG, "imageSmall: " + imageSmall);
			}
			dish = new CategoryItem(Integer.parseInt(id+""), handler, action, title, imageSmall, imageLarge, pid);
		} else {
			dish = new CategoryItem(0, "", "", "Ошибка загрузки", "", "", 0);
			Debug.e(TAG, "ERROR on creating item");
		}
		
        return dish;
	}
	
	/**
	 * Reads whatever row the caller has already positioned c on, without moving it, and also needs
	 * columns 8 and 9 for the from_cache flag and cache version.
	 */
	public CategoryItem cursor2Item(Cursor c){
		long id = c.getLong(ID_COLUMN);
		int pid = c.getInt(DISHES_PID_COLUMN);
		String title = c.getString(DISHES_TITLE_COLUMN);
		String action;
		if (initPID > 0){
			action = "lvl" + MENULVL;			
		} else {
			action = "MAIN";
		}
		String handler;
		if (MENULVL != 3) {
			handler = "getPage";
		} else {
			handler = "recipe";
		}
		String imageLarge;
		String imageSmall;
		if (MENULVL == 1){
			imageLarge = c.getString(DISHES_IMG_COLUMN);			
			imageSmall = c.getString(DISHES_ICO_IMG_COLUMN);
			Debug.i(TAG, "imageLarge: " + imageLarge);
			Debug.i(TAG, "imageSmall: " + imageSmall);
		} else if (MENULVL == 3){
			String[] tmpImages = c.getString(DISHES_DATA_BIND_ID_COLUMN).split("\\*\\*");
			
			if (tmpImages.length > 1){
				imageLarge = tmpImages[0];
				imageSmall = tmpImages[1];
			} else {
				imageLarge = "null";
				imageSmall = "null";
			}				
		} else {
			imageLarge = "file:///i/dishes/"+id+"/391_0/"+c.getString(DISHES_IMG_COLUMN);
			imageSmall = "file:///i/dishes/"+id+"/60_60/"+c.getString(DISHES_ICO_IMG_COLUMN);
			Debug.i(TAG, "imageLarge: " + imageLarge);
			Debug.i(TAG, "imageSmall: " + imageSmall);
		}
        return new CategoryItem(Integer.parseInt(id+""), handler, action, title, imageSmall, imageLarge, pid, c.getInt(DISHES_FROM_CACHE), c.getInt(DISH_CACHE_VER_COLUMN));
	}
	
	/**
	 * Does not re-query; getListMenu or exportData must run for the new parent to show.
	 */
	public void setPID(int pid){
		this.initPID = pid;
	}
	
	/**
	 * Also takes effect only on the next query and item build.
	 */
	public void setMenuLvl(int lvl){
		this.MENULVL = lvl;
	}
	
	/**
	 * Replaces the shared cursor with at most one row (LIMIT "0,1" means offset 0, count 1), so
	 * getCount then returns 0 or 1 until another query runs.
	 */
	public CategoryItem getDish(int id){
		String ID = id + "";
		CategoryItem dishObj = null;		
		String[] columns = {KEY_ID, KEY_DISHES_PID, KEY_DISHES_TITLE, KEY_DISHES_IMG, KEY_DISHES_ICO_IMG, KEY_DISHES_POSITION};
		String where = KEY_ID + " = ? ";
		String[] whereArgs = {ID};
		cursor = database.query(DISHES_TYPES, columns, where, whereArgs, null, null, null, "0,1");
		dishObj = getItemDish(0);
		
		return dishObj;
	}
	
	/**
	 * Same lookup as getDish but returns the cursor for the caller to close and leaves the
	 * adapter's cursor untouched.
	 */
	public Cursor getDishCursor(int id){
		String ID = id + "";
		String[] columns = {KEY_ID, KEY_DISHES_PID, KEY_DISHES_TITLE, KEY_DISHES_IMG, KEY_DISHES_ICO_IMG, KEY_DISHES_POSITION};
		String where = KEY_ID + " = ? ";
		String[] whereArgs = {ID};
		return database.query(DISHES_TYPES, columns, where, whereArgs, null, null, null, "0,1");
	}
	
	public int getRecipesCountInDish(int catId){
		// Only the row count is used; the selected aliases have no effect on the result.
		String query = "SELECT r.recipe_id as id, r.cat_id as pid, r.recipe_title as title , r.recipe_img as img , r.recipe_img as ico_img, 1 as position, 1 as data_bind_id, 1 as enabled FROM recipes as r WHERE r.cat_id = ?";
		
		String[] args = {catId+""};
		Cursor c = database.rawQuery( query, args);
		int cnt = c.getCount();
		c.close();
		return cnt;
	}
	
	/**
	 * True when a dishes_types row with this _id exists; the cursor is closed before returning.
	 */
	public boolean checkDish(long Id ){
		String[] columns = { KEY_ID, KEY_DISHES_PID, KEY_DISHES_TITLE, KEY_DISHES_IMG, KEY_DISHES_ICO_IMG, KEY_DISHES_POSITION, KEY_DISHES_FROM_CACHE};
		String where = KEY_ID + " = ? " ;
		String[] whereArgs = {Id + ""};
		Cursor c = database.query(DISHES_TYPES, columns, where, whereArgs, null, null, null, "0,1");
		boolean result = false;
		if (c.moveToFirst()) {
			result = true;
		}
		c.close();
		return result;
	}
	
	
	/**
	 * Also requires from_cache = 1, the flag set by updateItemFromCache.
	 */
	public boolean checkDishFromCahce(long Id ){
		String[] columns = { KEY_ID, KEY_DISHES_PID, KEY_DISHES_TITLE, KEY_DISHES_IMG, KEY_DISHES_ICO_IMG, KEY_DISHES_POSITION, KEY_DISHES_FROM_CACHE};
		String where = KEY_ID + " = ? AND " + KEY_DISHES_FROM_CACHE + " = ?";
		String[] whereArgs = {Id + "", 1 +""};
		Cursor c = database.query(DISHES_TYPES, columns, where, whereArgs, null, null, null, "0,1");
		boolean result = false;
		if (c.moveToFirst()) {
			result = true;
		}
		c.close();
		return result;
	}	
	


	
	/**
	 * Every dishes_types row ordered by _id; refresh installs it as the adapter cursor.
	 */
	public Cursor getAllEntries(){
		String[] columns = {KEY_ID, KEY_DISHES_PID, KEY_DISHES_TITLE, KEY_DISHES_IMG, KEY_DISHES_ICO_IMG, KEY_DISHES_POSITION, KEY_DISHES_FROM_CACHE};
		return database.query(DISHES_TYPES, columns, null, null, null, null, KEY_ID);
	}
	
	//Add a new set of values to the database
	public long addItem(CategoryItem item){
		// The item id is used only for this duplicate check, returning -1 when taken; the inserted
		// values omit _id, so SQLite assigns the new row id that insert returns.
		if (!checkDish(item.getId())){
			ContentValues values = new ContentValues();
			values.put(KEY_DISHES_PID, item.getPID());
			values.put(KEY_DISHES_TITLE, item.getTitle());
			values.put(KEY_DISHES_IMG, item.getImgLarge());
			values.put(KEY_DISHES_ICO_IMG, item.getImgSmall());
			values.put(KEY_DISHES_POSITION, item.getPosition());
			long res = database.insert(DISHES_TYPES, null, values);
			refresh();
			return res;
		} else {
			return -1;
		}
	}
	
	//Remove entry based on the category id
	public boolean removeItem(CategoryItem item){
		boolean result = database.delete(DISHES_TYPES, KEY_ID + "=?", new String[]{item.getId() + ""}) > 0;
		refresh();
		return result;	
	}
	
	
	public void searchRecipe(String input){
		String where = " recipe_title LIKE ? OR recipe_description LIKE ? ";

		String query = "SELECT r.recipe_id as id, r.cat_id as pid, r.recipe_title as title , r.recipe_img as img , r.recipe_img as ico_img, 1 as position, 1 as data_bind_id, 1 as enabled " +
				"FROM recipes as r WHERE "+ where ;

		// Wraps the input for a substring match, e.g. "soup" becomes "%soup%"; any % or _ typed by
		// the user also act as wildcards.
		String pattern = "%" + input + "%";
		String[] whereArgs = {pattern, pattern};
		// The cursor is swapped without notifyDataSetChanged, so observers are not told here.
		cursor = database.rawQuery(query, whereArgs);
	}
	
	// Load the menu level with the current sorting
	public void getListMenu(int pid, int lvl){
		// Level 1 binds this as the ver value to exclude; levels 2 and 3 replace it with pid.
		String[] whereArgs = {"-1"};
		
		// Get current sorting
		String sorting = bf.getString(R.string.pref_recipes_sorting);
		
		// Set SORTING FIELD
		sorting = bf.getFromSettings(sorting, "by_name");
		if ( sorting.equals("by_name") ) {
			// SORT BY NAME
			if (lvl <= 2)
				sortField = "title"; // KEY_DISHES_TITLE
			else 
				sortField = "recipe_title";
		} else if ( sorting.equals("by_date") ) {
			// SORT BY DATE
			if (lvl <= 2)
				sortField = KEY_DISHES_POSITION;
			else 
				sortField = "recipe_id";
		} else if ( sorting.equals("by_rating") ) {
			// SORT BY RATING
			if (lvl <= 2)
				sortField = KEY_DISHES_PID;
			else 
				sortField = "recipe_id";
		}
		
		String query = null;		
		switch (lvl) {
		    case 1:
		    	
		    	// Level 1 selects parents of categories that have at least one recipe whose ver is
		    	// not "-1"; the pid argument is not used here.
		    	query = "SELECT * FROM dishes_types WHERE _id in ( " +
		    			"SELECT d.pid from dishes_types as d INNER JOIN recipes r on r.cat_id = d._id WHERE r.ver != ? GROUP BY d."+ sortField +")";
		    	
		    	cursor = database.rawQuery(query, whereArgs);
		    
		        break;		 
		    case 2:
		    	// Level 2 keeps categories under pid that have a recipe, and GROUP BY title
		    	// collapses same-titled rows into one.
		    	query = "SELECT d.* from dishes_types as d INNER JOIN recipes as r " +
		    			"on r.cat_id = d._id " +
		    			"WHERE d.pid = ? GROUP BY d.title ORDER BY d."+ sortField;
		    	whereArgs = new String[]{pid+""};
				cursor = database.rawQuery(query, whereArgs);
		    	
		        break;		    	
		    case 3:
		    	// Level 3 aliases recipe columns so the positional indices used by getItem still
		    	// apply.
		    	query = "SELECT r.recipe_id as id, r.cat_id as pid, r.recipe_title as title , r.recipe_img as img , r.recipe_img as ico_img, 1 as position, 1 as data_bind_id, 1 as enabled " +
		    			"FROM recipes as r WHERE r.cat_id = ? ORDER BY r."+sortField;
				whereArgs = new String[]{pid+""};
				Debug.w("Query", query);
				cursor = database.rawQuery(query, whereArgs);
			    break;
			// Any other level leaves the cursor as it was.
			default:
			    break;
		}
	}
	
	
	//Change an existing row based to be based on the new data
	 public boolean updateItem(long itemId, int pid, String newCategoryName, String img, String ico_img, String newPosition){
	        ContentValues newValues = new ContentValues();
	        newValues.put(KEY_DISHES_PID, pid);
	        newValues.put(KEY_DISHES_TITLE, newCategoryName);
	        newValues.put(KEY_DISHES_IMG, img);
	        newValues.put(KEY_DISHES_ICO_IMG, ico_img);
	        
	    	newValues.put(KEY_DISHES_POSITION, newPosition);
	        return (database.update(DISHES_TYPES, newValues, DishesAdapter.KEY_ID + "=?", new String[]{itemId+""}) > 0);
	 }
	 
	
	 
	 
	 /**
	  * Marks the row as cached with version ver, which checkDishFromCahce then detects.
	  */
	 public boolean updateItemFromCache(long id, int ver){
		        ContentValues newValues = new ContentValues();
		        newValues.put(DishesAdapter.KEY_DISHES_FROM_CACHE, "1");
		        newValues.put(DishesAdapter.KEY_CACHE_VER, ver+"");
		        return (database.update(DISHES_TYPES, newValues, DishesAdapter.KEY_ID + "=?", new String[]{id+""}) > 0);
		 }
	 

	 //Change an existing row based to be based on the new data
	 public boolean updateItemImg(long itemId, String img, String ico_img){
	        ContentValues newValues = new ContentValues();
	        newValues.put(KEY_DISHES_IMG, img);
	        newValues.put(KEY_DISHES_ICO_IMG, ico_img);	    	
	        return (database.update(DISHES_TYPES, newValues, DishesAdapter.KEY_ID + "=?", new String[]{itemId+""}) > 0);
	 }
	 //Change an existing row based to be based on the new data
	 public boolean updateItemImgSmall(long itemId, String ico_img){
	        ContentValues newValues = new ContentValues();	        
	        newValues.put(KEY_DISHES_ICO_IMG, ico_img);	    	
	        return (database.update(DISHES_TYPES, newValues, DishesAdapter.KEY_ID + "=?", new String[]{itemId+""}) > 0);
	 }
	 //Change an existing row based to be based on the new data
	 public boolean updateItemImgLarge(long itemId, String img){
	        ContentValues newValues = new ContentValues();	        
	        newValues.put(KEY_DISHES_IMG, img);	    	
	        return (database.update(DISHES_TYPES, newValues, DishesAdapter.KEY_ID + "=?", new String[]{itemId+""}) > 0);
	 }	 
	 
	
	/////// Database Management ///////
	
	public void onDestroy(){
	 	Debug.i(TAG, "onDestroy");
		dbOpenHelper.close();
		database.close();
		if (imageLoader != null)
			imageLoader.onDestroy();
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}
	
	/**
	 * Nulls the helper so refreshConnection builds a new one before reopening the database.
	 */
	public void close(){
		Debug.i(TAG, "Close");
		dbOpenHelper.close();
		dbOpenHelper = null;
		database.close();
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	/**
	 * Shows all entries ordered by _id, regardless of menu level, then notifies observers.
	 */
	private void refresh(){
		cursor = getAllEntries();
		notifyDataSetChanged();
	}

	/**
	 * On SQLException the helper is closed and database stays null, so later queries on it throw.
	 */
	private void init(){
		dbOpenHelper = new DbOpenHelper(context, Settings.DB_NAME, null, Settings.DB_VESION);
		try{
			database = dbOpenHelper.getWritableDatabase();
		}catch (SQLException e){
			Debug.e("DA", "Error while getting database");
			if (dbOpenHelper != null)
				dbOpenHelper.close();
			else if (cursor != null)
				cursor.close();
			else
				e.printStackTrace();
        }
		
		getListMenu(MENULVL, 0);
	}
	
	/**
	 * Catches any exception, closes the helper and any cursor, and prints the trace, again leaving
	 * database null.
	 */
	protected void silentInit(){
		dbOpenHelper = new DbOpenHelper(context, Settings.DB_NAME, null, Settings.DB_VESION);
		try {
			database = dbOpenHelper.getWritableDatabase();
		} catch (Exception e){
			Debug.e("DA", "Error while getting database");
			if (dbOpenHelper != null)
				dbOpenHelper.close();
			if (cursor != null)
				cursor.close();
			e.printStackTrace();
        }   
	}
	
	/**
	 * Reopens after close or a failed open and leaves an already open database as is.
	 */
	public void refreshConnection(){		
		Debug.i(TAG, "refreshConnection");
		
		if (dbOpenHelper == null){
			dbOpenHelper = new DbOpenHelper(context, Settings.DB_NAME, null, Settings.DB_VESION);
		}
		if (database != null) {
			if (!database.isOpen()){
				database = dbOpenHelper.getWritableDatabase();
				Debug.i(TAG, "dbOpenHelper is created");
			} else {
				Debug.i(TAG, "dbOpenHelper is opened");
			}
		} else {
			database = dbOpenHelper.getWritableDatabase();
		}			
		
	}
	
	/**
	 * Affects image and text choices at once, but layout only for views inflated from now on.
	 */
	public void setListType(int listType){
		this.listType = listType;
	}
	
	
	//////////////////////////////////////////////////////////////
	
	
	/**
	 * Build the data from cursor
	 */
	public void buildData(){
		Debug.i(TAG, "Build data");
		if (bf == null)
			bf = new BaseFuncCore(context);
		
		if (cursor.moveToFirst()){
			Debug.i(TAG, "Founded " + cursor.getCount() + " items");
			items.clear();
			while(!cursor.isAfterLast()){
				items.put(items.size(), new CategoryItem(cursor, initPID, MENULVL, bf.getAppRootDir(), true));
				cursor.moveToNext();
			}
		} else {
			items.clear();
		}
	}
	
	
	
	/**
	 * Call to export data and rebuild it by current params
	 * @param pid parent id of the menu level
	 * @param lvl menu level
	 * @return the rebuilt items
	 */
	public HashMap<Integer, CategoryItem> exportData(int pid, int lvl){		
		initPID = pid;
		MENULVL = lvl;
		getListMenu(pid, lvl);
		buildData();		
		return items;
	}
	
	
	/**
	 * Returns the live map, which the next buildData clears and refills.
	 */
	public HashMap<Integer, CategoryItem> getItems(){
		return items;
	}

	/**
	 * Schema upgrade: SELECT * with LIMIT 1 exposes column names even on an empty table. Each
	 * column missing from dishes_types is added to both tables, e.g. a missing "ver" adds ver
	 * INTEGER DEFAULT 0 to each. This also replaces the shared cursor.
	 */
	public void checkColumns() {
		
		cursor = database.rawQuery( "SELECT * FROM dishes_types LIMIT 1", null);
		if ( cursor.getColumnIndex(KEY_DISHES_FROM_CACHE) == -1){
			database.execSQL("ALTER TABLE dishes_types ADD COLUMN " + KEY_DISHES_FROM_CACHE + " INTEGER DEFAULT 0");
			database.execSQL("ALTER TABLE recipes ADD COLUMN "+	KEY_DISHES_FROM_CACHE + " INTEGER DEFAULT 0");
		}
		
		if ( cursor.getColumnIndex(KEY_CACHE_VER) == -1){
			database.execSQL("ALTER TABLE  dishes_types ADD COLUMN " + KEY_CACHE_VER + " INTEGER DEFAULT 0");
			database.execSQL("ALTER TABLE recipes ADD COLUMN "+ KEY_CACHE_VER + " INTEGER DEFAULT 0");
		}
		
		if ( cursor.getColumnIndex(KEY_CACHE_UPDATE_DATE) == -1){
			database.execSQL("ALTER TABLE  dishes_types ADD COLUMN "+ KEY_CACHE_UPDATE_DATE + " date NULL ");
			database.execSQL("ALTER TABLE recipes ADD COLUMN "+	KEY_CACHE_UPDATE_DATE + " date NULL "); 
		}
		
	}

}
