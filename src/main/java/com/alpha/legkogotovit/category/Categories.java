/*
 * Drives a category grid that shows either online categories fetched over HTTP or saved categories
 * read through the adapter, and opens recipes from it. A handler string of the form prefix_action
 * picks each step: execAction splits it, may push the current page onto the history, then builds a
 * URL with getRoute and passes the response to parseCategory (whole page) or parseCategoryMarged
 * (appended page), or loads from the adapter with getCategoriesFromDB, or starts the recipe
 * screen. Scrolling near the end calls getMoreItems, which pages with elementsFrom and elementsTo
 * and is guarded by getMoreInProgress. A loading overlay slides in before a tapped item's action
 * runs and out once the data is parsed, and execFromHistory replays the last stored page. Paging
 * only works after initScroller has installed the scroll listener; getCategoriesFromDB and
 * setSearchingParams install it again.
 */
package com.alpha.legkogotovit.category;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.images.loader.DefaultImageLoader;
import com.alpha.legkogotovit.items.CategoryItem;
import com.alpha.legkogotovit.menu.MainMenu;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.recipe.RecipesActivity;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.GoogleTrackerHelper;
import com.alpha.legkogotovit.tools.HistoryManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;

public class Categories implements OnItemClickListener, CategoriesListener{
	
	/**
	 * Keys of the category JSON fields, read by code outside this class.
	 */
	public  static String CATEGORY_JSON_COLUMN_ID = "id";
	public  static String CATEGORY_JSON_COLUMN_IMG_SMALL = "img";
	public  static String CATEGORY_JSON_COLUMN_IMG_LARGE = "img_big";
	public  static String CATEGORY_JOSN_COLUMN_HANDLER = "handler";
	public  static String CATEGORY_JOSN_COLUMN_PID = "pid";
	public  static String CATEGORY_JOSN_COLUMN_IS_NEW = "isNew";
	public  static String CATEGORY_JSON_COLUMN_TITLE = "level";
	public  static String RECIPE_COLUMN_RECIPES_COUNT = "count";
	
	
	/**
	 * Category source modes compared against categoryType; ONLINE routes actions to HTTP requests
	 * and SAVED routes them to the adapter's stored data.
	 */
	public  static int CATEGORY_TYPE_ONLINE = 0;
	public  static int CATEGORY_TYPE_SAVED  = 1;
	public  static int CATEGORY_TYPE_HISTORY = 0;
	
	/**
	 * HANDLER_TYPE and HANDLER_ACTION index the two parts of a handler string split on "_"; for
	 * "page_X" the parts are ["page", "X"] and X is the action. HANDLER_TYPE also picks the
	 * default Settings.Handlers entry, and HANDLER_SEARCHING_POS picks the search action.
	 */
	public static final int HANDLER_MAIN_CATEGORY_POS = 0;
	public static final int HANDLER_SUB_CATEGORY_POS = 1;
	public static final int HANDLER_CATEGORY_POS = 2;
	public static final int HANDLER_TYPE = 0;
	public static final int HANDLER_ACTION = 1;
	public static final int HANDLER_SEARCHING_POS = 4;
	public static final String HANDLER_SEARCHING = "Searching";
	
	/**
	 * Receives the grid title through refreshTitle and CategoriesAdapterOnContentChange; both skip
	 * the update while it is null.
	 */
	private MainMenu mMenu;
	
	/**
	 * Id passed as pid to the route of the current handler and stored with each history entry.
	 */
	private int currentCategoryId;	
	
	private String TAG = "Categories";
	/**
	 * Last page JSON handed to parseCategory or setAdapterData; execAction pushes it onto the
	 * history before an online page replaces it.
	 */
	private String jsonData;
	
	private GridView gList;
	private CategoriesAdapter cAdapter;
	
	private AsyncHttpClient client;	
	private View parentView;
	private View template;
	
	/**
	 * Cleared whenever the default overlay animation ends; execFromHistory and onItemClick read it
	 * to decide whether to run an extra hide.
	 */
	private boolean animationAutostart = false;
	/**
	 * Set while a further page is being requested so scroll events do not start a second request
	 * for the same range.
	 */
	private boolean getMoreInProgress = false;
	
	private Activity activity;
	private Handler handler = new Handler();
	private BaseFuncExtended bf;
	
	private GoogleTrackerHelper GTH;
	private HistoryManager mHistory;
	private AnimationListener defaultAListener;
	private LinearLayout footer;

	private int categoryType = CATEGORY_TYPE_ONLINE;
	
	/**
	 * Minimum cell width handed to the width calculator; elWidth is then replaced by the width it
	 * returns.
	 */
	private int minElWidth = 200; //DP
	private int elWidth = minElWidth;

	/**
	 * Paging window sent to the server as from and to; elementsFrom moves to the current item
	 * count as more pages are requested and returns to 0 on reload, reset, search or a new
	 * category.
	 */
	private int elementsFrom = 0;
	private int elementsTo = 10;
	/**
	 * Handler string of the page on show, such as "page_X"; an empty value makes reload and reset
	 * fall back to Settings.Handlers[HANDLER_TYPE].
	 */
	private String currentHandler = "";	
	private String searchValue = "";
	// The saved search on show, which refreshDataFromBd runs again instead of reloading a category
	private String savedSearch = null;
	
	
	
	/**
	 * Sets up the grid and adapter, the footer and the loading overlay. The column count is worked
	 * out before the adapter is built, because getNumColumns also sets elWidth, which the adapter
	 * receives.
	 */
	public Categories(Activity ac, View fullLayout, BaseFuncExtended baseFunctions,
					  DefaultImageLoader dil){
		
		activity = ac;
		bf = baseFunctions;
		GTH = new GoogleTrackerHelper(ac);
		mHistory = new HistoryManager(bf);

		client = new InternetConnection().getInstance();		
		parentView = fullLayout;
		template = bf.getTemplate(R.layout.base_list_grid);
		
	    gList = (GridView) template.findViewById(R.id.Glist);
	    
	    gList.setNumColumns(getNumColumns());
	    
	    cAdapter = new CategoriesAdapter(dil, elWidth, bf);	    
	    cAdapter.setRootView(template);
	    cAdapter.setOnContentChangeListener(this);
		cAdapter.checkColumns();
	    
	
		gList.setAdapter(cAdapter);
		gList.setOnItemClickListener(this);
		final RelativeLayout overlay  = (RelativeLayout) parentView.findViewById(R.id.loadingOverlay);
		buildFooter();
		// A 10 ms translate with fill-after pushes the overlay 100 px left and leaves it there, so
		// it starts out of place and hidden.
		Animation shift = new TranslateAnimation(0, -100, 0, 0);
		shift.setDuration(10);
		shift.setFillAfter(true);
		overlay.startAnimation(shift);
		overlay.setVisibility(View.GONE);
		// Default listener for overlay animations that are given none: when an animation ends it
		// hides the overlay, clears animationAutostart and updates the home button to match the
		// history.
		defaultAListener = new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {		
				overlay.setVisibility(View.GONE);
				animationAutostart = false;
				
				checkHomeButton();
			}
		};
		
		// Taps on the visible overlay go to bf.say with a wait text instead of reaching the grid
		// beneath it.
		overlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bf.say("Идет загрузка, подождите");				
			}
		});
		
		Button reset = (Button) template.findViewById(R.id.reset);
		// Reloads the current online page from its first item. A handler with no "_" gets a
		// "page_" prefix so that splitting it still puts the action at index 1; for example "X"
		// becomes "page_X". Saved mode ignores the button.
		reset.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				if (categoryType == CATEGORY_TYPE_ONLINE) {
					
					if(currentHandler.length() == 0){
						currentHandler = Settings.Handlers[HANDLER_TYPE];
					}
					
					String currentHandlerFixed = currentHandler;
					if(!currentHandler.contains("_")){
						currentHandlerFixed = "page_" + currentHandler;
					}
					
					elementsFrom = 0;
					execAction(currentHandlerFixed , currentCategoryId, false, false);	
				}
			}
		});
	}
	
	/**
	 * Wraps the adapter's own scroll listener, which still gets every event, and adds the paging
	 * check.
	 */
	public void initScroller(){
		final OnScrollListener imagesListener = cAdapter.getScrollListener();
		
	    gList.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				imagesListener.onScrollStateChanged(view, scrollState);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
		
				// Paging is not attempted while a request is running, or while the handler is
				// "getPage_" followed by Settings.Handlers[HANDLER_ACTION].
				if(!getMoreInProgress && 
				   !currentHandler.equals("getPage_" + Settings.Handlers[Categories.HANDLER_ACTION])){
					Categories.this.getMoreItems(firstVisibleItem, visibleItemCount, totalItemCount);	
				}
			
				imagesListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}
	
	/**
	 * Asks for the next page once the last visible row reaches the end of what is loaded. For
	 * example, with 10 items loaded out of 40, 6 visible and the first at 4, pos is 10, so the
	 * next online request starts at 10. In saved mode the adapter loads more from its own data in
	 * the same call, so the flag is set and cleared at once.
	 */
	private void getMoreItems(int firstVisibleItem, int visibleItemCount, int totalItemCount){
		
		if(categoryType == CATEGORY_TYPE_ONLINE){
			// More is fetched only while fewer items are loaded than getDataCount reports and the
			// start offset is still below the adapter's count.
			if(totalItemCount < cAdapter.getDataCount() && elementsFrom < cAdapter.getCount()){		
				
				int pos = firstVisibleItem + visibleItemCount;
				
				if (pos >= totalItemCount && !getMoreInProgress){	
					
					showFooter();
					
					getMoreInProgress = true;
					elementsFrom      = totalItemCount;
					
					// Only handlers longer than five characters are re-run, with marge true, so
					// the response is appended through parseCategoryMarged. The paging flag is
					// cleared in getDataToParse's success and failure callbacks.
					if(! currentHandler.equals("getPage_" + Settings.Handlers[Categories.HANDLER_ACTION]) &&
					   ! currentHandler.equals(null) && 
					     currentHandler.length()  > 5){						
						execAction(currentHandler, currentCategoryId, true, false);
					}
				}else {
		            getMoreInProgress = false; 
		        }
			}	
		}else{
			if(totalItemCount < cAdapter.getDataCount() &&    //Обьем загруженных данных меньше чем обьем доступных в БД
				elementsFrom  < cAdapter.getCount()){  //И кол-во данных освободить которые список меньше общего всех данных в БД
				
				int pos = firstVisibleItem + visibleItemCount;
				
				if (pos >= totalItemCount && !getMoreInProgress){

					showFooter();
					
					getMoreInProgress = true;
					// A zero item count keeps the previous start offset rather than going back to
					// 0.
					if (totalItemCount > 0){
						elementsFrom      = totalItemCount;
					}
					
					cAdapter.laodMoreFromParent(elementsFrom, elementsTo);
					getMoreInProgress = false;
					hideFooter();
				}else {
		            getMoreInProgress = false; 
		            hideFooter();
		        }
			}
		}
	}
	

	
	/**
	 * Keeps the history and the adapter on the same mode as this class, because the three branch
	 * on it separately.
	 */
	public void setCategoryType(int value){
		categoryType = value;
		mHistory.setFlag(value);
		cAdapter.setCategoryType(categoryType);
	}
	
	/**
	 * Parsing is posted to handler, so the rows change on the UI thread that lays the list out.
	 * Adapter refresh and title are posted after it. A hidden request
	 * restores handler, search value and category id from history, keeping the old id when the
	 * stored one is not positive.
	 */
	private void parseCategory(final String json, final boolean isHiddenRequest){

		// Clearing the saved search makes refreshDataFromBd reload the category instead of running
		// the old search again.
		savedSearch = null;
		handler.post(new Runnable() {			
			
			@Override
			public void run() {					
				jsonData           = json;
				
				cAdapter.parseCatgory(jsonData);
				try{
					if(isHiddenRequest){
						int categoryId =  cAdapter.getCategoryIdFromHistory();
						currentHandler = cAdapter.getHandlerFromHistory();
						currentCategoryId = categoryId>0 ?  categoryId : currentCategoryId;
						searchValue = cAdapter.getSearchValueFromHistory();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// Posted again so that the adapter refresh and the title run after the state
				// restored above.
				handler.post(new Runnable() {					
					@Override
					public void run() {
						cAdapter.notifyDataSetChanged();					
						refreshTitle();
					}
				});
				
				if(isHiddenRequest){
					toggleLoadingOverlayRevers(false, null);
				}else{
					toggleLoadingOverlay(false, null);
				}
				
				hideFooter();
				
				// Reports a page view named after the adapter's title.
				GTH.view("/" + cAdapter.getTitle());
			}
		});
	}
	
	/**
	 * Appends a further page to the rows already shown; called from the request callback when
	 * marge is true.
	 */
	private void parseCategoryMarged(final String json){	
			cAdapter.margeCatgory(json);
			cAdapter.notifyDataSetChanged();
	}
	
	public void execActionsWithData(String json){
		parseCategory(json, false);
	}
	
	public void setAdapterData(final String json){
		// Assigned before the post, whose task reads this value.
		jsonData = json;
		handler.post(new Runnable() {
			public void run() {
				cAdapter.setItemsData(jsonData);
				cAdapter.notifyDataSetChanged();
			}
		});
		
	}
	
	public void setSavedAdapterData(HashMap<Integer, CategoryItem> data){
		cAdapter.setSavedData(data);
	}
	
	/**
	 * Loads stored categories under pid at the given level into the adapter, reinstalls the scroll
	 * listener and swaps in the empty view when the adapter ends up with no rows. from and to are
	 * not passed on here.
	 */
	public void getCategoriesFromDB(int pid, int level, int from, int to){
		Debug.i(TAG, "getCategoriesFromDB id "+ pid + " lvl " + level+ " " + from + " to " + to);
		savedSearch = null;
		cAdapter.importFromParent(pid, level);
		cAdapter.notifyDataSetChanged();
		initScroller();
		
		if(cAdapter.getCount() == 0){
			bf.showListEmpty(template, "У вас еще нет сохраненных рецептов", false);
		}else{
			if(bf.isEmptyListShowing(template)){
				bf.hideListEmpty(template, true);
			}
		}

		toggleLoadingOverlay(false, null);
	}
	
	/**
	 * Searches the stored data. The current page is pushed onto the history first, and menu level
	 * 3 marks the results so that execAction does not push them onto the history later.
	 */
	public void getSearchInDB(final String searchText){

		String jsonTmp = "" + cAdapter.getHistoryData();
		if(! jsonTmp.equals(null) && ! jsonTmp.equals(""))
			mHistory.addCategoryToHistory(jsonTmp, currentHandler, searchValue, currentCategoryId);

		cAdapter.setMenuLvl(3);
		cAdapter.search(searchText);
		savedSearch = searchText;
		cAdapter.notifyDataSetChanged();
		toggleLoadingOverlay(false, null);
	}
	
	/**
	 * Like getCategoriesFromDB, but without the empty view and without reinstalling the scroll
	 * listener.
	 */
	public void getCategoriesFromDBWithoutHistory(int pid, int level, int from, int to){
		
		cAdapter.importFromParent(pid, level);
		cAdapter.notifyDataSetChanged();
		toggleLoadingOverlay(false, null);
	}
	
	public boolean isCategoryHistoryEnabled(){
		return ! mHistory.isCategoryHistoryEmpty();
	}	
	
	/**
	 * Runs a handler on categoryId. marge true appends the response to the shown page; fromParent
	 * true pushes the current page onto the history first, so Back can return to it. Handler and
	 * id are updated before the request so that paging and reload use the new ones.
	 */
	public void execAction(String currentHandlerLocal, int categoryId, boolean marge, boolean fromParent){
		String[] params = currentHandlerLocal.split("_");
		
		if(categoryType == CATEGORY_TYPE_ONLINE){
			String url = getRoute(params[HANDLER_ACTION], categoryId);
			if(url != null && ! url.equals(null)){
				// The action at Settings.Handlers[3] opens a recipe instead of loading a page;
				// online this needs bf.isOnline() to be true.
				if(params[HANDLER_ACTION].equals(Settings.Handlers[3])){
					if(bf.isOnline()){				
						buildRecipe(categoryId);
					}else{
						bf.say("История доступна только при подключении к сети интернет!");	
					}
				}else{				
					if( jsonData != null && ! jsonData.equals(null) && ! marge && fromParent){
						mHistory.addCategoryToHistory(jsonData, currentHandler, searchValue, currentCategoryId);
					}
					
					currentHandler = currentHandlerLocal;
					currentCategoryId = categoryId;
					Debug.i(TAG, "execActions ====> " + url);
					getDataToParse(url, params[HANDLER_ACTION], marge);
				}
			}else{
				bf.say("Ошибка получения данных. Попробуйте еще раз");
			}
		}else if(categoryType == CATEGORY_TYPE_SAVED){
		
			if(params[HANDLER_ACTION].equals(Settings.Handlers[3])){
				Debug.i(TAG, "buildRecipe");
				buildRecipe(categoryId);
			}else{				
				String jsonTmp = "" + cAdapter.getHistoryData();
				if(! jsonTmp.equals(null) && !jsonTmp.equals("") && cAdapter.getCurrentLevel() != 3)
					mHistory.addCategoryToHistory(jsonTmp, currentHandler, searchValue, currentCategoryId);	
				else 
					Debug.e(TAG, "HISTORY IS NULL! " + mHistory.length() );
				currentHandler = currentHandlerLocal;
				currentCategoryId = categoryId;
				// The level comes from the action's position in Settings.Handlers; see detectLvl.
				getCategoriesFromDB(categoryId, detectLvl(params[HANDLER_ACTION]), elementsFrom, elementsTo);
			}
		}	
	}
	
	/**
	 * Goes back one page: the overlay slides in, and when it has done so the stored JSON is read
	 * and parsed as a hidden request. Entries that are too short end with bf.exit(): saved mode
	 * needs more than 5 characters and online mode at least 10.
	 */
	public void execFromHistory() {
		
		if(isCategoryHistoryEnabled()){
			toggleLoadingOverlayRevers(true, new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					String jsonDataFromHistory = mHistory.getCategoryFromHistory();
					gList.setSelection(0);
					
					if(animationAutostart){
						toggleLoadingOverlayRevers(false, null);
					}
					
					if(categoryType == CATEGORY_TYPE_SAVED){
						if(jsonDataFromHistory.length() > 5){
							parseCategory(jsonDataFromHistory, true);
						}else{
							bf.exit();
						}
					}else{
						if(jsonDataFromHistory.length() < 10){
							bf.exit();
						}else{
							elementsFrom = 0;
							parseCategory(jsonDataFromHistory, true);
						}
					}
				}
			});
		
		}else{
			bf.say("Ошибка! История пуста!");
		}
	}
	
	/**
	 * With marge the response is appended and the paging flag released; a failure releases it too
	 * and resets the paging start. Otherwise the page is fully re-parsed.
	 */
	private void getDataToParse(String url,final String action, final boolean marge){

		client.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(final String response) {				
				Debug.w("getDataToParse =>", "" + response);			    	
				if(! marge ){
					parseCategory(response, false);
				}else{
					parseCategoryMarged(response);
					getMoreInProgress = false;
				}		
				hideFooter();
			}
			

			@Override
			public void onFailure(Throwable throwable, String content) {
				throwable.printStackTrace();
				bf.say("Ошибка получения данных. Попробуйте еще раз");
				toggleLoadingOverlayRevers(false, null);
				if(marge){
					// The page did not come, so the next scroll asks for it again.
					getMoreInProgress = false;
					elementsFrom = 0;
				}
				hideFooter();
			}			
		});
	}
	
	/**
	 * Builds the request URL for one of the five actions in Settings.Handlers. Actions 1 to 3 add
	 * the id as pid, actions 2 and 4 add the paging window, and action 4 sends searchValue instead
	 * of an id. Any other action gives null, which execAction reports as an error.
	 */
	private String getRoute(String actionFactory, int id){
		if(actionFactory.equals( Settings.Handlers[0] )){
    		return  "http://www.cookbook.example/get/api_v2/api.php?action=" + Settings.Handlers[0] + bf.getAppVersionInParam() ;
    		
    	}else if(actionFactory.equals(Settings.Handlers[1])) {
    		return  "http://www.cookbook.example/get/api_v2/api.php?action=" + Settings.Handlers[1] + "&pid=" + id + bf.getAppVersionInParam();
    		
    	}else if(actionFactory.equals(Settings.Handlers[2])) {
    		return  "http://www.cookbook.example/get/api_v2/api.php?action=" + Settings.Handlers[2] + "&pid=" + id + "&from="+elementsFrom+"&to="+elementsTo + bf.getAppVersionInParam(); 
    		
    	}else if(actionFactory.equals(Settings.Handlers[3])) {	
    		return "http://www.cookbook.example/get/api_v2/api.php?action="+Settings.Handlers[3]+"&pid="+id + bf.getAppVersionInParam();
    		
    	}else if(actionFactory.equals(Settings.Handlers[4])) {	
    		return "http://www.cookbook.example/get/api_v2/api.php?action="+Settings.Handlers[4]+"&value="+searchValue+"&from="+elementsFrom+"&to="+elementsTo + bf.getAppVersionInParam();
    		
    	}else {
    		return null;
    		
    	}
	}
	
	public View getPage(){
		return this.template;
	}
	
	/**
	 * Each cell's content description is its handler string and its view id is the id to act on.
	 * Recipe cells run at once; any other cell first slides the overlay in and then starts from
	 * the top with elementsFrom 0.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

		if( view.getContentDescription().equals("recipe_getRecipe") ||
			view.getContentDescription().equals("page_getRecipe") ){	
			execAction( ""+view.getContentDescription(), view.getId(), false, true);
		} else {
			toggleLoadingOverlay(true, new AnimationListener() {					
						
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
									
						gList.setSelection(0);
						elementsFrom = 0;
						execAction( ""+view.getContentDescription(), view.getId(), false, true);
						if(animationAutostart){
							toggleLoadingOverlay(false, null);
						}
				}	
			});
		}
	}
	
	/**
	 * Fades the overlay in or out on the UI thread. When no listener is given, the default one
	 * runs when the animation ends; a hide starts only while the overlay is visible.
	 */
	public void toggleLoadingOverlay(final boolean show, AnimationListener animListener){		
		
		if(animListener == null){
			animListener = defaultAListener;
		}
		
		final RelativeLayout overlay = (RelativeLayout) parentView.findViewById(R.id.loadingOverlay);		

		final Animation slideFromLeft = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fadein);
		final Animation slideToLeft = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fadeout);
	
		slideFromLeft.setFillAfter(true);			
		slideFromLeft.setAnimationListener(animListener);
		slideToLeft.setAnimationListener(animListener);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {				
				if(show){
					overlay.startAnimation(slideFromLeft);
					overlay.setVisibility(View.VISIBLE);
				}else{
					if (overlay.getVisibility() == View.VISIBLE){
						overlay.startAnimation(slideToLeft);
					}else if (overlay.getVisibility() == View.VISIBLE){
						animationAutostart = true;
					}
				}
			}
		});		
	}
	
	/**
	 * Same as toggleLoadingOverlay but with the fadeinl and fadeoutl animations, used for history
	 * replays; a show starts only while the overlay is not visible.
	 */
	public void toggleLoadingOverlayRevers(final boolean show, AnimationListener animListener){		
		
		if(animListener == null){
			animListener = defaultAListener;
		}
		
		final RelativeLayout overlay = (RelativeLayout) parentView.findViewById(R.id.loadingOverlay);		

		final Animation slideFromLeft = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fadeinl);
		final Animation slideToLeft = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fadeoutl);		
		
		slideFromLeft.setFillAfter(true);			
		slideFromLeft.setAnimationListener(animListener);
		slideToLeft.setAnimationListener(animListener);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {				
				if(show){
					if (overlay.getVisibility() != View.VISIBLE){
						overlay.startAnimation(slideFromLeft);
						overlay.setVisibility(View.VISIBLE);
					}
				}else{
					if (overlay.getVisibility() == View.VISIBLE){
						overlay.startAnimation(slideToLeft);
					}else if (overlay.getVisibility() == View.VISIBLE){
						animationAutostart = true;
					}
				}
			}
		});		
	}
	

	
	/**
	 * Opens the recipe screen with the recipe id as a string, the adapter's current pid and
	 * whether the recipe is online or stored, using the same slide animations as the history
	 * overlay.
	 */
	private void buildRecipe(int recipeId){
		Intent recipeIntent = new Intent(activity, RecipesActivity.class);					
		recipeIntent.putExtra(Recipes.EXTRA_FLAG_RECIPE_ID, ""+recipeId);
		recipeIntent.putExtra(Recipes.EXTRA_FLAG_RECIPE_CATEGORY_ID, cAdapter.getCurrentPid());
		recipeIntent.putExtra(Recipes.EXTRA_FLAG_RECIPE_TYPE, categoryType == CATEGORY_TYPE_ONLINE ? Recipes.ONLINE_TYPE : Recipes.OFFLINE_TYPE);
		activity.startActivity(recipeIntent);
		activity.overridePendingTransition(R.anim.fadeinl, R.anim.fadeoutl );		
	}

	public void setMainMenu(MainMenu mainMenu) {
		mMenu = mainMenu;
	}

	@Override
	public void CategoriesAdapterOnContentChange(String title) {
		if(mMenu != null){
			Debug.i(TAG, "Set title " + title);
			mMenu.setTitleText(title);
		}
	}
	
	public void refresh(){
		gList.setNumColumns(getNumColumns());
		cAdapter.notifyDataSetChanged();			
	}
	
	/**
	 * Passes the display width, the 200 dp minimum and the DPI to the calculator; index 1 of the
	 * result becomes the cell width and index 0 the column count, which is used only when
	 * bf.getListType() is not 0, otherwise the grid has one column.
	 */
	private int getNumColumns(){
		int[] wParams = bf.elementWidthCalculator(bf.getDisplayParams("width"), minElWidth, bf.getDisplayDPI());					
		elWidth = wParams[1];
		int numCols = bf.getListType() != 0 ?  wParams[0] : 1;
		return numCols;		
	}
	
	public void onPause(){
		 if(cAdapter != null){
			 cAdapter.close();
		 }
	}
	
	/**
	 * Reopens the adapter closed in onPause and clears the paging flag. getChildCount counts only
	 * the laid-out cells, so paging resumes from that number; for example 8 cells on screen gives
	 * a start of 8.
	 */
	public void onResume(){
		 if(cAdapter != null){
			 cAdapter.reloadAdapter();
		 }
		this.getMoreInProgress = false;
		this.elementsFrom = gList.getChildCount();
	}
	
	public void onDestroy(){
		mHistory.onDestroy();
		bf.destroy();
	}
	
	/**
	 * Reconnects the adapter and shows the saved data again: a search stays a search, otherwise
	 * the current category reloads at the adapter's level.
	 */
	public void refreshDataFromBd(){
		cAdapter.refreshConnection();
		if(savedSearch != null){ cAdapter.search(savedSearch); cAdapter.notifyDataSetChanged(); return; }
		this.getCategoriesFromDB(currentCategoryId, cAdapter.getCurrentLevel(), elementsFrom, elementsTo);
	}
	
	/**
	 * Starts a search for value from its first item. The handler "Searching_" plus
	 * Settings.Handlers[4] splits into an action that getRoute maps to the search URL carrying
	 * this value.
	 */
	public final void setSearchingParams(String value){
		searchValue = value;
		elementsFrom = 0;		
		execAction(HANDLER_SEARCHING + "_" + Settings.Handlers[Categories.HANDLER_SEARCHING_POS],currentCategoryId, false, true);
		initScroller();
	}
	
	/**
	 * In saved mode a title shorter than 2 characters is replaced by the saved-recipes string
	 * resource.
	 */
	public void refreshTitle(){
		if(mMenu!= null){
			String title = cAdapter.getTitle();
			
			if(categoryType == CATEGORY_TYPE_SAVED && title.length() < 2){
				mMenu.setTitleText(activity.getResources().getString(R.string.menu_item_saved_recipes));
			}else{
				mMenu.setTitleText(title);
			}
		}
	}

	/**
	 * Maps an action to a level one above its index; for example the action at
	 * Settings.Handlers[2] gives level 3, and an unknown action gives -1.
	 */
	private int detectLvl(String handler) {
		for(int i = 0; i < Settings.Handlers.length; i++){
			if(Settings.Handlers[i].equals(handler)){
				return i+1;
			}
		}
		return -1;
	}

	/**
	 * The home button is shown only while there is a category history to go back to.
	 */
	private void checkHomeButton(){
		if(isCategoryHistoryEnabled()){
			parentView.findViewById(R.id.button_go_home).setVisibility(View.VISIBLE);		
		}else{
			parentView.findViewById(R.id.button_go_home).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reloads from the first item: online mode rebuilds the handler the same way as the reset
	 * button, and saved mode reads the data again through refreshDataFromBd.
	 */
	public void reload(){
		this.elementsFrom = 0;
	
		if(categoryType == CATEGORY_TYPE_ONLINE){
			if(currentHandler.length() == 0){
				currentHandler = Settings.Handlers[HANDLER_TYPE];
			}
			
			String currentHandlerFixed = currentHandler;
			if(!currentHandler.contains("_")){
				currentHandlerFixed = "page_" + currentHandler;
			}
			
			Debug.i(TAG, "RELOAD PAGE " + currentHandlerFixed);
			
			execAction(currentHandlerFixed , currentCategoryId, false, false);
		}else{
			refreshDataFromBd();
		}
	}
	
	/**
	 * Puts the footer layout into its holder in the grid template, hidden until paging starts.
	 */
	private void buildFooter(){
		View footerTamplate = bf.getTemplate(R.layout.footer);
		footer = (LinearLayout) template.findViewById(R.id.footer_holder);
		footer.setVisibility(View.GONE);
		if( footer != null) {
			footer.removeAllViews();
		    footer.addView(footerTamplate);
		}
	}
	
	/**
	 * Shows the footer with a slide-up only when it is not already visible, so repeated scroll
	 * events do not restart the animation.
	 */
	private void showFooter(){
		
		if(footer != null && footer.getVisibility() != View.VISIBLE){
			Animation an = bf.getAnimation(R.anim.y_slideup);
			final LinearLayout fFooter = footer;
			
			an.setFillAfter(true);	
			fFooter.setVisibility(View.VISIBLE);
			fFooter.startAnimation(an);
		}	
	}
	
	/**
	 * Slides a visible footer down on the UI thread and sets it to GONE only when the animation
	 * ends, so it can be seen leaving.
	 */
	private void hideFooter(){
		if(footer != null && footer.getVisibility() == View.VISIBLE){			
			
			final Animation an = bf.getAnimation(R.anim.y_slidedown);
			final LinearLayout fFooter = footer;
			
			an.setAnimationListener(new AnimationListener() {				
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {					
					fFooter.setVisibility(View.GONE);
				}
			});
			
			an.setFillAfter(true);		
			handler.post(new Runnable() {				
				@Override
				public void run() {
					fFooter.startAnimation(an);				
				}
			});	
		}	
	}
}
