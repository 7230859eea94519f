/*
 * Holds a recipe or category list entry in public fields. toJSON writes the same seven keys as
 * CategoryItem.toJSON, and getDescription joins handler and action as "handler_action".
 */
package com.alpha.legkogotovit.items;

import org.json.JSONObject;

public class CategoryRecipeItem {
	public String handler = "";
	public String action = "";
    public String title  = "";
    public String imageURL_small = "";
    public String imageURL_large = "";
	public int	   id    = 0;
    public int     position = 0;
    public int     categoryId = 0;
    public int     level = 0;
    public int     version = 0;
    public int	   fromCache = 0;
    public boolean isSaved = false;  
    public boolean isNew = false;
    /**
     * Compared with TYPE_SAVED_RECIPE (3) or TYPE_ONLINE_RECIPE (2); the default of 0 is neither.
     */
    public int type = 0; 
    public static final int TYPE_SAVED_RECIPE  = 3;
    public static final int TYPE_ONLINE_RECIPE = 2;
    private String TAG = "CategoryItem";
    public String _default_handler = "recipe_getRecipe";
    
	public JSONObject toJSON() {
		JSONObject item = new JSONObject();
    	try {
    		// In this JSON, the "id" key carries categoryId and the "pid" key carries id.
    		item.put("id", this.categoryId);
    		item.put("handler", this.handler+"_"+this.action);
    		item.put("title", this.title);
    		item.put("img_big", this.imageURL_large);
    		item.put("img", this.imageURL_small);
    		item.put("pid", this.id);	  
    		item.put("isNew",(this.isNew?1:0));	 
    	} catch (Exception e){
			e.printStackTrace();
		}
    	
    	return item;
	}
	
	public String getDescription() {
		return handler+"_"+action;
	}
	
	/**
	 * True only when fromCache is exactly 1.
	 */
	public boolean fromCache() {
		return this.fromCache == 1;
	}
}
