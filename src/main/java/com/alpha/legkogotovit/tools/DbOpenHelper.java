/*
 * Creates the app's SQLite tables (dishes_types, recipes, my_favorites, my_favorites_recipes) and
 * applies SQL upgrade scripts read from the assets folder. onCreate makes each table only when
 * sqlite_master lacks it, then runs the 2 to 3 scripts when the stored version is 2 or less.
 * onUpgrade just calls onCreate, so every version change takes the same path. Scripts are found by
 * probing asset names built from mUpgradePathFormat, then sorted, split on semicolons and executed
 * one statement at a time. The context and path format are static and set by the constructor.
 */
package com.alpha.legkogotovit.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

public class DbOpenHelper extends SQLiteOpenHelper {

	private static String mUpgradePathFormat;
	private static final String ASSET_DB_PATH = "databases";
	/**
	 * Shared by all instances; the context of the most recently constructed helper is the one used
	 * to open asset scripts.
	 */
	private static Context mContext = null;

	/**
	 * These CREATE statements run only when their table is missing, so editing a column list here
	 * doesn't change a table that already exists; that takes an upgrade script.
	 */
	private static String CREATE_DB_DISHES = "CREATE TABLE dishes_types " +
	        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        "pid INTEGER NOT NULL," +
	        "title TEXT NOT NULL," +
	        "img TEXT, " +
	        "ico_img TEXT," +
	        "position INTEGER," +
	        "data_bind_id INTEGER," +
	        "enabled INTEGER," +
	        "from_cache int(11) NOT NULL DEFAULT 0," +
	        "ver int(11) NOT NULL DEFAULT 0, " +
 	        "c_update_date date NULL );";

	private static String CREATE_DB = "CREATE TABLE recipes  " +
	        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        "recipe_id INTEGER NOT NULL," +
	        "cat_id INTEGER NOT NULL," +
	        "recipe_title TEXT NOT NULL," +
	        "recipe_description TEXT NOT NULL," +
	        "recipe_ingradients TEXT NOT NULL," +
	        "recipe_img TEXT NOT NULL," +
	        "recipe_time TEXT NOT NULL," +
	        "recipe_portions TEXT NOT NULL," +
	        "recipe_complexity  TEXT NOT NULL," +
	        "from_cache int(11) NOT NULL DEFAULT 0," +
	        "ver int(11) NOT NULL DEFAULT 0," +
 	        "c_update_date date NULL );";

	private static String CREATE_DB_FAVORITES = "CREATE TABLE my_favorites " +
	        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        "name TEXT NOT NULL," +
 	        "last_update date NULL );";

	private static String CREATE_DB_FAVORITES_RECIPES = "CREATE TABLE my_favorites_recipes " +
	        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	        "recipe_id INTEGER NOT NULL," +
	        "recipe_type INTEGER NOT NULL," +
	        "favorite_id INTEGER NOT NULL," +
	        "cat_id INTEGER NOT NULL," +
	        "recipe_title TEXT NOT NULL," +
	        "recipe_description TEXT NOT NULL," +
	        "recipe_ingradients TEXT NOT NULL," +
	        "recipe_img TEXT NOT NULL," +
	        "recipe_time TEXT NOT NULL," +
	        "recipe_portions TEXT NOT NULL," +
	        "recipe_complexity  TEXT NOT NULL" +
	        ");";

	private static final String KEY_ID = "_id";

	public DbOpenHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, factory, version);
		mContext = context;
		// For versions 2 and 3 this gives databases/dishes_types_upgrade_2-3.sql.
		mUpgradePathFormat = ASSET_DB_PATH + "/dishes_types_upgrade_%s-%s.sql";
	}
	
	public void close(SQLiteDatabase db) {
		db.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Checking first lets onCreate run again from onUpgrade without failing on tables that
        // already exist.
        if(isTableExists(db, "dishes_types", db.isOpen()) == false) {
		    db.execSQL(CREATE_DB_DISHES);
        }
        if(isTableExists(db, "recipes", db.isOpen()) == false) {
		    db.execSQL(CREATE_DB);
        }
        if(isTableExists(db, "my_favorites", db.isOpen()) == false) {
            db.execSQL(CREATE_DB_FAVORITES);
        }

        if(isTableExists(db, "my_favorites_recipes", db.isOpen()) == false) {
            db.execSQL(CREATE_DB_FAVORITES_RECIPES);
        }

        // older databases still need the 2 -> 3 upgrade scripts from assets
        if(db.getVersion() <= 2){
            // For a new database SQLiteOpenHelper sets the version only after onCreate returns, so
            // getVersion is still 0 here and the scripts also run on first install.
            this.runUpgrade(db, 2, 3);
        }
	}

    /**
     * True when sqlite_master has a row with this table name; with openDb true and db null or
     * closed, it queries getReadableDatabase() instead.
     */
    private boolean isTableExists(SQLiteDatabase db, String tableName, boolean openDb) {

        if(openDb) {
            if(db == null || !db.isOpen()) {
                db = getReadableDatabase();
            }
        }

        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // onCreate creates missing tables and applies the upgrade scripts
        this.onCreate(db);
    }

	private InputStream getUpgradeSQLStream(int oldVersion, int newVersion) {

        // Serves only as an existence probe; a missing asset logs a warning and yields null.
        String fileName = String.format(mUpgradePathFormat, oldVersion, newVersion);
        InputStream is = null;
        try {
			is = mContext.getAssets().open(fileName);
				
	    } catch (IOException e) {
	      Log.w("", "missing database upgrade script: " + fileName);
	      is = null; 
	    }

		return is;
	}
	
	/**
	 * Walks versions downward from (oldVersion, version) until oV falls below baseVersion. A found
	 * script moves the pair down to (oV-1, oV), while a missing one lowers only oV and keeps nV.
	 * With base 1 and the pair (3,4): if 3-4 exists, the next pairs are (2,3) then (1,2); if it is
	 * missing, they are (2,4) then (1,4).
	 */
	private void getUpgradeFilePaths(int baseVersion, int oldVersion, int version, ArrayList<String> paths) {
		
		int oV = oldVersion;
		int nV = version;
		
        InputStream is = getUpgradeSQLStream(oV, nV);
        
        if (is != null) {
			String path = String.format(mUpgradePathFormat, oV, nV);
	
		    paths.add(path);  
		    
		    Log.d("", "found script: " + path);
		
		    oV--; // step downwards for more recent incremental updates
		    nV = oV+1;	        	
        } else
        	oV--;	
        
        if (oV >= baseVersion)
        	getUpgradeFilePaths(baseVersion, oV, nV, paths);
	}	
	
	private String convertStreamToString(java.io.InputStream is) {
	    // The \A delimiter matches only at the start of input, so next() returns the whole stream
	    // as one token; an empty script makes next() throw NoSuchElementException, which
	    // runUpgrade's generic catch prints.
	    Scanner s = new Scanner(is).useDelimiter("\\A");
	    return s.next();
	}		
	
	public void runUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
		Log.w("", "Upgrading database from version " + oldVersion + " to "
                + newVersion + "...");
        
        ArrayList<String> paths = new ArrayList<String>();
        
        // From onCreate this is (2, 2, 3), so only the 2-3 script is probed.
        getUpgradeFilePaths(oldVersion, newVersion - 1, newVersion, paths);
        
        if (paths.isEmpty())
            Log.e("", "no upgrade script path from " + oldVersion + " to " + newVersion);
        
        // Sorted as strings so lower starting versions run first, e.g. ..._1-2.sql before
        // ..._2-3.sql.
        Collections.sort(paths);

        for(String path : paths) {
                
	        try {
	                
	                Log.w("", "processing upgrade: " + path);
	                
	                // read the database upgrade script from assets folder
	                java.io.InputStream is = mContext.getAssets().open(path); 
	                String sql = convertStreamToString(is);
	                
	                if(sql != null) {
                        // execute all statements in the upgrade script
	               
	                        String[] cmds = sql.split(";");
	                        // Splitting is plain text on ';', so a statement can't contain a
	                        // semicolon of its own, as inside a string literal or trigger body;
	                        // blank pieces such as the one after the final ';' are skipped.
	                        for(String cmd : cmds) {
	                                if(cmd.trim().length() > 0){
	                                		Debug.w("UPGRADE", "" + cmd.toString());
	                                        db.execSQL(cmd.toString());
	                                }
	                        }

                }
                is.close();        
	        } catch (SQLException e) {
	        	// A failed statement fails the upgrade: SQLiteOpenHelper rolls it back and keeps
	        	// the old version, so the scripts run again at the next open.
	        	throw e;
	        } catch (Exception e) {
                // Missing assets, read errors and empty scripts are printed and the loop moves on
                // to the next script, unlike SQL errors above.
                e.printStackTrace();         
	        }
			
        }
        
        Log.w("", "Successfully upgraded database from version " + oldVersion + " to "
                + newVersion);
	}

}
