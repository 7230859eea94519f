/*
 * Keeps two histories as JSON arrays saved as strings in settings: typed search queries and viewed
 * recipes, each recipe stored as a JSON string. Both are loaded by init() when an instance is
 * built, and add() trims and saves them after every change. simpleSearch opens a dialog that shows
 * past queries as tappable rows. It records the submitted query and hands it to the online or the
 * offline Categories, then switches the pager page. addRecipeToHistory appends on a background
 * thread, and getRecipesFromHistory wraps the recipe history in a single JSON object with a
 * content array and a config array.
 */
package com.alpha.legkogotovit.recipe;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.category.Categories;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.custom.elements.CustomViewPager;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchEngine
{
	
	public static final int KEY_RECIPE_IMG = 3;
	public static final String CATEGORY_HISTORY_SEARCH_VALUE_COLUMN = "searchValue";
	public static final String CATEGORY_HISTORY_CURRENT_CATEGORY_ID_COLUMN = "currentCategoryId";
	public static final String CATEGORY_HISTORY_CURRENT_HANDLER_COLUMN = "currentHandler";
	public static final String CATEGORY_HISTORY_LEVEL_COLUMN = "currentLevel";
	
	/**
	 * Cap for each history list; add() drops the oldest entry once a list reaches it, so neither
	 * list grows past 12.
	 */
	private int HISTORY_LENGTH_LIMIT = 12;
	private final int minWidth = 60;
	/**
	 * Both values are filled by parseHistory() from elementWidthCalculator's result:
	 * maxElemCounter from index 0 (or 1 for the old list type), elWidth from index 1.
	 */
	private int elWidth = 50, maxElemCounter = 0;
	/**
	 * The row being filled while history rows are laid out; refreshRow() replaces these three
	 * together.
	 */
	private TableRow _row;
	private View _row_view;
	private LinearLayout _row_content;
	private TableLayout _table;
	private EditText _input;
	/**
	 * history holds query strings and recipes_history holds recipe JSON strings, both oldest
	 * first.
	 */
	private JSONArray history,recipes_history;
	private BaseFuncExtended bf;
	private CustomViewPager vPager;
	private Categories onLineRecipes, offLineRecipes;
	private String TAG = "SearchEngine";
	
	/**
	 * Only restores the histories; vPager and both Categories stay null here, and simpleSearch's
	 * routing reads them.
	 */
	public SearchEngine(BaseFuncExtended bFunc)
	{
		bf = bFunc;
		
		init();	
	}
	public SearchEngine(CustomViewPager vPager, Categories onlineRecipes, Categories offlineRecipes, BaseFuncExtended bFunc)
	{
		bf = bFunc;
		this.vPager = vPager;
		
		this.onLineRecipes = onlineRecipes;
		this.offLineRecipes = offlineRecipes;
		
		init();
	}
	
	public void simpleSearch()
	{
		// _table and _input are kept in fields because parseHistory() and the row click listeners
		// use them after this method returns.
		final Dialog searchDialog = bf.dialogConstructor( R.layout.template_serch, "\u041f\u043e\u0438\u0441\u043a");
		searchDialog.show();
		
		_table = (TableLayout)searchDialog.findViewById(R.id.searchHistory);
		
		Button button = (Button) searchDialog.findViewById(R.id.button_searching);
		final RadioGroup place = (RadioGroup) searchDialog.findViewById(R.id.searchPlace);
		final EditText search = _input = (EditText) searchDialog.findViewById(R.id.search);
		
		// Needs _table set just above, since it adds the finished rows there.
		parseHistory();
		
		search.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // If the event is a key-down event on the "enter" button
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
	            {
	              // Perform action on key press
	            	bf.hapticVibrate();
	         	   // Appending "" turns the Editable into a String.
	         	   String value = search.getText() + "";
	   	 			
	         	   // An empty query only shows a message; the dialog stays open and nothing is
	         	   // recorded.
	         	   if(value.equals(null) || value.equals("")){ bf.say("\u041f\u043e\u0438\u0441\u043a\u043e\u0432\u044b\u0439 \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0443\u0441\u0442\u044b\u043c"); }
	         	   else
	         	   {
	         		   // The query is recorded before routing, whichever place is chosen; exact
	         		   // duplicates are not stored twice.
	         		   addToSearchHistory(value);
	         		   
	         		   // Any id other than the online button, including -1 when nothing is
	         		   // checked, takes the offline branch.
	         		   if (place.getCheckedRadioButtonId() == R.id.online)
	                   {              
		                    	searchDialog.dismiss();	     
		               		 // online recipes fragment
		               		try {
								// The online search gets the query URL-encoded, so "egg pie"
								// becomes "egg+pie"; UTF-8 is always supported, so the catch is
								// not reached in practice.
								onLineRecipes.setSearchingParams(URLEncoder.encode(value, "UTF-8"));
								vPager.setCurrentItem(GlobalMenuActivity.VIEW_PAGER_PAGE_ONLINE_RECIPES);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}              		
	                   }else{
	                	   // The offline search receives the raw, unencoded query.
	                	   offLineRecipes.getSearchInDB(value);
	                    	searchDialog.dismiss();	     
	               		 // offline categories list
	                    vPager.setCurrentItem(GlobalMenuActivity.VIEW_PAGER_PAGE_SAVED_RECIPES);
	
	                   }
	         	   }
	              // Returning true consumes the Enter press; other keys return false and reach the
	              // EditText as usual.
	              return true;
	            }
	            return false;
	        }
	    });
		
		// Runs the same steps as the Enter handler above.
		button.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bf.hapticVibrate();
	    	   String value = search.getText() + "";
   	 			
       	   if(value.equals(null) || value.equals("")){ bf.say("\u041f\u043e\u0438\u0441\u043a\u043e\u0432\u044b\u0439 \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0443\u0441\u0442\u044b\u043c"); }
       	   else
       	   {
       		   addToSearchHistory(value);
          
       		   if (place.getCheckedRadioButtonId() == R.id.online)
       		   {              
                    	searchDialog.dismiss();	     
               		 // online recipes fragment
               		try {
						onLineRecipes.setSearchingParams(URLEncoder.encode(value, "UTF-8"));
	               		 vPager.setCurrentItem(GlobalMenuActivity.VIEW_PAGER_PAGE_ONLINE_RECIPES);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
                   }else{
                	   
                	   offLineRecipes.getSearchInDB(value);                	   
                	   searchDialog.dismiss();	     
                		 // offline categories list
	                    vPager.setCurrentItem(GlobalMenuActivity.VIEW_PAGER_PAGE_SAVED_RECIPES);	                    
                   }
       	   }
             }
		});
		
	}
	
	public void init()
	{
		restoreHistory();
	}
	
	/**
	 * A missing or empty setting yields an empty array, and malformed JSON does too through
	 * parseHistory(String), so neither field is left null.
	 */
	private void restoreHistory()
	{
		String data = bf.getFromSettings(R.string.pref_search_history, ""); 
		 
		if(data.length() > 0)
		{
			history = parseHistory(data);
		}else
		{
			history = new JSONArray();
		}
		
		data = bf.getFromSettings(R.string.pref_recipes_history, "");
		
		if(data.length() > 0 )
		{
			recipes_history = parseHistory(data);
		}else{
			recipes_history = new JSONArray();
		}
	}
	
	/**
	 * Returns an empty array instead of throwing when data is not a valid JSON array.
	 */
	private JSONArray parseHistory( String data)
	{
		JSONArray parsed = new JSONArray();
			try
			{
				parsed = new JSONArray(data);
			} catch (Exception e) {	e.printStackTrace();	}
		
		return parsed;
	}
	
	/**
	 * Matching is by exact string, and a repeated query keeps its old position rather than moving
	 * to the end.
	 */
	private void addToSearchHistory( String value)
	{
		if(!isInHistory(value, history)){
		 history = add( value, history, R.string.pref_search_history );	}
	}
	
	private boolean isInHistory( String value, JSONArray entries)
	{
		try{
			for(int i=0;i<entries.length();i++)
			{
				if(entries.getString(i).equals(value)){ return true; }
			}
		}catch(Exception ex){ ex.printStackTrace(); }
		
		return false;
	}
	
	/**
	 * Compares by recipe id parsed from each stored entry; if any parse throws, the scan stops and
	 * false is returned, so the recipe is then added.
	 */
	private boolean isInHistoryJSON( String value, JSONArray entries)
	{
		try
		{
			RecipeModel rModel = new RecipeModel(bf);
			ParsedRecipe currentRecipe = rModel.parseJSONFromHistory(value);
			ParsedRecipe pr;
			
			for(int i=0;i<entries.length();i++)
			{
				pr = rModel.parseJSONFromHistory(entries.getString(i));
				if(pr.getRecipeId() == currentRecipe.getRecipeId()){
					
					Debug.e(TAG, "IS present");
					
					return true;
				}
			}
			
		}catch(Exception ex){ ex.printStackTrace(); }
		
		Debug.e(TAG, "IS NOT present");
		
		return false;
	}
	
	/**
	 * Returns the updated array, which callers must assign back because the oldest-drop path
	 * builds a new one. Example with limit 12: entries q0..q11, adding q12 copies q1..q11 and
	 * appends q12, leaving 12. The result is saved under key even if an exception interrupts it.
	 */
	private JSONArray add( String value, JSONArray history, int key)
	{
		try
		{
			// drop the oldest entry once the limit is reached
			if(history.length() >= HISTORY_LENGTH_LIMIT )
			{
				JSONArray tmp = history;
				history = new JSONArray();
				for(int i=1; i<tmp.length();i++){ history.put(tmp.getString(i)); }
			}
			history.put(value);
		}catch(Exception ex){ ex.printStackTrace(); }
		
		saveHistory( key, history);
		return history;
	}
	
	/**
	 * With an empty history nothing is added, not even the hint. The hint takes counter's first
	 * slot, each later row starts from 0, and the last entry always closes its row. Trace with
	 * maxElemCounter 3 and five entries: row one holds the hint, e0, e1 and e2; row two holds e3
	 * and e4. With the old list type (1), row one holds the hint and e0, and later rows hold two
	 * entries each.
	 */
	private void parseHistory()
	{
		int[] widthParams = bf.elementWidthCalculator(250, minWidth, bf.getDisplayDPI());
		maxElemCounter = bf.getListType() == Settings.LIST_TYPE_OLD ?  1 : widthParams[0];
		elWidth = widthParams[1];
		
		refreshRow();
		
		int counter = 1;
		View child;
		
		if(history.length() > 0){ _row_content.addView(getHint());	}
		
		try {
			
			for(int i=0; i<history.length();i++)
			{
				child = getChildView( history.getString(i));
				
				if( counter < maxElemCounter && i < ( history.length() - 1 ))
				{
					_row_content.addView(child);
					counter++;
				}else{
					_row_content.addView(child);
					_table.addView( _row_view );
					refreshRow();
					counter = 0;
				}
			}
		} catch (Exception e) { e.printStackTrace();	}
		
	}
	
	/**
	 * Inflates a fresh row template; the previous row has already been added to _table by the
	 * caller.
	 */
	private void refreshRow()
	{
		_row_view = bf.getTemplate(R.layout.template_table_row);
		_row = (TableRow)_row_view.findViewById(R.id.row);
		_row_content = (LinearLayout)_row_view.findViewById(R.id.row_content);
	}
	
	private View getHint()
	{
		View child = bf.getTemplate(R.layout.template_text_view);
		TextView tView = (TextView) child.findViewById(R.id.simple_text_view);
		tView.setText("\u0418\u0441\u0442\u043e\u0440\u0438\u044f: ");
		
		return child;
	}
	
	/**
	 * Tapping an entry only copies its text into the input; the search still needs Enter or the
	 * button.
	 */
	private View getChildView( String value )
	{
		View child = bf.getTemplate(R.layout.template_text_view);
		final TextView tView = (TextView) child.findViewById(R.id.simple_text_view);
		tView.setText(value);
		
		child.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_input.setText( tView.getText() );
				
			}
		});
		
		return child;
	}
	
	private void saveHistory( int key, JSONArray  entries)
	{
		bf.putToSettings(key, entries.toString());
	}
	
	/**
	 * Each duplicate check parses every stored recipe, so it runs on a new thread; the caller
	 * returns at once and the saved history updates later.
	 */
	public void addRecipeToHistory(final String data)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				if(!isInHistoryJSON(data, recipes_history))
				{
					Debug.v(TAG, "Add to history " + data);
					recipes_history = add( data, recipes_history, R.string.pref_recipes_history);
				}else
				{
					Debug.e(TAG, "RECIPE IN HISTORY!");
				}
			}
		}).start();
	}

	/**
	 * Produces {content: [recipe objects, oldest first], data: [{title, count, pid: -1}]} under
	 * the Recipes column keys. If any stored entry fails to parse, the loop aborts before anything
	 * is put and "{}" is returned.
	 */
	public String getRecipesFromHistory()
	{		
		JSONArray tmp = new JSONArray();
		JSONObject recipes = new JSONObject();
		JSONObject conf = new JSONObject();
		JSONArray confArray = new JSONArray();
		
		try
		{
			for(int i=0;i<recipes_history.length();i++)
			{
				tmp.put( new JSONObject(recipes_history.getString(i))); 
			}
			recipes.put(Recipes.RECIPE_JSON_COLUMN_CONTENT, tmp);
			conf.put(Recipes.RECIPE_COLUMN_TITLE, "\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u043d\u043d\u044b\u0445 \u0440\u0435\u0446\u0435\u043f\u0442\u043e\u0432");
			conf.put(Recipes.RECIPE_COLUMN_RECIPES_COUNT, recipes_history.length() );
			conf.put("pid", -1);
			confArray.put(conf);
			recipes.put(Recipes.RECIPE_JSON_COLUMN_DATA, confArray);
			
		}catch(Exception ex){ ex.printStackTrace(); }
		
		return recipes.toString();
	}
	
	/**
	 * Saves empty arrays for both keys, then restoreHistory() reads them back as fresh empty
	 * arrays; history rows already on screen are not removed.
	 */
	public void clearHistory()
	{
		recipes_history = new JSONArray();
		history = new JSONArray();
		
		saveHistory(R.string.pref_recipes_history, recipes_history);
		saveHistory(R.string.pref_search_history, history);
		
		restoreHistory();
	}
	
}
