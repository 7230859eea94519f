/*
 * Describes one entry of a category or recipe menu: id, parent id, title, small and large image
 * URLs, and a handler/action pair that getDescription and the JSON output join as
 * "handler_action". An entry can be built from a database cursor, where the menu level picks the
 * handler, the action and how columns 3 and 4 become image URLs. It can also be built from a
 * FavoriteRecipeItem, from a JSONObject through parseFromJson, or through plain setters. toString
 * and toJSON give the same seven-key JSON form, and cache, version and saved flags are stored for
 * callers.
 */
package com.alpha.legkogotovit.items;

import android.database.Cursor;

import com.alpha.legkogotovit.category.Categories;
import com.alpha.legkogotovit.core.BaseFuncLib;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.Debug;

import org.json.JSONObject;

public class CategoryItem {
	private int categoryId;
	/**
	 * Joined with action as "handler_action" by getDescription, toString and toJSON.
	 */
	private String handler = "";
	private String action = "";
    private String title  = "";
    private String imageURL_small = "";
    private String imageURL_large = "";
    private int	   pid   = 0;
    private int    position = 0;
    /**
     * Set only by parseFromJson, and only from a value equal to 1.
     */
    private boolean isNew   = false;
    private String TAG = "CategoryItem";
    private int lvl = 0;
    private int version = 0;
    /**
     * 1 means the item came from the cache; fromCache() checks for exactly that value.
     */
    private int fromCache = 0;
    /**
     * Used by parseFromJson when the JSON has no handler; splitting it gives handler "page" and
     * action "getRecipe".
     */
    private String _default_handler = "page_getRecipe";
    private boolean isSaved = false;
    
    public CategoryItem(){}
    
    public CategoryItem(String title){
    	this.title = title;
    }
    
    public CategoryItem(int id, String handler, String action, String title, String img, String img_big, int pid){
    	 this.categoryId = id;
    	 this.handler = handler;
    	 this.action = action;
    	 this.title  = title;
    	 this.imageURL_small = img;
    	 this.imageURL_large = img_big;
    	 this.pid    = pid;
    }
    
    public CategoryItem(int id, String handler, String action, String title, String img, String img_big, int pid, int fromCache, int version){
   	 this.categoryId = id;
   	 this.handler = handler;
   	 this.action = action;
   	 this.title  = title;
   	 this.imageURL_small = img;
   	 this.imageURL_large = img_big;
   	 this.pid    = pid;
   	 this.fromCache = fromCache;
   	 this.version = version;
   }
    
    /**
     * Reads id, parent id and title from columns 0 to 2. Level 2 gives handler "getPage" and
     * action "lvl2", level 3 gives "recipe" and "getRecipe", and level 4 gives "getPage" and
     * "getRecipe". On a closed cursor it logs an error and keeps the defaults, but isSaved is
     * still set.
     */
    public CategoryItem(Cursor cursor, int initPID, int MENULVL, String baseDir, boolean isSavedFlag){    	
    	if(!cursor.isClosed()){
    		BaseFuncLib bf = new BaseFuncLib();
    		// The long id is passed through a string to become an int, so a value outside the int
    		// range makes parseInt throw.
    		this.categoryId   = Integer.parseInt(""+cursor.getLong(0));
    		this.pid      = cursor.getInt(1);
    		this.title    = cursor.getString(2);
    		this.action = (MENULVL<3?"lvl"+MENULVL:"getRecipe");
    		this.handler = (MENULVL!=3?"getPage":"recipe");
    		this.lvl      = MENULVL;
    		
    		// At level 1, column 3 is an index into the bundled icon arrays; for example "2" takes
    		// entry 2 of each array.
    		if(MENULVL==1){

    			int[] catIconsLarge = bf.getLargeCatDrawables();
    			int[] catIconsSmall = bf.getSmallCatDrawables();
    			int imgPos = bf.String2int(cursor.getString(3));
    			this.imageURL_large = "drawable://"+catIconsLarge[imgPos];
    			this.imageURL_small = "drawable://"+catIconsSmall[imgPos];
    		} else if(MENULVL==3){
    			// At level 3, column 3 holds "large**small"; without the separator, both URLs are
    			// left empty.
    			String[] tmpImages = cursor.getString(3).split("\\*\\*");
    			if(tmpImages.length>1){
    				this.imageURL_large = "file://"+tmpImages[0];
    				this.imageURL_small = "file://"+tmpImages[1];
    			} else {
    				this.imageURL_large = "";
    				this.imageURL_small = "";
    			}
    		} else {   		
    			String img_large = cursor.getString(3);
    			String img_small = cursor.getString(4);
    			// A 12-character large name is taken as a bare file name under
    			// baseDir/i/dishes/<id>/, in size folders 60_60 and 391_0. A name of any other
    			// length is a path appended to baseDir.
    			if(img_large.length()==12){
    				this.imageURL_small = "file://"+baseDir+"/i/dishes/"+categoryId+"/60_60/"+img_small;	
    				this.imageURL_large = "file://"+baseDir+"/i/dishes/"+categoryId+"/391_0/"+img_large;	
    			} else {
    				this.imageURL_large = "file://"+baseDir+img_large;
    				this.imageURL_small = "file://"+baseDir+img_small;
    			}
    		}
    		
    	} else {
    		Debug.e(TAG,"ERROR on creating item");
    	}
    	this.isSaved = isSavedFlag;
    }
    
    /**
     * Same mapping as the constructor above, except that at other levels both image names always
     * go under the dishes folder, and isSaved stays false.
     */
    public CategoryItem(Cursor cursor, int MENULVL, String baseDir){
        if(!cursor.isClosed()){
        	BaseFuncLib bf = new BaseFuncLib();
        	this.categoryId   = Integer.parseInt(""+cursor.getLong(0));
        	this.pid      = cursor.getInt(1);
        	this.title    = cursor.getString(2);
        	this.action = (MENULVL<3?"lvl"+MENULVL:"getRecipe");
        	this.handler = (MENULVL!=3?"getPage":"recipe");
        	this.lvl      = MENULVL;
        	if(MENULVL==1){
        		
        		int[] catIconsLarge = bf.getLargeCatDrawables();
        		int[] catIconsSmall = bf.getSmallCatDrawables();
        		int imgPos = bf.String2int(cursor.getString(3));
        		this.imageURL_large = "drawable://"+catIconsLarge[imgPos];
        		this.imageURL_small = "drawable://"+catIconsSmall[imgPos];
        	} else if(MENULVL==3){
        		String[] tmpImages = cursor.getString(3).split("\\*\\*");
        		if(tmpImages.length>1){
        			this.imageURL_large = "file://"+tmpImages[0];
        			this.imageURL_small = "file://"+tmpImages[1];
        		} else {
        			this.imageURL_large = "";
        			this.imageURL_small = "";
        		}
        	} else {
        		this.imageURL_large = "file://"+baseDir+"/i/dishes/"+categoryId+"/391_0/"+cursor.getString(3);
        		this.imageURL_small = "file://"+baseDir+"/i/dishes/"+categoryId+"/60_60/"+cursor.getString(4);
        	}

        } else {
        	Debug.e(TAG,"ERROR on creating item");
        }
    }
   
    
    /**
     * Expects favorite.img in the form "large**small"; with no "**", reading img[1] throws. The
     * title is not copied, so it stays "".
     */
    public CategoryItem(FavoriteRecipeItem favorite){
    	this.categoryId = favorite.id;
    	this.handler = Settings.Handlers[3];
    	// With this action, the description becomes the handler followed by "_recipe_".
    	this.action = "recipe_";
    	String[] img = favorite.img.split("\\*\\*");
    	
    	this.imageURL_small = img[1];
    	this.imageURL_large = img[0];
    	this.pid = favorite.catId;
    	
    	Debug.i(TAG, "categoryId :"+this.categoryId);
    	Debug.i(TAG, "handler :"+this.handler);
    	Debug.i(TAG, "action :"+this.action);
    	Debug.i(TAG, "imageURL_small :"+this.imageURL_small);
    	Debug.i(TAG, "imageURL_large :"+this.imageURL_large);
    	Debug.i(TAG, "pid :"+this.pid);
    }
    
   
    public  int    getId()       { return categoryId;       }
    public String getImgSmall()   { return imageURL_small;   }
    public String getImgLarge()   { return imageURL_large;   }
    public int     getPID()       { return pid;      }
    public int     getPosition()  { return position; }
    /**
     * A null title is replaced by "" and stored, so later calls return the same empty string.
     */
    public String  getTitle()     { 
    	if(title ==null)
    		title = "";
    	return title; 
    }
    
    public  void setId(int id)                 { this.categoryId = id;       }
    public void setImgSmall(String img)        { this.imageURL_small = img;  }
    public void setImgLarge(String img)        { this.imageURL_large = img;  }
    public void setPID(int pid)     { this.pid = pid;      }
    public void setPosition(int pos){ this.position = pos; }
    public void setTitle(String title)    { this.title = title;     }
    
    //Item to string
    @Override
    public String toString(){
    	// Builds the same JSON as toJSON but returns it as text, so the two must change together.
    	JSONObject item = new JSONObject();
    	try {
    		item.put("id", this.categoryId);
    		item.put("handler", this.handler+"_"+this.action);
    		item.put("title", this.title);
    		item.put("img_big", this.imageURL_large);
    		item.put("img", this.imageURL_small);
    		item.put("pid", this.pid);	  
    		item.put("isNew",(this.isNew?1:0));
    	} catch (Exception e){
			e.printStackTrace();
		}
    	
    	return item.toString();
    }

	/**
	 * The "handler" key carries the joined handler_action pair, and isNew is written as 1 or 0.
	 * fromCache, version, level and isSaved are not included.
	 */
	public JSONObject toJSON() {
		JSONObject item = new JSONObject();
    	try {
    		item.put("id", this.categoryId);
    		item.put("handler", this.handler+"_"+this.action);
    		item.put("title", this.title);
    		item.put("img_big", this.imageURL_large);
    		item.put("img", this.imageURL_small);
    		item.put("pid", this.pid);	  
    		item.put("isNew",(this.isNew?1:0));	 
    	} catch (Exception e){
			e.printStackTrace();
		}
    	
    	return item;
	}
	
	public boolean isNew(){
		return this.isNew;
	}

	public String getHandler() {
		return handler;
	}

	public String getAction() {
		return action;
	}
	
	public String getDescription() {
		return handler+"_"+action;
	}

	/**
	 * Parses on the calling thread, so the fields are filled when it returns.
	 */
	public void parseFromJson(final JSONObject item) {
		
		new Runnable() { 
			public void run(){
			
				try {
					
		    		if(item.has(Categories.CATEGORY_JSON_COLUMN_ID)){
		    			categoryId = item.getInt(Categories.CATEGORY_JSON_COLUMN_ID);	    			
		    		}
		    		
		    		String tmp_handler;
		    		
		    		if(item.has(Categories.CATEGORY_JOSN_COLUMN_HANDLER)){
		    			tmp_handler = item.getString(Categories.CATEGORY_JOSN_COLUMN_HANDLER);
		    		} else {
		    			tmp_handler = _default_handler;
		    		}
		    		
		    		// Only the first two parts are used: "recipe_getRecipe" gives handler "recipe"
		    		// and action "getRecipe". A value with no "_" throws at handlers[1], after
		    		// handler already holds the whole value. The catch prints the error, and
		    		// title, images, pid and isNew are left unchanged.
		    		String[] handlers = tmp_handler.split("_");
		    		
		    		handler 	= handlers[0];
		    		action 		= handlers[1];
		    		

		    		// The title key comes from Recipes, not from Categories.
		    		if(item.has(Recipes.RECIPE_COLUMN_RECIPE_TITLE)){
		    			title     = item.getString(Recipes.RECIPE_COLUMN_RECIPE_TITLE);
		    		}
		    		
		    		if(item.has(Categories.CATEGORY_JSON_COLUMN_IMG_SMALL)){
		    			imageURL_small  = item.getString(Categories.CATEGORY_JSON_COLUMN_IMG_SMALL);	    			
		    		}
		    		
		    		if(item.has(Categories.CATEGORY_JSON_COLUMN_IMG_LARGE)){
		    			imageURL_large  = item.getString(Categories.CATEGORY_JSON_COLUMN_IMG_LARGE);
		    		}
		    		
		    		if(item.has(Categories.CATEGORY_JOSN_COLUMN_PID)){
		    			pid = item.getInt(Categories.CATEGORY_JOSN_COLUMN_PID);	    			
		    		}
		    		
		    		if(item.has(Categories.CATEGORY_JOSN_COLUMN_IS_NEW)){
		    			// Any value other than 1 sets isNew to false.
		    			isNew = (item.getInt(Categories.CATEGORY_JOSN_COLUMN_IS_NEW)==1)?true:false;	    			
		    		}

		    		
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.run();
		

	}
	
	public void setLevel(int lvl){
		this.lvl = lvl;
	}
	
	public int getLevel(){
		return lvl;
	}

	public void setVersion(int version) {
		this.version = version;		
	}
	
	public void setIsFromCache(int type){
		this.fromCache = type;
	}

	public int getVersion() {
		return this.version;
	}

	public boolean fromCache() {
		return this.fromCache == 1;
	}
	
	/**
	 * Sets the flag; nothing in this class clears it again.
	 */
	public void saved(){
		this.isSaved = true;
	}
	
	public boolean isSaved(){
		return this.isSaved;
	}
}
