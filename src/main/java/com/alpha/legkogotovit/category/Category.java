/*
 * Holds the header of a category's data: title, parent id, type, count, level and the saved
 * handler, search and content values. build copies whichever of these keys a JSON object contains
 * and leaves the rest unchanged. compress writes back only pid, count, category id, search value
 * and level, so a round trip loses the title, handler and content.
 */
package com.alpha.legkogotovit.category;

import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.tools.Debug;

import org.json.JSONObject;

public class Category {
	public String title 			= "";
	public int currentCategoryId 	= 0;
	public int pid 					= 0;
	public int categoryType			= 0;
	public int dataCount			= 0;
	/**
	 * Starts at level 1 until a header sets currentLevel.
	 */
	public int categoryLevel 		= 1;
	public String currentHandler 	= "";
	public String searchValue		= "";
	public String content 			= "";
					
	
	/**
	 * A value of the wrong type stops reading at that key; fields read before it keep their new
	 * values.
	 */
	public void build(JSONObject data) {
		Debug.i("BUILD", "" + data);
		try {
			if(data.has(Categories.CATEGORY_JSON_COLUMN_TITLE)) 		title = data.getString(Categories.CATEGORY_JSON_COLUMN_TITLE);
			if(data.has(Categories.CATEGORY_JOSN_COLUMN_PID)) 			pid = data.getInt(Categories.CATEGORY_JOSN_COLUMN_PID);
			if(data.has("searchValue")) 								searchValue = data.getString("searchValue");
			if(data.has("currentCategoryId"))							currentCategoryId = data.getInt("currentCategoryId");
			if(data.has("currentHandler"))								currentHandler = data.getString("currentHandler");
			if(data.has("currentLevel"))								categoryLevel = data.getInt("currentLevel");
			if(data.has(Recipes.RECIPE_COLUMN_RECIPES_COUNT))			dataCount = data.getInt(Recipes.RECIPE_COLUMN_RECIPES_COUNT);
			if(data.has(Recipes.RECIPE_JSON_COLUMN_CONTENT))			content = data.getString(Recipes.RECIPE_JSON_COLUMN_CONTENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject compress() {
		JSONObject data = new JSONObject();
		try {
			data.put(Categories.CATEGORY_JOSN_COLUMN_PID, pid);
			data.put(Recipes.RECIPE_COLUMN_RECIPES_COUNT, dataCount);
			
			
			// Category id, search value and level are written only when they are positive or
			// non-empty.
			if(currentCategoryId > 0) data.put("currentCategoryId", currentCategoryId);
			if(!searchValue.equals("")) data.put("searchValue", searchValue);
			if(categoryLevel > 0) data.put("currentLevel", categoryLevel);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
}
