/*
 * Turns recipe JSON strings into ParsedRecipe objects for three sources: a stored history entry, a
 * full server response made of a data block plus a content array, and a content-only response
 * prepared for saving that also records relative image paths. Each parse method replaces the
 * shared recipe field with a fresh object, fills only the keys present, and sets or clears its
 * full flag. Failures are logged, and the two full parsers also report them to the user through
 * the BaseFuncExtended helper. destroy passes destroy on to the last parsed recipe and to the
 * helper.
 */
package com.alpha.legkogotovit.recipe;

import android.text.Html;

import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.tools.Debug;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Responsible for parsing JSONString to POJO 
 *
 */
public class RecipeModel {
	/**
	 * Holds the most recently parsed recipe. Each parse call overwrites it, so destroy acts on the
	 * same object the last parse returned to its caller.
	 */
	private ParsedRecipe recipe = null;
	/**
	 * Optional helper, used only to show an error message and to be destroyed. When it is null,
	 * those calls are skipped.
	 */
	private BaseFuncExtended bf = null;	
	private String TAG = "RecipeModel";
	
	/**
	 * bFunc may be null; parse errors are then only logged.
	 */
	public RecipeModel(BaseFuncExtended bFunc){
		bf = bFunc;
	}
	/**
	 * Get recipe from history
	 * @param jsoString JSON string of a stored recipe
	 * @return ParsedRecipe filled with the fields found in the JSON
	 */
	public ParsedRecipe parseJSONFromHistory(String jsoString){
		// A new object is built even for null input, so the caller always gets a non-null result.
		// For null input it comes back exactly as constructed.
		recipe  = new ParsedRecipe();
		if (jsoString != null) {
			try {
				JSONObject json = new JSONObject(jsoString);
				// Every key is optional here, and a missing key leaves the field at its
				// ParsedRecipe default. A present key of the wrong type, such as a non-numeric id
				// read with getInt, throws and lands in the catch.
				if (json.has(Recipes.RECIPE_COLUMN_RECIPE_IMG_SMALL)) {recipe.setThumbinial(json.getString(Recipes.RECIPE_COLUMN_RECIPE_IMG_SMALL));} 
				if (json.has(Recipes.RECIPE_COLUMN_RECIPE_IMG_LARGE)) {recipe.setBigImg(json.getString(Recipes.RECIPE_COLUMN_RECIPE_IMG_LARGE));}				
				if (json.has(Recipes.RECIPE_COLUMN_RECIPE_ID)) {recipe.setRecipeId(json.getInt(Recipes.RECIPE_COLUMN_RECIPE_ID));}
				if (json.has(Recipes.RECIPE_COLUMN_RECIPE_PID)) {recipe.setCatId(json.getInt(Recipes.RECIPE_COLUMN_RECIPE_PID));}				
				if (json.has(Recipes.RECIPE_COLUMN_RECIPE_TITLE)) {recipe.setTitle(json.getString(Recipes.RECIPE_COLUMN_RECIPE_TITLE));}
				if (json.has(Recipes.RECIPE_COLUMN_RECIPE_IS_NEW)) {recipe.setIsNew(json.getInt(Recipes.RECIPE_COLUMN_RECIPE_IS_NEW));}
				if (json.has(Recipes.RECIPE_COLUMN_RECIPE_HANDLER)) {recipe.setHandler(json.getString(Recipes.RECIPE_COLUMN_RECIPE_HANDLER));}
			} catch (Exception e) {
				// Fields set before the failing key stay set, and only the full flag is cleared.
				// Unlike the other parsers, no message is shown to the user.
				e.printStackTrace();
				recipe.setRecipeIsFull(false);
			}
		}
		return recipe;
	}

	/**
	 * Parse JSONString to object RECIPE
	 * @param jsonString JSON string of a recipe
	 * @return ParsedRecipe. Parsed and setted full recipe to object RECIPE
	 */
	public ParsedRecipe parseJSON(String jsonString){
		// The "" + turns a null argument into the text "null" for the log.
		Debug.i("[parseJSON]===>", "" + jsonString);
		
		recipe  = new ParsedRecipe();
		if (jsonString != null) {
			try {
				// An empty string returns the blank recipe, with no log line and no user message.
				if (jsonString.equals(null) || jsonString.equals("")) {
					
				}else if (recipe != null){
					JSONObject json = new JSONObject(jsonString);
					
					// get recipe content and menu data
					JSONArray result = json.getJSONArray(Recipes.RECIPE_JSON_COLUMN_CONTENT);
					JSONArray receData = json.getJSONArray(Recipes.RECIPE_JSON_COLUMN_DATA);
					JSONObject REC = receData.getJSONObject(0);
					// The data block supplies the list of all recipe ids, this recipe's position
					// and the title.
					if (REC.has(Recipes.RECIPE_COLUMN_ID_OF_ALL_RECIPES)) {recipe.setAllRecipesId(REC.getJSONArray(Recipes.RECIPE_COLUMN_ID_OF_ALL_RECIPES));}
					if (REC.has(Recipes.RECIPE_COLUMN_SELF)) {recipe.setRecipePosition(REC.getInt(Recipes.RECIPE_COLUMN_SELF));}
					if (REC.has(Recipes.RECIPE_COLUMN_TITLE)) {recipe.setTitle(REC.getString(Recipes.RECIPE_COLUMN_TITLE));}
					
					JSONObject post = result.getJSONObject(0);
					if (post != null) {
						if (post.equals(null) || post.equals("")) {
							
						}else {
							//Parse from JSON to RECIPE
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_DATA)) {recipe.setRecipe(Html.fromHtml(post.getString(Recipes.RECIPE_COLUMN_RECIPE_DATA)));}else{Debug.e("Parse Recipe [JSON]", "data is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_ID)) {recipe.setRecipeId(post.getInt(Recipes.RECIPE_COLUMN_RECIPE_ID));}else{Debug.e("Parse Recipe [JSON]", "id is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_INGREDIENTS)) {recipe.setIngredients(post.getString(Recipes.RECIPE_COLUMN_RECIPE_INGREDIENTS));}else{Debug.e("Parse Recipe [JSON]", "ingredients is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_PORTIONS)) {recipe.setPortions(post.getString(Recipes.RECIPE_COLUMN_RECIPE_PORTIONS));}else{Debug.e("Parse Recipe [JSON]", "portions is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_TIME)) {recipe.setTime(post.getString(Recipes.RECIPE_COLUMN_RECIPE_TIME));}else{Debug.e("Parse Recipe [JSON]", "time is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_COMPLEXITY)) {recipe.setComplexity(post.getInt(Recipes.RECIPE_COLUMN_RECIPE_COMPLEXITY));}else{Debug.e("Parse Recipe [JSON]", "complexity is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_COMMENTS_COUNT)) {recipe.setCommentsCnt(post.getInt(Recipes.RECIPE_COLUMN_RECIPE_COMMENTS_COUNT));}else{Debug.e("Parse Recipe [JSON]", "comments_cnt is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_IS_NEW)) {recipe.setIsNew(post.getInt(Recipes.RECIPE_COLUMN_RECIPE_IS_NEW));}else{Debug.e("Parse Recipe [JSON]", "isNew is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_VIEWS)) {recipe.setViews(post.getInt(Recipes.RECIPE_COLUMN_RECIPE_VIEWS));}else{Debug.e("Parse Recipe [JSON]", "views is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_IMG_LARGE)) {recipe.setBigImg(post.getString(Recipes.RECIPE_COLUMN_RECIPE_IMG_LARGE));}else{Debug.e("Parse Recipe [JSON]", "img_big is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_IMG_SMALL)) {recipe.setThumbinial(post.getString(Recipes.RECIPE_COLUMN_RECIPE_IMG_SMALL));}else{Debug.e("Parse Recipe [JSON]", "img is null");}				
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_HANDLER)) {recipe.setHandler(post.getString(Recipes.RECIPE_COLUMN_RECIPE_HANDLER));}else{Debug.e("Parse Recipe [JSON]", "handler is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_PID)) {recipe.setCatId(post.getInt(Recipes.RECIPE_COLUMN_RECIPE_PID));}else{Debug.e("Parse Recipe [JSON]", "dish_type is null");} 
							
							// Reached only if content[0] was read without an exception, so a
							// recipe counts as full even when some keys were missing.
							recipe.setRecipeIsFull(true);
						}	
					}
				}
			} catch (Exception e) {
					// Any failure, from a missing array to a bad value type, clears the full flag
					// and asks the user to retry. Fields already set remain on the returned
					// object.
					e.printStackTrace();
					recipe.setRecipeIsFull(false);
					if (bf != null) {
						bf.say("Ошибка получения данных. Попробуйте еще раз");
					}					
			}
		}
		return recipe;
	}
	/**
	 * Parse JSONString to object RECIPE and record the paths of its saved images
	 * @param jsonString JSON string of a recipe
	 * @return ParsedRecipe. Parsed and setted full recipe to object RECIPE
	 */
	public ParsedRecipe parseJSONForSaving(String jsonString){
		Debug.i("[parseJSONForSaving]===>", jsonString);
		recipe  = new ParsedRecipe();
		
		if (jsonString != null) {
			try {
				
				if (jsonString.equals(null) || jsonString.equals("")) {
					Debug.e(TAG, "JSON IS NULL!");
					
				}else if (recipe != null){
					JSONObject json = new JSONObject(jsonString);
					
					// Only the content array is needed here. Because there is no data block, the
					// title is taken from the post itself further down.
					JSONObject post = json.getJSONArray(Recipes.RECIPE_JSON_COLUMN_CONTENT).getJSONObject(0);						
					
						if (post != null) {
							if (post.equals(null) || post.equals("")) {
								Debug.e(TAG, "RECIPE IS NULL!");
								
							}else {
							//Parse from JSON to RECIPE
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_DATA)) {recipe.setRecipe(Html.fromHtml(post.getString(Recipes.RECIPE_COLUMN_RECIPE_DATA)));}else{Debug.e("Parse Recipe [JSON]", "data is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_ID)) {recipe.setRecipeId(post.getInt(Recipes.RECIPE_COLUMN_RECIPE_ID));}else{Debug.e("Parse Recipe [JSON]", "id is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_INGREDIENTS)) {recipe.setIngredients(post.getString(Recipes.RECIPE_COLUMN_RECIPE_INGREDIENTS));}else{Debug.e("Parse Recipe [JSON]", "ingredients is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_PORTIONS)) {recipe.setPortions(post.getString(Recipes.RECIPE_COLUMN_RECIPE_PORTIONS));}else{Debug.e("Parse Recipe [JSON]", "portions is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_TIME)) {recipe.setTime(post.getString(Recipes.RECIPE_COLUMN_RECIPE_TIME));}else{Debug.e("Parse Recipe [JSON]", "time is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_COMPLEXITY)) {recipe.setComplexity(post.getInt(Recipes.RECIPE_COLUMN_RECIPE_COMPLEXITY));}else{Debug.e("Parse Recipe [JSON]", "complexity is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_VIEWS)) {recipe.setViews(post.getInt(Recipes.RECIPE_COLUMN_RECIPE_VIEWS));}else{Debug.e("Parse Recipe [JSON]", "views is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_IMG_LARGE)) {recipe.setBigImg(post.getString(Recipes.RECIPE_COLUMN_RECIPE_IMG_LARGE));}else{Debug.e("Parse Recipe [JSON]", "img_big is null");}
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_IMG_SMALL)) {recipe.setThumbinial(post.getString(Recipes.RECIPE_COLUMN_RECIPE_IMG_SMALL));}else{Debug.e("Parse Recipe [JSON]", "img is null");}				
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_PID)) {recipe.setCatId(post.getInt(Recipes.RECIPE_COLUMN_RECIPE_PID));}else{Debug.e("Parse Recipe [JSON]", "dish_type is null");} 
							if (post.has(Recipes.RECIPE_COLUMN_RECIPE_TITLE)) {recipe.setTitle(post.getString(Recipes.RECIPE_COLUMN_RECIPE_TITLE));}else{Debug.e("Parse Recipe [JSON]", "TITLE is null");} 
							//save info about recipe images
							String recipeBigImgPath = recipe.getRecipeId() + "/391_0/";
							String recipeSmallImgPath = recipe.getRecipeId() + "/60_60/";
							
							// Stored as big path, then "**", then small path. With images
							// "/img/pic.jpg?v=2" and "/img/t.png", this gives
							// "42/391_0/pic.jpg**42/60_60/t.png". A missing image contributes an
							// empty name, leaving just its folder.
							recipe.setSavedImages(recipeBigImgPath + getImgName(recipe.getBigImg()) + "**" + recipeSmallImgPath + getImgName(recipe.getThumb()));
							recipe.setRecipeIsFull(true);						
						}	
					}else{
						Debug.e(TAG, "RECIPE IS NULL!");
					}
				}else{
					Debug.e(TAG, "Object is NULL!");
				}
			} catch (Exception e) {
				// Same failure handling as parseJSON, but with a reading-error message.
				e.printStackTrace();
				recipe.setRecipeIsFull(false);
				if (bf != null) {
					bf.say("Ошибка при чтении рецепта");
				}					
			}
		}else{
			// Null input is logged, and the blank recipe is returned.
			Debug.e(TAG, "JSON IS NULL!");
		}
		return recipe;
	}
	/**
	 * @return ParsedRecipe
	 */
	public ParsedRecipe getEmptyRecipe() {
		// Does not touch the recipe field, so a later destroy call leaves this object alone.
		return new ParsedRecipe();
	}
	public void destroy(){
		// Only the last parsed recipe is destroyed. Objects returned by earlier calls are not
		// tracked here.
		if (recipe !=null) {
			recipe.destroy();
		}
		if (bf != null) {
			bf.destroy();
		}
		
	}
	
	/**
	 * Takes the text after the last "/" and then drops anything from the first "?" on. For
	 * example, "/img/pic.jpg?v=2" gives "pic.jpg". Trailing empty segments are dropped by split,
	 * so "a/b/" yields "b". Null input yields "".
	 */
	private String getImgName(String fullUrl){
		String name = "";
		if (fullUrl != null && !fullUrl.equals(null)) {
			String[] parts = fullUrl.split("/");
			String imageName = parts[parts.length - 1];
			parts = imageName.split("\\?");
			name = parts[0];
		}
		return name;
	}

}
