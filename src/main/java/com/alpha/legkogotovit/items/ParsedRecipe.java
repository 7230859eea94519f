/*
 * Holds one recipe's fields for display and navigation. They are filled either by the offline
 * constructor or by setters, and the isOffline flag decides how ingredients are stored. Navigation
 * uses a recipePosition index into either a JSON array of objects with an "id" (online) or a list
 * of Integer ids (offline); the two list setters also record the count. getNextRecipeId and
 * getPrevRecipeId move that index and skip the current recipe's own id. reset and destroy drop the
 * id lists and image URLs, and toJSON serializes a summary subset.
 */
package com.alpha.legkogotovit.items;

import android.text.Html;
import android.text.Spanned;

import com.alpha.legkogotovit.tools.Debug;

import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParsedRecipe {
	
	
	private String TAG = "ParsedRecipe";
	private int recipeCatId;
	private String title;
	private String views;
	private String data;
	private String ingredients;
	private String imgBig;
	private String imgThumb;
	private int int_views;
	private String time;
	private String portions;
	private int complexity;
	private int recipeId;
	private boolean disabledComments=false;
	private int from_cache = 0;
	private int commentsCnt;
	private float rating;
	private JSONArray AllrecipesId;
	private List AllOfflinerecipesId;
	private int recipePosition;
	private int countAllRecipes;
	private boolean isFull=false;
	private boolean isOffline = false;
	private int version = 1;
	private String date = "";
	private String handler = "page_getRecipe";
	private int isNew;
	/**
	 * The default is two "null" parts joined by the same "**" separator that setOfflineImages
	 * splits on.
	 */
	private String savedImages = "null**null";


	
	/**
	 * Values meant for setFromCache and isFromCache; from_cache starts at STATE_NOT_FROM_CACHE.
	 */
	public static final int STATE_FROM_CACHE = 1;
	public static final int STATE_NOT_FROM_CACHE = 0;
	
	
	public ParsedRecipe(){
		
	}
	
	/**
	 * The offline constructor marks the recipe offline and fixes the rating at 5 and the comment
	 * count at 0. images must be a "big**thumb" string.
	 */
	public ParsedRecipe(int position,int id,int pid,String title,String text,String ingredients,String images,String time,String portions,int complexity){
			this.recipePosition = position;
			this.recipeId = id;
			this.recipeCatId = pid;
			this.title = title;
			this.data = text;
			this.ingredients = ingredients;
			setOfflineImages(images);
			this.time = time;
			this.portions = portions;
			this.complexity = complexity;
			this.isOffline = true;
			rating = 5;
			commentsCnt = 0;
			
	}
	
	public void setOfflineImages(String imgURLs) {
		// Pattern.quote makes "**" literal, because split takes a regex. For example,
		// "a.jpg**b.jpg" gives imgBig "a.jpg" and imgThumb "b.jpg". Input with no separator, or
		// with an empty thumb part, yields one element, so images[1] throws.
		String[] images = imgURLs.split(Pattern.quote("**"));		
		imgBig = images[0];
		imgThumb = images[1];		
		Debug.i(TAG, "setOfflineImages: imgBig"+imgBig+" imgThumb: "+imgThumb);
	}	
	
	public boolean checkIsOffline(){
		return isOffline;
	}
	
	public void decrementRecipePosition() {
		recipePosition--;
		Debug.i(TAG,"Decrement recipe position: "+recipePosition);
	}
	
	public void destroy() {
		if(AllOfflinerecipesId!=null) {
			// Empties the caller's own list object, because setAllOfflineRecipesId keeps the
			// reference rather than a copy.
			AllOfflinerecipesId.clear();
		}
		if(AllrecipesId!=null) {
			AllrecipesId = null;
		}
		imgBig = null;
		imgThumb = null;		
	}
	
	public void disableComments(boolean disabled){		
		this.disabledComments = disabled;		
	}
	
	public String getBigImg(){
		return imgBig;
	}
	public int getCatId(){
		return this.recipeCatId;
	}
	
	public int getCommentsCnt(){
		return this.commentsCnt;
	}
	
	public int getComplexity(){
		return complexity;
	}
	
	public int getCount(){
		return countAllRecipes;
	}
	
	public String getHandler() {
		return handler;
	}

	/**
	 * An out-of-range index is caught and returns null. A missing array throws
	 * NullPointerException instead.
	 */
	public JSONObject getIdFromAllRecipes(int position){	   
	   JSONObject obj = null;
	   try {		  
		   obj = AllrecipesId.getJSONObject(position);
	   } catch (JSONException e) {
		e.printStackTrace();
	   }   
	   return obj;
	}
	
	public String getIngredients() {
		return ingredients;
	}
	
	public int getIntViews(){		
		return this.int_views;
	}
	
	public boolean getIsNew() {
		// Only 1 counts as new; any other value, including the default 0, gives false.
		if(isNew == 1){
			return true;
		}else{
			return false;
		}
		
	}
	/**
	 * Reads the entry at the current position; if its id equals this recipe's id, advances one
	 * step and reads again. For example, with ids [4,7,9], position 1 and recipeId 7, the first
	 * read gets 7, the position becomes 2, and "9" is returned. A failed first read is logged and
	 * returns "".
	 */
	public String getNextRecipeId() {
		String nextId = "";
		try {
			JSONArray jsonArr = AllrecipesId; 
			JSONObject nextJSONObj = jsonArr.getJSONObject(recipePosition);
			nextId = nextJSONObj.getInt("id")+"";
			Debug.i(TAG, "Next recipe id is "+nextId);
			if(recipeId==nextJSONObj.getInt("id")){
				incrementRecipePosition();
				nextJSONObj = jsonArr.getJSONObject(recipePosition);
				nextId = nextJSONObj.getInt("id")+"";
			}
		} catch (Exception e) {
			Debug.e(TAG,"getNextRecipeId: fail");
			e.printStackTrace();
		}   			
		return nextId;
	}
	
	/**
	 * Always steps back one before reading, clamped at 0, and steps back again if it lands on the
	 * current recipe. For example, with ids [4,7,9], position 2 and recipeId 9, it reads position
	 * 1 and returns "7". At index 0 the clamp makes it return the current id.
	 */
	public String getPrevRecipeId() {
		String id = "";
		try {
			JSONArray jsonArr = AllrecipesId; 
			// decrement recipie position
			decrementRecipePosition();
			recipePosition = (recipePosition<0) ? 0 : recipePosition;
		    JSONObject prevJSONObj = jsonArr.getJSONObject(this.recipePosition);
		    id = prevJSONObj.getInt("id")+"";
		    if (this.recipeId == prevJSONObj.getInt("id")) {
		    	Debug.e(TAG,"Recipes is equels");
		    	decrementRecipePosition();		    	
		    	recipePosition = (recipePosition<0) ? 0 : recipePosition;
		    	prevJSONObj = jsonArr.getJSONObject(recipePosition);
		    	id = prevJSONObj.getInt("id")+"";
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Returns -1 once the position reaches the list size, throws if no offline list was set, and
	 * expects Integer elements.
	 */
	public int getOfflineRecipeId() {
		int id = -1;
		if(AllOfflinerecipesId.size()>recipePosition){
			 id = (Integer) AllOfflinerecipesId.get(recipePosition);
			 Debug.i(TAG, "GET OFF p:"+recipePosition+" id: "+id);
		}
		return id;
	}
	
	public String getParsedIngredients(){
		 String clear_igr = "";
		try {
			// Each ";" becomes a line break before HTML parsing, so "a;b" shows one item per line.
			// A null ingredients string ends in the catch and yields "".
			String ingred = ingredients.replace(";", ";<br>");
			clear_igr = ""+ Html.fromHtml(ingred);	
         	Debug.e("Ingredients",clear_igr);           
        } catch (Exception e) {
            e.printStackTrace();
        }
		return clear_igr;
	}
	
	public String getPortions() {
		return portions;
	}
       
	public  float getRating(){
		return rating;
	}
	
	public String getRecipe() {
		return data;
	}
	
	public int getRecipeId(){
		return recipeId;
	}
	
	public int getRecipePosition() {
		return recipePosition;
	}
	
	public String getSavedImagesPath(){
		Debug.i(TAG,"getSavedImagesPath: "+savedImages);
		return savedImages;
	}
	
	public String getThumb(){
		return imgThumb;
	}
	public String getTime(){
		return time;
	}
	public String getTitle(){
		return title;
	}
	public String getUpdateDate(){
		return this.date;
	}
	
	public int getVersion() {
		return version;
	}
	
	public String getViews(){
		return views;
	}
	
	public void incrementRecipePosition() {		
		recipePosition++;
		Debug.i(TAG,"recipePosition : "+ recipePosition);
	}
	
	public boolean isCommentsDisabled(){
		return disabledComments;
	}
	
	public int isFromCache(){
		return from_cache;
	}
	
	
	public void reset() {
		if(AllrecipesId!=null) {
			AllrecipesId = null;
		}
		if(AllOfflinerecipesId!=null) {
			AllOfflinerecipesId.clear();
		}
		imgBig = null;
		imgThumb = null;		
	}
	
	/**
	 * The count is updated only for non-null input; null keeps the previous count.
	 */
	public void setAllOfflineRecipesId(List IDs){
		AllOfflinerecipesId = IDs;
		if(IDs!=null){
			setCount(IDs.size());
		}
	}
	
	public void setAllRecipesId(JSONArray IDs){
		AllrecipesId = IDs;
		if(IDs!=null){
			setCount(IDs.length());
		}		
	}

	public void setBigImg(String url){
		this.imgBig = url;
	}
	public void setCatId(int pid) {
		this.recipeCatId = pid;
		
	}
	public void setCommentsCnt(int count){
		this.commentsCnt = count;
	}
	
	public void setComplexity(int complexity){
		this.complexity = complexity;
	}
	public void setCount(int count) {
		this.countAllRecipes = count;
		Debug.i(TAG,"SET COUNT "+count);
	}
	
	public void setFromCache(int from_cache){
		this.from_cache = from_cache;
	}
	
	public void setHandler(String handler) {
		this.handler = handler;
	}
	
	/**
	 * Reads isOffline, so setRecipeType or setIsOnline must be called first. Online input is a
	 * JSON array of objects with ingr_title, quantity and ingr_dim. Each item becomes "<i>title:
	 * <b>quantity</b> dim;</i><br>", and Html.fromHtml then reduces the result to plain text.
	 * Parse errors are only logged and leave ingredients unchanged.
	 */
	public void setIngredients(String ingred) {
		try {
			if(!isOffline){
				 JSONArray ingredJson = new JSONArray(ingred);	         
			     String clear_igr = "";      
		         if(!ingredJson.equals(null)){               
		                for(int i=0;i < ingredJson.length();i++){
		                	JSONObject obj = ingredJson.getJSONObject(i);	                
							clear_igr= clear_igr+"<i>"+obj.getString("ingr_title")+": <b>"+obj.getString("quantity")+"</b> "+obj.getString("ingr_dim")+";</i>"+"<br>";
		                }	                
		          }
		        this.ingredients =""+ Html.fromHtml(clear_igr);
			}else{
				this.ingredients = ingred;
			}
		}catch (Exception e) {
			 Debug.e("Error on parsed recipe: ",e.getMessage()+"");
		}
		
	}
	
	public void setIsNew(int isNew){
		this.isNew  = isNew;
	}
	public void setIsOnline(boolean status) {
		if (!status) {
			this.isOffline = true;
		} else {
			this.isOffline = false;
		}
	}
	
	public void setPortions(String portions){
		this.portions = portions;
	}
	
	
	public void setRating(float rate){
		this.rating = rate;
	}
	
	/**
	 * String concatenation keeps only the characters and drops the spans.
	 */
	public void setRecipe(Spanned text) {
		this.data = "" + text;
	}
	
	public void setRecipe(String text) {
		this.data = text;		
	}
	
	public void setRecipeId(int id){
		recipeId = id;
	}
	
	public void setRecipeIsFull(boolean full){
		this.isFull = full;
		
	}
	
	public void setRecipePosition(int pos) {
		this.recipePosition = pos;
	}
	
	public void setRecipeType(String type) {
		// Only the exact string "online" marks the recipe online; any other value makes it
		// offline, and null throws.
		if(type.equals("online")){
			isOffline = false;
		}else {
			isOffline= true;
		}
		
	}

	public void setSavedImages(String savedImages) {
		this.savedImages = savedImages;
	}
	
	public void setThumbinial(String url){
		this.imgThumb = url;
	}
	public void setTime(String time){
		this.time = time;
	}
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setUpdateDate(String date){
		this.date = date;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	
	
	/**
	 * Keeps the raw number for getIntViews and a text label for getViews. For example, 120 gives
	 * "120+ просмотров" once the bold markup is removed by Html.fromHtml.
	 */
	public void setViews(int views){
		this.int_views = views;
		this.views = ""+Html.fromHtml("<b>"+views+"+</b> просмотров");
	}
	
	/**
	 * Writes only id, handler, title, both image URLs, category id and isNew. The handler defaults
	 * to "page_getRecipe". JSONObject.put removes a key whose value is null, so an unset title or
	 * image URL is left out.
	 */
	public String toJSON() {
		JSONObject item = new JSONObject();
		try {
			item.put("id", recipeId);
			item.put("handler", ""+getHandler());
			item.put("title", title);
			item.put("img_big", imgBig);
			item.put("img", imgThumb);
			item.put("pid", recipeCatId);
			item.put("isNew" ,isNew);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item.toString();
	}
}
