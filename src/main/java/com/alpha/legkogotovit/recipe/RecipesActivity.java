/*
 * Shows one recipe at a time in a paging view and lets the user move to the previous or next
 * recipe in its category, jump to any recipe from a sliding quick list, save or delete it, and
 * reach the app menus. onCreate reads the recipe id, type and category from the intent; after a
 * short delay init builds the menu, pager, buttons and panel, then changeRecipe loads the first
 * recipe. changeRecipe fetches a recipe from the recipe API when it is online, or reads it from
 * the local RecipeAdapter when it is offline, and parseRecipe draws it into the current pager
 * page. Swipes reach changeRecipe through onPageSelected, and the bottom buttons imitate swipes
 * with fake drags. Shared state includes the busy flag asyncActionsStatus, the first-render flag
 * _state, the guard _fake and the list of quick-list positions already requested in loadedIndex.
 */
package com.alpha.legkogotovit.recipe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.custom.elements.CustomViewPager;
import com.alpha.legkogotovit.help.HelpController;
import com.alpha.legkogotovit.images.loader.DefaultImageLoader;
import com.alpha.legkogotovit.ingredient.IngredientsShare;
import com.alpha.legkogotovit.items.ActionItem;
import com.alpha.legkogotovit.items.ParsedRecipe;
import com.alpha.legkogotovit.menu.MainMenu;
import com.alpha.legkogotovit.menu.MainMenuOnClickListener;
import com.alpha.legkogotovit.menu.MenusResourses;
import com.alpha.legkogotovit.recipes.favorites.FavoritesController;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.timer.TimersActivity;
import com.alpha.legkogotovit.tools.Debug;
import com.alpha.legkogotovit.tools.GoogleTrackerHelper;
import com.alpha.legkogotovit.tools.Panel;
import com.alpha.legkogotovit.tools.QuickAction;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipesActivity extends FragmentActivity implements Settings,View.OnLongClickListener,MainMenuOnClickListener,Panel.OnPanelListener{

	/**
	 * Actions compared with equals in changeRecipe; any other string matches no branch and leaves
	 * the requested id empty.
	 */
	public static String CHANGE_RECIPE_ACTION_NEXT  = "next";
	public static String CHANGE_RECIPE_ACTION_PREV  = "prev";
	public static String CHANGE_RECIPE_ACTION_BY_ID = "byId";
	/**
	 * Menu item that checkBaseParams disables while the keep-screen-on preference is set and
	 * enables otherwise.
	 */
	private int                display_control_menu_item  = MenusResourses.MENU_ID_BRIGHTNESS_HANDLER;
	/**
	 * Font size index from 0 to 3, set in onResume from the font size preference; it is static, so
	 * the value from the most recently resumed instance is the one read through the class.
	 */
	public static int          textSize                 = 0;
	/**
	 * Set to this activity in onCreate; being static, it keeps referring to the last created
	 * instance.
	 */
	public static Context context;
    private HelpController      hController;
	private GoogleTrackerHelper GTH;
	private View                contentV;
	private Handler             h;
	private MainMenu            mMenu;
	private BaseFuncExtended    bf;
	private Recipes             recipes;
	private SaveController      saveController;
	private AsyncHttpClient     client;
	private LinearLayout        recipeBlock;
	private LinearLayout        fastRList;
	private DefaultImageLoader  dImageLoader;
	private List<Map<String, String>>           listMenuData;
	/**
	 * onPageSelected only reacts to a page change while this is true; parseRecipe clears it just
	 * before its own setCurrentItem and sets it again right after.
	 */
	private boolean _fake            = true;
	/**
	 * True while the next parsed recipe must also reset the pager page count and build the quick
	 * list; it starts true, a quick-list click sets it again, and every parse clears it.
	 */
	private boolean _state		     = true;
	/**
	 * Busy flag, set before a recipe request or a home request starts. While it is set, prev, next
	 * and by-id changes are refused with a wait message. onSuccess and onFailure of a recipe
	 * request clear it, and so does cancelling with back.
	 */
	private boolean asyncActionsStatus     	= false;
	/**
	 * False while the quick-list panel is open; bottomMenuHandler ignores every bottom button
	 * until the panel closes and it becomes true again.
	 */
	private boolean bottomMenuVisibleStatus = true;
	private boolean recipeTypeIsOnline 		= false;
	/**
	 * Last scroll direction of the quick list, true when scrollX grew; parseMenuListData moves its
	 * target item one step in that direction.
	 */
	private boolean scrollingWay            = false;
	/**
	 * allRecipesCount holds the count from the first online response and then never changes;
	 * currentView is the pager position last handled; scrollCheckLvl and startScrollPosition drive
	 * the checkScroll poll; newRecipeId holds the id for a by-id or offline load.
	 */
	private int currentCatId,
				allRecipesCount             =0,
				currentView                 = 0,
				scrollCheckLvl              = 0,
				startScrollPosition         = 0,
				elementWidth,
				newRecipeId                 = -1;

	/**
	 * Quick-list positions already requested. searchInLoadedIndex appends to it, it may hold
	 * duplicates, and destroy clears it.
	 */
	private List  loadedIndex 		    = new ArrayList();
	private QuickAction          mQuickAction;
	/**
	 * Current recipe. buildRecipe first sets it to an empty one carrying only the category and
	 * online flag, so the first request has a category id; each response then replaces it.
	 */
	private ParsedRecipe         recipe 	=  null;
	private RecipeModel          recipeModel=  null;
	private CustomViewPager      mViewPager;
	private RecipeFragmentAdapter collectionPagerAdapter;
	private RecipeAdapter        rAdapter;
	private Panel                listPanel;
	private String TAG = "RecipesActivity";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		  context 	         = this;
		  bf 			     = new BaseFuncExtended(this);
		  client             = new InternetConnection().getInstance();   
		  contentV 			 = bf.getTemplate(R.layout.activity_recipe); 
		  setContentView(contentV);
		 
		  hController        = new HelpController (bf, contentV);
		  h 			     = new Handler();                 	
      	  GTH 	    	     = new GoogleTrackerHelper(this);
      	  dImageLoader       = new DefaultImageLoader(this);
      	  recipeModel        = new RecipeModel(bf);
      	  collectionPagerAdapter = new  RecipeFragmentAdapter(getSupportFragmentManager());
      	  // Integer.parseInt throws if the id extra is missing or not numeric, so callers must
      	  // pass it as a numeric string.
      	  final int recipeId = Integer.parseInt(this.getIntent().getStringExtra(Recipes.EXTRA_FLAG_RECIPE_ID));
      	  rAdapter      = new RecipeAdapter(context,recipeId);
      	  GTH.view("/RecipeActivity");
      	  
      	  recipeBlock      = (LinearLayout) findViewById(R.id.recipeShow);
      	  fastRList        = (LinearLayout) findViewById(R.id.menuList); 
      	  
      	  // The type extra must be present, because equals is called on it; any value other than
      	  // the offline type counts as online.
      	  if(this.getIntent().getStringExtra(Recipes.EXTRA_FLAG_RECIPE_TYPE).equals(Recipes.OFFLINE_TYPE))
      		  recipeTypeIsOnline = false;
      	  else
      		 recipeTypeIsOnline = true;
      	  
      	  currentCatId          = this.getIntent().getIntExtra(Recipes.EXTRA_FLAG_RECIPE_CATEGORY_ID, -1);
      	  
      	  // init and the first by-id load run on this handler 200 ms after onCreate, then through
      	  // one more post. mMenu, mViewPager, listPanel and the click handlers stay null until
      	  // then, so code that can run earlier, such as onResume, has to check for null.
      	  h.postDelayed(new Runnable() {
  			@Override
  			public void run() {
  				h.post(new Runnable() {
  					@Override
  					public void run() {
  						init();
  				    	changeRecipe(RecipesActivity.CHANGE_RECIPE_ACTION_BY_ID,recipeId);
  					}
  			    });
  			}
  		  },200);
    	// Offline recipes are already stored, so the save button shows the delete image;
    	// bottomMenuHandler makes the same online/offline choice when it is tapped.
    	if(!recipeTypeIsOnline)   
    		((ImageView) contentV.findViewById(R.id.button_save_recipe)).setImageResource(R.drawable.button_delete_recipe);
	}
	
	
	/**
	 * Order matters: changeRecipe, which runs right after this, reads mViewPager, listPanel, mMenu
	 * and recipe, and these are all set here.
	 */
	private void init(){

		buildMainMenu();
		initViewPager();
		buildRecipe();
		bindButtons();
		initListPanel();
		hController.listen(HelpController.EVENT_OPEN_RECIPE);
	}
	
	private void buildMainMenu(){
		
	 	mMenu 		=  new MainMenu(this);
	 	mMenu.setFlag(Recipes.RECIPE_FLAG_OFFLINE_RECIPE);
	 	mMenu.setParentView(contentV);
	 	
        // Online and offline recipes get different menu contents from the same menu resource
        // group.
        if(recipeTypeIsOnline)
        	 mMenu.setAdapter(bf.getMenu(MenusResourses.MENU_FOR_RECIPES_MENU,Recipes.RECIPE_FLAG_ONLINE_RECIPE));
        else
		     mMenu.setAdapter(bf.getMenu(MenusResourses.MENU_FOR_RECIPES_MENU,Recipes.RECIPE_FLAG_OFFLINE_RECIPE));
	       
		mMenu.setOnClickListener(this);
		mMenu.init();
		mMenu.buildTitle(this,R.string.app_name);
		mMenu.setIsTouched(false);
	}
	
	/**
	 * An offscreen limit of 1 keeps the pages on each side of the current one alive, so
	 * parseRecipe can find them by their position tag and show their preloader.
	 */
	private void initViewPager(){
	     mViewPager    = (CustomViewPager) findViewById(R.id.pager);
		 mViewPager.setOffscreenPageLimit(1);
	     mViewPager.setAdapter(collectionPagerAdapter);
	     // The pager was laid out before init(): setAdapter alone leaves it waiting for a layout
	     // pass, and until one runs the first parseRecipe finds no page views.
	     mViewPager.requestLayout();
	     mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(final int position) {
			  // Waits 200 ms and then compares the new position with currentView to pick a
			  // direction. For example, moving from 3 to 4 shows the preloader on page 3, sets
			  // currentView to 4 and asks for the next recipe. Equal positions do nothing.
			  h.postDelayed(new Runnable() {
				@Override
				public void run() {

				   if(position > currentView && _fake == true) {
					  showPreloader(mViewPager.findViewWithTag(currentView));
					  currentView = position;
					  changeRecipe(RecipesActivity.CHANGE_RECIPE_ACTION_NEXT,0);
			    	 }
			    	 else if(position < currentView  && _fake == true) {
				      showPreloader(mViewPager.findViewWithTag(currentView));
				      currentView = position;
				      changeRecipe(RecipesActivity.CHANGE_RECIPE_ACTION_PREV,0);
			          }			
				}
			 },200);
			}
			 
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			
			}
		 });
	}
	 
	private void buildRecipe(){
		
	 // Placeholder recipe, so that changeRecipe can read the category, online flag and position
	 // before any data arrives.
	 recipe 		  = recipeModel.getEmptyRecipe();
	 recipe.setCatId(currentCatId);
	 recipe.setIsOnline(recipeTypeIsOnline);

	 }
	
	private void bindButtons(){
		
		final ImageView buttonToPrev  = (ImageView) findViewById(R.id.button_to_prev_recipe);
		final ImageView buttonToNext  = (ImageView) findViewById(R.id.button_to_next_recipe);
		final ImageView buttonGoHome  = (ImageView) findViewById(R.id.button_go_home);
		final ImageView buttonSaveRecipe  = (ImageView) findViewById(R.id.button_save_recipe);
		
		// All four bottom buttons go to bottomMenuHandler, which tells them apart by view id.
		buttonToPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			   bottomMenuHandler(view);
			}
		});
		
		buttonToNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			   bottomMenuHandler(view);
			}
		 });
		
		buttonGoHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			   bottomMenuHandler(view);
			}
		 });

		buttonSaveRecipe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			   bottomMenuHandler(view);
			}
		 });
		
		// One controller per screen: bf.showAlert keeps the first favorites dialog it was given.
		final FavoritesController favorites = new FavoritesController(this, bf);
		final ImageView buttonAddToFavorite = (ImageView) findViewById(R.id.button_add_to_favorite);
		buttonAddToFavorite.setVisibility(View.VISIBLE);
		buttonAddToFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			   // Adds whichever recipe is current at tap time, since recipe is read inside the
			   // listener.
			   favorites.addRecipeToFavorite(recipe);
			}
		 });
	}
	
	/**
	 * This activity becomes the panel listener, so opening the panel locks paging and the menu,
	 * and closing it unlocks them (see onPanelOpened and onPanelClosed).
	 */
	private void initListPanel(){
		  
		listPanel = (Panel) findViewById(R.id.bottomFasMenu);
	      listPanel.setOnPanelListener(this);
	      listPanel.setFocusable(false);  
	}
	
	/**
	 * Recursively detaches background drawables and removes child views. AdapterView is skipped
	 * because its removeAllViews throws UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null)
	      view.getBackground().setCallback(null);
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	        unbindDrawables(((ViewGroup) view).getChildAt(i));
	      ((ViewGroup) view).removeAllViews();
	    }
	  }
	
	/**
	 * Appends range consecutive positions starting at index, with no duplicate check; for example
	 * (0, 10) appends 0 through 9.
	 */
	public void addToLoadIndex(int index,int range){

		for(int i=0;i<range;i++)
		   this.loadedIndex.add(index+i);	
	}
	
	/**
	 * Called after the panel opens or closes, and follows the panel's current state. fillAfter
	 * keeps the controls where the slide ends, so they stay hidden until the opposite slide runs.
	 */
	public void bottomMenuControl(){
		
		final ImageView buttonToPrev  = (ImageView) findViewById(R.id.button_to_prev_recipe);
		final ImageView buttonToNext  = (ImageView) findViewById(R.id.button_to_next_recipe);
	    final ImageView buttonGoHome  = (ImageView) findViewById(R.id.button_go_home);
	    final ImageView buttonSaveRecipe  = (ImageView) findViewById(R.id.button_save_recipe);
		final ImageView buttonFastMenu    = (ImageView) findViewById(R.id.handlerm);
		final RelativeLayout palceBottomIndicators = (RelativeLayout) findViewById(R.id.bottomIndicators);
		final RelativeLayout backgroundMenu  = (RelativeLayout) findViewById(R.id.menuBackground);
		
		final Animation animationSlideDown = AnimationUtils.loadAnimation(this,
               R.anim.slidedown);
        final Animation animationSlideUp = AnimationUtils.loadAnimation(this,
               R.anim.slideup); 
        
        animationSlideDown.setFillAfter(true);
        animationSlideUp.setFillAfter(true);
     
		// Panel open: the bottom controls slide away and bottomMenuVisibleStatus turns false,
		// which makes bottomMenuHandler ignore taps. Only the handle's icon changes; the handle
		// itself is not animated.
		if(listPanel.isOpen()){
			
			  buttonToPrev.startAnimation(animationSlideDown);
			  buttonToNext.startAnimation(animationSlideDown);
			  buttonGoHome.startAnimation(animationSlideDown);
			  buttonSaveRecipe.startAnimation(animationSlideDown);
			  backgroundMenu.startAnimation(animationSlideDown);
			  palceBottomIndicators.startAnimation(animationSlideDown);
			  buttonFastMenu.setImageResource(R.drawable.button_arrow_down);
			 
			  bottomMenuVisibleStatus = false;
		}else {
			 
			  bottomMenuVisibleStatus = true;

			  buttonToPrev.startAnimation(animationSlideUp);
			  buttonToNext.startAnimation(animationSlideUp);
			  buttonGoHome.startAnimation(animationSlideUp);
			  buttonSaveRecipe.startAnimation(animationSlideUp);
			  backgroundMenu.startAnimation(animationSlideUp);
			  palceBottomIndicators.startAnimation(animationSlideUp);
			  buttonFastMenu.startAnimation(animationSlideUp);
			  buttonFastMenu.setImageResource(R.drawable.button_arrow_up);
		   }
	}
	
	/**
	 * Dispatches a bottom button by view id. Taps are ignored while the controls are hidden or the
	 * main menu is open, and every exception is printed and swallowed.
	 */
	public void bottomMenuHandler(final View view){

	try{
		final ImageView buttonToPrev  = (ImageView) findViewById(R.id.button_to_prev_recipe);
		final ImageView buttonToNext  = (ImageView) findViewById(R.id.button_to_next_recipe);
	    final ImageView buttonGoHome  = (ImageView) findViewById(R.id.button_go_home);
	    final ImageView buttonSaveRecipe  = (ImageView) findViewById(R.id.button_save_recipe);

	       if(bottomMenuVisibleStatus){
	   
	    	   if(bf != null)
	    		  bf.hapticVibrate();
		   
		   if(mMenu.isOpened())
			     return;
		  
		 if(view.getId() == buttonToPrev.getId()){
			 
			if(asyncActionsStatus || !mViewPager.isPagingEnabled()) return;
	           // A positive fake drag of width/1.4 moves the pager back one page; on a 720 px
	           // screen that is about 514 px. onPageSelected then asks for the previous recipe, so
	           // this path never calls changeRecipe itself.
	           int width  = bf.getDisplayParams("width")/1;
	           mViewPager.beginFakeDrag();
	           mViewPager.fakeDragBy(width/1.4f); 
	           mViewPager.endFakeDrag();
	         }
	    		
	       else if(view.getId() == buttonToNext.getId()){
	    	   
	    	if(!mViewPager.isPagingEnabled()) return;
		    	
	    	if(asyncActionsStatus) return;
		    	  
	           // Same as the previous-button case, but with a negative drag, so the pager goes
	           // forward and onPageSelected asks for the next recipe.
	           int width  = -bf.getDisplayParams("width")/1;
		       mViewPager.beginFakeDrag();
		       mViewPager.fakeDragBy(width/1.4f); 
		       mViewPager.endFakeDrag();
		   
	    	}else if(view.getId() == buttonGoHome.getId()){

	    		  // With no connection it goes home without data; if a request is already running
	    		  // it only shows the wait message. Otherwise the busy flag is set before the home
	    		  // request starts.
	    		  if(asyncActionsStatus || !bf.isOnline()){
	    		  if(!bf.isOnline()){
	    			  bf.say("Интернет соединение отсутствует. Доступны только сохраненные рецепты");
                      bf.goHome(null);
	    		    }else
	    		      bf.say("Идет загрузка, подождите");
	    		     
	    		    return;
	    		    }
	    		asyncActionsStatus = true;
	    		goHome();
		    }else if(view.getId() == buttonSaveRecipe.getId()){
		    	
		    	if(recipeTypeIsOnline)
			       saveRecipe();
		    	else
		    	   deleteRecipe(recipe.getRecipeId());
        }
	 }
		 
    }catch(Exception e){ e.printStackTrace(); }
}
	
	/**
	 * Resolves the recipe id to show from the action and then loads that recipe. Online paging
	 * stays locked while the request is in flight. Next and previous are refused at the ends of
	 * the category and while the panel or menu is open.
	 */
	public void changeRecipe(final String action,int nRecipeId){

	  newRecipeId = nRecipeId;
	  String recipeId = "";
	  
	  // Online paging is blocked until a response arrives; onSuccess and onFailure turn it back on.
	  if(recipeTypeIsOnline)
	     mViewPager.setPagingEnabled(false);
	  
	  // The Recipes renderer is created once and reused; on later calls its previous ad is
	  // destroyed before new content arrives.
	  if(recipes == null)
		 recipes = new Recipes(dImageLoader,contentV,bf);
	  else recipes.destroyAd();
	  
	  if(action.equals(CHANGE_RECIPE_ACTION_NEXT)){
		  
		        // Online next works only with the panel and menu closed and the position below
		        // count-1. The id then comes from the recipe data, and the call is refused while
		        // busy.
		        if(recipeTypeIsOnline && listPanel.isOpen() == false && 
		        recipe.getRecipePosition() < (recipe.getCount()-1) && mMenu.isOpened() == false){
		        	if(!asyncActionsStatus)
		        	   recipeId =  recipe.getNextRecipeId();
		        	else { bf.say("Идет загрузка, подождите"); return; }
		        }else{

		        	// Online requests that fail the check above, and offline requests at the last
		        	// position, end here with the last-recipe message and paging unlocked.
		        	// Offline, position 2 of 5 moves to 3 and takes its id from listMenuData entry
		        	// 3, while position 4 of 5 stops here.
		        	if(recipeTypeIsOnline || (recipe.getRecipePosition() >= recipe.getCount()-1) || 
		        			    listPanel.isOpen() || mMenu.isOpened()){
		       		bf.say("Это последний рецепт в разделе");
		       		mViewPager.setPagingEnabled(true); 
		       		return;
		           }
		           recipe.incrementRecipePosition();
		           recipeId = ""+listMenuData.get(recipe.getRecipePosition()).get(Recipes.EXTRA_FLAG_RECIPE_ID);
				}
			
		   }else if(action.equals(CHANGE_RECIPE_ACTION_PREV)){

			   // Mirrors the next case: online previous needs a position above 0, plus a closed
			   // panel and menu.
			   if((recipe.getRecipePosition()-1) >= 0 && recipeTypeIsOnline && listPanel.isOpen() == false && mMenu.isOpened() == false){
				  if(!asyncActionsStatus)
				     recipeId = recipe.getPrevRecipeId();
				  else { bf.say("Идет загрузка, подождите"); return; }
			    }else{

			    	// Mirror of the "next" case for the first recipe. Paging is re-enabled here,
			    	// as in the "next" case.
			    	if((recipe.getRecipePosition()-1) < 0  || recipeTypeIsOnline || listPanel.isOpen() || mMenu.isOpened()){
			        	bf.say("Это первый рецепт в разделе");
			    		mViewPager.setPagingEnabled(true);
			            return;
			    	    }
			    	  
			            recipe.decrementRecipePosition();
			            recipeId = ""+listMenuData.get(recipe.getRecipePosition()).get(Recipes.EXTRA_FLAG_RECIPE_ID);
			    }
		   }else if(action.equals(CHANGE_RECIPE_ACTION_BY_ID)){
			   // By-id loads are refused while busy; otherwise newRecipeId becomes the id
			   // requested.
			   if(asyncActionsStatus){ Debug.e(TAG,"Connection Busy"); bf.say("Идет загрузка, подождите");return;}
			   recipeId = ""+newRecipeId;
		  }
	
	// The source depends on the current recipe, not on the action: its offline check picks a
	// network request or a local read.
	if(!recipe.checkIsOffline()){
	
	// The request carries the resolved id and the current category; if no action matched, the id
	// is empty.
	String page  = "http://www.cookbook-api.example/get/api_v2/api.php?action=getRecipe&pid="+recipeId+"&catId="+recipe.getCatId();
		    page += bf.getAppVersionInParam();
		    asyncActionsStatus = true;
		    Debug.i("ChangeRecipe===>",""+page);
			client.get(page, new AsyncHttpResponseHandler() {
		    
		    @Override
		    public void onSuccess(String response) {
		    
		     if(mViewPager != null)
		       mViewPager.setPagingEnabled(false);
		    	 
		    	asyncActionsStatus = false;
		    	// The response replaces the whole recipe. Only the first response sets
		    	// allRecipesCount, and _state is cleared after the first parse, so later responses
		    	// skip the pager and list reset.
		    	recipe = recipeModel.parseJSON(response);
		    	if(allRecipesCount == 0)
		    	   allRecipesCount = recipe.getCount();
		    	parseRecipe(_state);
		    	_state = false;
		    	if(mViewPager != null)
			    mViewPager.setPagingEnabled(true);
		   	    Debug.i(TAG,response);
		    }
		    
		    @Override
		    public void onFailure(Throwable e, String response) {
		    	// A failed request clears the busy flag and unlocks paging. The recipe and pages
		    	// stay as they were.
		    	asyncActionsStatus = false;
		    	if(mViewPager != null)
		          mViewPager.setPagingEnabled(true);
		    	e.printStackTrace();			
		      }
		   });
		}else{
			
			// Offline path. After 500 ms a fresh RecipeAdapter reads the recipe and its category
			// list, refreshing listMenuData, which the offline next and previous steps index by
			// position. The adapter is closed after the parse.
			newRecipeId = bf.String2int(recipeId);
			Debug.i(TAG,"GET OFFLINE RECIPE");
			h.postDelayed(new Runnable() {
			 @Override
			 public void run() {
				RecipeAdapter offlineAdapter = new RecipeAdapter(getApplicationContext(),newRecipeId);
				recipe         = offlineAdapter.getRecipe();
	            listMenuData   =  offlineAdapter.getListMenuData(recipe.getCatId());
	            parseRecipe(_state);
	            _state       = false;
	            offlineAdapter.close();
			    }
		     },500);
	      }
    }
	
	/**
	 * Applies the keep-screen-on preference to the window. The brightness item only matters while
	 * the screen can turn off, so it is disabled while the preference is on. onResume runs this
	 * before init, when mMenu may still be null.
	 */
	public void checkBaseParams(){
		
		if(bf.getFromSettings(R.string.pref_screen_on, false)){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(mMenu != null && mMenu.isTemplated())
			   mMenu.disableItem(display_control_menu_item);
		}else{
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(mMenu != null && mMenu.isTemplated())
			mMenu.enableItem(display_control_menu_item);
		 }
		
	}
	
	public void creatListThread(){
	    // Handler() binds to the calling thread's looper, so the new thread only posts
	    // createListMenu back onto this thread, after the current message.
	    final Handler threadHandler  = new Handler();
	    Thread threadTimer = new Thread(new Runnable() {
	      public void run() {
	    	threadHandler.post(new Runnable() {
	          public void run() {
	        	  try{
					createListMenu();
				} catch (JSONException e) {
					if(bf != null) bf.say("Ошибка создания списка рецептов");
				}
	          }
	        });
	      }
	    });
	    threadTimer.start();
	  }
	
	/**
	 * Inflates one quick-list row per recipe in the category. Each row's view id is the recipe id,
	 * and parseRecipe, parseMenuListData and the click handler all look rows up by that id.
	 */
	public boolean createListMenu() throws JSONException {
			 
			LayoutInflater inflater;
		    inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            JSONObject     recipeEntry;
            View child; 
        	      for(int i = 0; i < recipe.getCount();i++){
        	    	  child = inflater.inflate(R.layout.fast_recipe_menu_item, null);
        	    	  
         			// Online rows are created empty and get their title and image later from
         			// parseMenuListData; the current recipe's row is marked gray and tagged
         			// "Gray".
         			if(recipe.checkIsOffline() == false){
         				  recipeEntry = recipe.getIdFromAllRecipes(i);
         				
         				  child.setId(Integer.parseInt(recipeEntry.getString("id")));
         				 					 
       					 if((recipe.getRecipeId() == Integer.parseInt(recipeEntry.getString("id")))){ 
       					        child.setBackgroundResource(R.drawable.gradient_gray);
       					        child.setTag("Gray");
       					        TextView title   = (TextView) child.findViewById(R.id.titleTextView);
       					        title.setTextColor(getResources().getColor(R.color.white));  
         			         }
         				 
                         child.setContentDescription("recipe_getRecipe");
         				 
         			}else{
        	    	  
        	    	  TextView  title   = (TextView)   child.findViewById(R.id.titleTextView); 
        	    	  ImageView img     = (ImageView)  child.findViewById(R.id.pictureImageView);
        	          // Offline small-image values hold two parts split on "**". A first part
        	          // equal to "null" means no image; otherwise the second part is the image to
        	          // show.
        	          String[] src      = listMenuData.get(i).get(Recipes.RECIPE_COLUMN_RECIPE_IMG_SMALL).split("\\*\\*");
        	  
        	          if(!src[0].equals("null"))
        	    	     dImageLoader.displayImageSimple(src[1],img);
        	           
        	          title.setText(listMenuData.get(i).get("recipe_title"));
        	          child.setId(Integer.parseInt(listMenuData.get(i).get(Recipes.EXTRA_FLAG_RECIPE_ID)));
        	          
        	          if(recipe.getRecipeId() == Integer.parseInt(listMenuData.get(i).get(Recipes.EXTRA_FLAG_RECIPE_ID))){
        	        	 child.setBackgroundResource(R.drawable.gradient_gray);
        	        	 title.setTextColor(getResources().getColor(R.color.white));  
        	        	 child.setTag("Gray");      	       	 
        	          }
         			}
        	         child.setOnClickListener(new View.OnClickListener() {
 					 @Override
 					public void onClick(View v) { 
 						bf.hapticVibrate();
 						// The clicked row reloads that recipe with _state set, so the pager page
 						// count and position are reset for it; the gray mark then moves to this
 						// row and the panel closes.
 						_state = true;
 						changeRecipe(RecipesActivity.CHANGE_RECIPE_ACTION_BY_ID,v.getId());
 						markCurrentRecipeInFastRecipesList(v);
 						listPanel.setOpen(false,true);	
 				   }
        	       });
        	         
        	    	  fastRList.addView(child);
        	      }
        	 return true;
  }
	
	/**
	 * Moves the single "Gray" marker: the row that has it goes back to orange with black text,
	 * then v gets gray, white text and the tag. Exceptions are printed and swallowed.
	 */
	private void markCurrentRecipeInFastRecipesList(View v){

		try{
		 View old = fastRList.findViewWithTag("Gray");
		 old.setBackgroundResource(R.drawable.gradient_orange);
		 TextView oldTitle = (TextView) old.findViewById(R.id.titleTextView);
		 oldTitle.setTextColor(getResources().getColor(R.color.black)); 
		 old.setTag("");
		 old.invalidate();
		  
		 v.setBackgroundResource(R.drawable.gradient_gray);
		 TextView title = (TextView) v.findViewById(R.id.titleTextView);
		 title.setTextColor(getResources().getColor(R.color.white)); 
		 v.setTag("Gray");
		 v.invalidate();
		 
		}catch(Exception e){ e.printStackTrace(); }

}
	
	public void deleteRecipe(final int recipeID){
		
     
        // Asks for confirmation first; nothing is removed unless the positive button is pressed.
        String title  = "Удалить рецепт?";
        String alert  =  "Вам действительно не нужен этот рецепт?";
   
         new AlertDialog.Builder(this)
         .setTitle(title)
         .setMessage(alert)
         
         .setNegativeButton(android.R.string.no, null)
         
         .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
      	  
      	  boolean is_deleted; 
        	try{
   		 	   bf.say("Удаление...");
               RecipeAdapter rAdapter =  new RecipeAdapter(getApplicationContext());
               // Removes the stored recipe row, then deletes the recipe's image directory under
               // the app root and reports the result of the image removal. The screen is left only
               // when the row removal reports success.
               is_deleted = rAdapter.removeItem(rAdapter.getRecipe(recipeID));
               rAdapter.close(); 
 
               // SaveController keeps the recipe's images under <root>/i/recipes/<id>/.
               File path  = new File(bf.getAppRootDir()+"/i/recipes/"+recipeID);
               if(bf.delete(path)) bf.say("Рецепт удален");
               else  bf.say("Неудалось удалить изображения рецепта");

               if(is_deleted) RecipesActivity.this.onBackPressed();
               
   		    }catch(IOException e){
   		    	bf.say("Неудалось удалить изображения рецепта");
   		      }

          }
         }).show();
		
	}
	
	/**
	 * Teardown run from onDestroy. It expects init and at least one changeRecipe to have run,
	 * since mViewPager, mMenu and recipes are dereferenced without null checks.
	 */
	@Override
	public void destroy() {
		
		hController.onDestroy();
		
		loadedIndex.clear();
		mViewPager.destroyDrawingCache();
	    mViewPager.removeAllViews();
	    mViewPager.removeAllViewsInLayout();
	    rAdapter.onDestroy();
	    recipes.onDestroy();
		contentV                = null;
		mViewPager              = null;
		mMenu.destroy();
		
		if(this.recipeModel != null)
		   this.recipeModel.destroy();
		
		unbindDrawables(fastRList);
		
		// Removing checkScroll stops the scroll poll from touching views after they are torn down.
		if(h != null && checkScroll != null)
		  h.removeCallbacks(checkScroll);
		
		if(this.dImageLoader != null)
		   this.dImageLoader.onDestroy();
		  
		if(bf    != null)bf.destroy();
		
		System.gc();
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
	  // On a finger lift while the panel is open and the menu closed, the current scroll offset is
	  // recorded and checkScroll starts polling to find when the list comes to rest.
	  if(event != null && mMenu != null && listPanel != null){
	     if(event.getAction() == MotionEvent.ACTION_UP && !mMenu.isOpened() && listPanel.isOpen()){
             scrollCheckLvl          = 0;
		     HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.menuListScroll);
		     startScrollPosition     = sv.getScrollX();
		     h.post(checkScroll);
           }
	    }  
		  // The super result is ignored, and true is always returned.
		  super.dispatchTouchEvent(event);
	       return true;
	}
	
    /**
     * Asks the recipe API for main screen data and passes it to bf.goHome; on failure bf.goHome
     * gets null. Neither result clears asyncActionsStatus.
     */
    public void goHome(){
        
        String url = "http://www.cookbook-api.example/get/api_v2/api.php/?action=Main"+bf.getAppVersionInParam();
        
        client.get(url,new AsyncHttpResponseHandler() {

	      @Override
	      public void onFailure(Throwable e, String response) {
	          Debug.e("MainInitResponse",e.toString());
	          bf.goHome(null);
	      }
	      @Override
	      public void onSuccess(String response) {
	          Debug.i("GoHomeResponse =>",response);
	          bf.goHome(response);
	      }
        });
    }
    
	
	public void indicatorHandler(){
		
		RelativeLayout bottomIndicators = (RelativeLayout) findViewById(R.id.bottomIndicators);
		
		final TextView toNext    = (TextView) bottomIndicators.findViewById(R.id.ToNext);
		final TextView toPrev    = (TextView) bottomIndicators.findViewById(R.id.toPrev);
		toPrev.setText("Предыдущий");
		toNext.setText("Следующий");
		
		// Blanks the previous label at position 0 and the next label at the last position. Last
		// means allRecipesCount-1 once that is known, otherwise the current recipe count minus 1;
		// for example, with a count of 12, position 11 hides next.
		if(recipe.getRecipePosition() == 0)
     	   toPrev.setText("");
		else if(recipe.getRecipePosition() == (allRecipesCount == 0 ? recipe.getCount() : allRecipesCount)-1)
			   toNext.setText("");
	    
	}
	
	/**
	 * Menu item ids map to actions here: 0 home, 5 cache, 6 brightness, 7 timers, 8 settings, 9
	 * feedback, 10 about, 11 exit, 14 save or delete, 15 ingredients, 16 delete.
	 */
	public void mainMenuHandler(int id){
		
		// The save and remove items share one path, and the current recipe type decides whether it
		// saves or deletes.
		if(id == MenusResourses.MENU_ID_GO_HOME)
			goHome();
		else if(id == MenusResourses.MENU_ID_SAVE_RECIPE || id == MenusResourses.MENU_ID_REMOVE_RECIPE){
			
			if(recipeTypeIsOnline)
		       saveRecipe();
			else
				deleteRecipe(recipe.getRecipeId());
			
		}else if(id == MenusResourses.MENU_ID_DOWNLOAD_RECIPES_CACHE){
	  	  bf.letsDownloadCache();
	   	}else if(id == MenusResourses.MENU_ID_BRIGHTNESS_HANDLER){
	   	  bf.displayBrightnessHandler(mMenu);
	    }else if(id == MenusResourses.MENU_ID_KITCHEN_TIMER){
	   	  startActivity(new Intent(getApplicationContext(),TimersActivity.class));
	   	  overridePendingTransition(R.anim.rail,R.anim.un_rail);
	    }else if(id == MenusResourses.MENU_ID_SHARE_INGREDIENTS){
	   	  Intent ingredientsIntent = new Intent(getApplicationContext(),IngredientsShare.class); 
		  ingredientsIntent.putExtra("ingredients",recipe.getIngredients());
		  startActivity(ingredientsIntent);
	      overridePendingTransition(R.anim.rail,R.anim.un_rail);
	    }else if(id == MenusResourses.MENU_ID_SETTINGS){
	   	  if(bf != null)bf.preference();
		  overridePendingTransition(R.anim.rail,R.anim.un_rail);
	    }else if(id == MenusResourses.MENU_ID_FEADBACK){
	   	  bf.feadback();
	    }else if(id == MenusResourses.MENU_ID_ABOUT){
	   	  bf.showAbout();
	    }else if(id == MenusResourses.MENU_ID_EXIT){
	   	  bf.exit();
	    }
	  
	}
	
	@Override
	public void onBackPressed(){
		// Back is handled in this order: close the menu, close the panel, cancel running requests
		// and clear the busy flag, and only then finish with a fade.
		if(mMenu.isOpened())
		   mMenu.toggleMainMenu();
		else  if(listPanel.isOpen())
		   listPanel.setOpen(false,true);
		else if(asyncActionsStatus){
			client.cancelRequests(this, true);
			asyncActionsStatus = false;
			bf.say("Загрузка прервана...");
		}else{
		  this.finish();
		  overridePendingTransition(R.anim.fadein,R.anim.fadeout);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
	        super.onConfigurationChanged(conf);
	        // The menu rescales its parent view for the new orientation; other orientation values
	        // leave it unchanged.
	        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE )
	        	mMenu.scaleParent(true);
	        else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT){
	        	mMenu.scaleParent(false);
	         }
	}
	
	@Override
    protected void onDestroy() {

		// Activity resources are released before super.onDestroy.
		this.destroy();
		
		if(GTH != null)
		   GTH.destroy();
		
	    overridePendingTransition(R.anim.fadein,R.anim.fadeout);
		super.onDestroy();
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
		 
		  boolean handled = true;
		  
	          // Back with repeat count 0 goes to onBackPressed. Auto-repeated back events fall
	          // through to the platform default. Menu key presses enable and toggle the main menu.
	          if(keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0){
	             onBackPressed();
	          }else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN){
	        	  if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			         mMenu.setEnabled(true);
	 	             mMenu.toggleMainMenu();
	 		      }else handled = super.onKeyDown(keyCode,keyEvent);
	          }else handled = super.onKeyDown(keyCode,keyEvent);
		  
		  return handled;  
	  }
	
	/**
	 * Builds a three-item quick action menu anchored in the recipe block. Position 0 saves or
	 * deletes depending on the recipe type, 1 opens settings and 2 goes home.
	 */
	@Override
	public boolean onLongClick(View view) {
		
		 bf.hapticVibrate();
		 
		    final ActionItem saveAction     = new ActionItem();
            final ActionItem settingsAction = new ActionItem(1,"Настройки",getApplicationContext().getResources().getDrawable(R.drawable.button_settings));
            final ActionItem goHomeAction   = new ActionItem(2,"Список категори",getApplicationContext().getResources().getDrawable(R.drawable.button_go_home));
         
            if(recipeTypeIsOnline){
               saveAction.setTitle("Сохранить рецепт");
               saveAction.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.button_save_recipe));
            }else{
            	saveAction.setTitle("Удалить рецепт");
                saveAction.setIcon(getApplicationContext().getResources().getDrawable(R.drawable.button_delete_recipe));
            }
         
            mQuickAction = new QuickAction(this);
            mQuickAction.addActionItem(saveAction);
	        mQuickAction.addActionItem(settingsAction);
	        mQuickAction.addActionItem(goHomeAction);
   
	        mQuickAction.show(recipeBlock.findViewById(R.id.textDelim2));
  
	        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	    	  @Override
	    	  public void onItemClick(QuickAction source, int pos,
	    			int actionId) {
	         bf.hapticVibrate();

	         if(pos == 0){
	        	 if(recipeTypeIsOnline)
	        	    saveRecipe();
	        	 else
	        		deleteRecipe(recipe.getRecipeId());
	         }
	         if(pos == 1) bf.preference();
	         
	         // Same guard as the home button, except that this path does not set
	         // asyncActionsStatus before calling goHome.
	         if(pos == 2){
		    		  if(asyncActionsStatus || !bf.isOnline()){
		    		  if(!bf.isOnline())
		    		       bf.goHome(null);
		    		  else
		    		  bf.say("Идет загрузка, подождите");
		    		     
		    		    return;
		    		    }
		    		    goHome();  
		    		}
	        }
	    	  
	      });

		// Returning false leaves the long click unconsumed.
		return false;
	}

	@Override
	public void onPanelClosed(Panel panel) {
		 // Restores the bottom controls, the menu and paging that onPanelOpened locked.
		 bottomMenuControl();
		 mMenu.setEnabled(true);
		 mViewPager.setPagingEnabled(true);
	}

	@Override
	public void onPanelOpened(Panel panel) {
		GTH.action("Recipe", "Click", "Open fast recipe menu",0);
		mViewPager.setPagingEnabled(false);
		mMenu.setEnabled(false);
		// Opening the panel counts as a forward scroll, so the first parseMenuListData run targets
		// one item after the current scroll position.
		scrollingWay = true;
		startParseMenuList();
		bottomMenuControl();
	}
	
	@Override
	protected void onPause() {

		if(bf != null)
		   bf.onPause();
		
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		
    	/* Регистрация Google Аналитики*/
    	GTH  = new GoogleTrackerHelper(this);
        hController.refresh();
    	if(bf != null)bf.onReload();
       
    	// Font size labels are checked in order with contains. The default label maps to 0, and a
    	// value matching no label keeps the previous textSize.
    	final String fSize = bf.getFromSettings(R.string.pref_font_size, "Мелкий");
    	if(fSize.contains("Мелкий"))
    	   this.textSize   = 0;
    	else if(fSize.contains("Нормальный"))
    	this.textSize   = 1;
        else if(fSize.contains("Средний"))
    	this.textSize   = 2;
        else if(fSize.contains("Крупный"))
    	this.textSize   = 3;
    	Debug.i("textSize",""+this.textSize);
    	
	    checkBaseParams();
	    bf.hideLoadingDialog();
	    super.onResume();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
   /**
    * Works out which quick-list item is under the left edge of the scroll view and requests titles
    * and images for the unloaded items around it. It runs only for online recipes with a positive
    * count, and it uses the category's full count once that is known.
    */
   public void parseMenuListData(){
	   
	   if(recipe == null || recipe.checkIsOffline() || recipe.getCount() <= 0) return;
	   
	   int count = 0;
	   final HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.menuListScroll);
	   final View root = sv.getChildAt(0);
	   
	   int displayPercent; 
       // The content width is used when laid out; otherwise 226 px per item is assumed, so with 10
       // items elementWidth is 2260.
       count      = allRecipesCount == 0 ? recipe.getCount() : allRecipesCount;
       if(root.getWidth() >0)
    	   elementWidth     = root.getWidth();
	   else
		   elementWidth     = count*226;
	   // Width per item, at least 1. With 2260 px and 10 items each item is 226 px.
	   displayPercent   = elementWidth/count;
	   
	   if(displayPercent <= 0)
		  displayPercent = 1;
	   
	   int currentPosition =  (startScrollPosition > 0 ? startScrollPosition : 1);
	   
	   // Integer division gives the item index at the scroll offset. For example, 700/226 is 3,
	   // which becomes 4 when scrolling forward and 2 when scrolling back, and is never below 0.
	   int scrollTo   = Math.round(currentPosition/displayPercent);
	       scrollTo   = scrollingWay ? scrollTo+1 : scrollTo-1;
	       scrollTo   = scrollTo > 0 ? scrollTo : 0; 

   final AsyncHttpResponseHandler callback        = new  AsyncHttpResponseHandler(){
     @Override
     public void onSuccess(String response) {
    	 
   	    Debug.i("parseMenuListDataResponse===>",""+response);
 	 	try{
 	 	
 		  // Each returned entry fills the row whose view id equals its id with a title and an
 		  // image loaded from the API host plus the entry's path. Any exception, such as a missing
 		  // row, stops the loop and is logged.
 		  if(response != null){ 		  
 		   JSONArray result  = new JSONObject(response).getJSONArray("content");
 		   final int count   = result.length();
 		   RelativeLayout child;
 		   TextView title;
 		   ImageView img;
 		   JSONObject obj;
 		   
 		   if(result != null){
 			   for(int i=0;i<count;i++){
 				  obj = result.getJSONObject(i);
 				  if(obj != null){
 					  int id = obj.getInt("id");	
 				      child = (RelativeLayout) fastRList.findViewById(id);
 				      title = (TextView) child.findViewById(R.id.titleTextView);
 				      title.setText(obj.getString("title"));
 				      img = (ImageView) child.findViewById(R.id.pictureImageView);
 				      dImageLoader.displayImage("http://www.cookbook-api.example"+obj.getString("img"),img);
 				   }
               }
 		     }
 		   }
 	 	
 	    }catch (Exception e){
 	     Debug.e("ParseMenuList: ", ""+e.getMessage());
 		}
     }
   };
   
   // Returns whether scrollTo is already loaded and, if not, the first new position and how many
   // positions were added. Nothing is requested when scrollTo was loaded or the first new position
   // is past the count.
   Pair<Integer,Pair<Integer,Integer>> loadedIndexData = searchInLoadedIndex(loadedIndex, scrollTo);
   final int getIndex =  loadedIndexData.first;
   final int limit;
   final int from;
   Pair content       =  loadedIndexData.second;
   limit    = (Integer) content.second;
   from     = (Integer) content.first;
      
   if(from >= count || getIndex >= 0) return;
      
   // The to parameter carries the number of items added, not an end position.
   final String url   = "http://www.cookbook-api.example/get/api_v2/api.php?action="+Settings.Handlers[2]+"&pid="+recipe.getCatId()+
  		                                                       "&from="+from+"&to="+limit+bf.getAppVersionInParam();
   
	   Debug.i("parseMenuListData===>",url);
	   client.get(url,callback);  
	 }
   
	/**
	 * Draws the current recipe into the current pager page. When state is true it first resets the
	 * page count and currentView and builds the quick list if it is empty. All exceptions end in a
	 * retry message.
	 */
	public void parseRecipe(boolean state){
    try{
       recipe.setIsOnline(recipeTypeIsOnline);
    
       if(state){
	   collectionPagerAdapter.setCount(recipe.getCount());
	   collectionPagerAdapter.notifyDataSetChanged();
	   currentView = recipe.getRecipePosition();
	   if(fastRList.getChildCount() == 0 || fastRList == null)
          creatListThread();
       }
       
      indicatorHandler();
   	

      // On a first render, jumps the pager to the recipe's position without animation. _fake is
      // cleared around the jump so that onPageSelected treats it differently from a user swipe.
      if((mViewPager.getCurrentItem() != recipe.getRecipePosition() && state)){
				_fake = false;
				mViewPager.setCurrentItem(recipe.getRecipePosition(),false);
		  }
   	  
			_fake = true;
			
			// Pages are found by their integer position tag; without the page view nothing is
			// drawn and only an error is logged.
			View rView = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
			if(rView == null)
	            Debug.e("PARSE RECIPE", "FATAL ERROR!ROOT VIEW IS NULL ["+mViewPager.getCurrentItem()+"]");
			else{
                 recipes.setTemplate(rView);
                 recipes.setRecipe(recipe);
                 recipes.buildRecipe();
                 // A long press on the recipe text or ingredients opens the quick menu.
                 rView.findViewById(R.id.resultTextView).setOnLongClickListener(this);
                 rView.findViewById(R.id.tv).setOnLongClickListener(this);
			}
			
			  View v;
			// The pages on each side of the current one get their preloader shown, so they appear
			// as loading until a swipe makes them current and a new recipe is parsed into them.
			if(currentView+1 < recipe.getCount()){
			   v = mViewPager.findViewWithTag((mViewPager.getCurrentItem()+1));

			   if(v == null)
				 Debug.e("RECIPE", "HIDE NEXT "+((currentView+1))+" IS NULL");
			   else showPreloader(v);
			 }
		
			if(currentView > 0){
				Debug.e("RECIPE", "HIDE prev"+(currentView-1)+"");
				v = mViewPager.findViewWithTag(currentView-1);

			  if(v == null)
			     Debug.e("RECIPE", "HIDE prev"+(currentView-1)+" IS NULL");
			  else showPreloader(v);
			}
			
			// Moves the gray mark to this recipe's row and scrolls the quick list so the row
			// starts at the left edge.
			if(fastRList != null){
				 View child = fastRList.findViewById(recipe.getRecipeId());
				
				 if(child != null){
                    markCurrentRecipeInFastRecipesList(child);
                    HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.menuListScroll);
                    sv.scrollTo(bf.floatToInt(child.getLeft()), 0);
				 }
			}
   
	}catch(Exception e){
		
		e.printStackTrace();
		if(bf != null)  bf.say("Ошибка получения данных. Попробуйте еще раз");
	   }
	}
	
	public void saveRecipe(){

		// One SaveController is created lazily and then reused. Saving needs a connection and a
		// recipe; otherwise only the offline message is shown.
		if(saveController == null)
		   saveController = new SaveController(this,this,bf);
		
		if(bf.isOnline() && recipe != null)
		   saveController.pleasSave(recipe);
		else bf.say("Интернет соединение отсутствует. Доступны только сохраненные рецепты");
	}
	
	/**
	 * Returns the last index of value in array (or -1) with a pair holding the first position it
	 * added and the number added. Its only call here passes loadedIndex, so the positions added
	 * through addToLoadIndex are appended to the same list it searches.
	 */
	public Pair<Integer,Pair<Integer,Integer>> searchInLoadedIndex(List<Integer> array,int value){

		int counter    = 0,
		    from       = -1,
		    getIndex   = array.lastIndexOf(value);

		// For a value above 2 that is not loaded, this adds any missing positions from value-2 to
		// value, then up to 7 more above value, stopping at the first loaded one. With an empty
		// list and value 4, it adds 2 through 11, giving from 2 and counter 10.
		if(value > 2 && getIndex == -1){

			int tempValue = value;
			int minIndex  = (value - 2);
			
			for(int i=0;i < 3;i++){
				
				if(array.lastIndexOf(minIndex) == -1){
				   counter++;
				   addToLoadIndex(minIndex,1);
				   if(from == -1) from = minIndex;
				}
				minIndex++; 
			}
			
			for(int i=0;i < 7;i++){
				tempValue++;
				if(array.lastIndexOf(tempValue) != -1 )	break;
				counter++;
				addToLoadIndex(tempValue,1);
				if(from == -1) from = tempValue;
			}
		}else if(getIndex == -1){
				addToLoadIndex(0,10);
				counter   = 10;
				from      = 0;
		}
		  
	  // The post-increment happens after counter is read, so the pair holds the count as computed.
	  // A value already loaded gives from -1 and count 0.
	  Pair<Integer,Integer>          count   = new Pair(from,counter++);
	  Pair<Integer,Pair<Integer,Integer>>    result  = new Pair(getIndex,count);
	  
	  return result;
	} 
	
	/**
	 * Fades in a page's preloading overlay if it is hidden or gone; fillAfter keeps it showing
	 * after the animation ends. A null page is only logged.
	 */
	public void showPreloader(View v){
		
		if(v == null){ Debug.e("showPreloader","FATAL ERROR! View is null");return; }
			Animation animation = AnimationUtils.loadAnimation(this,R.anim.undisappear);
			animation.setFillAfter(true);
        RelativeLayout preloader = (RelativeLayout) v.findViewById(R.id.preloading);
		   
		   if(preloader.getVisibility() == View.INVISIBLE || preloader.getVisibility() == View.GONE) 
			  preloader.startAnimation(animation);
	}
	
	public void startParseMenuList(){
		// Same pattern as creatListThread: the thread only posts parseMenuListData to this
		// thread's handler.
		final android.os.Handler threadHandler  = new android.os.Handler();
	    Thread thread = new Thread(new Runnable() {
	      public void run() {
	    	threadHandler.post(new Runnable() {
	          public void run() {
	        	  parseMenuListData();
	          }
	        });
	      }
	    });
	    thread.start();
	}
	
	  // Polls the fast-menu scroll position every 500 ms until it stops, then loads the visible items
	  Runnable checkScroll =  new Runnable() {
			@Override
			public void run() {
				final HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.menuListScroll);

				// Every 500 ms the scroll offset is compared with the previous one. scrollCheckLvl
				// counts unchanged polls since the touch-up reset it; on the second one polling
				// stops and the visible items are loaded. While the offset changes, the direction
				// flag follows it.
				if(sv.getScrollX() == startScrollPosition){
					scrollCheckLvl++;
					if(scrollCheckLvl == 2){ 
					   h.removeCallbacks(checkScroll);
					   startParseMenuList();
				     } else{
					       if(startScrollPosition < sv.getScrollX())
					   	 scrollingWay = true;
					      else if(startScrollPosition > sv.getScrollX())
						 scrollingWay = false;
		                   startScrollPosition = sv.getScrollX();
				           h.postDelayed(checkScroll, 500);
				     }
				}else{
					

					  if(startScrollPosition < sv.getScrollX())
				    	 scrollingWay = true;
				      else if(startScrollPosition > sv.getScrollX())
					 scrollingWay = false;
					startScrollPosition = sv.getScrollX();
					h.postDelayed(checkScroll, 500);
				}
			}
		};

	@Override
	public void MainMenuOnClickItem(int id, MainMenu menu, String flag) {
		// Menu item clicks go to mainMenuHandler, pre-clicks only vibrate, and the menu's back
		// button acts like the device back key.
		mainMenuHandler(id);
	}

	@Override
	public void MainMenuOnPreClickItem(int id, MainMenu menu, String flag) {
		bf.hapticVibrate(); 
	}

	@Override
	public void MainMenuOnClickShowMenu(MainMenu menu, String flag) {
		
	}

	@Override
	public void MainMenuOnMainMenuClose(MainMenu menu, String flag) {

	}

	@Override
	public void MainMenuOnMainMenuOpen(MainMenu menu, String flag) {
	}

	@Override
	public void MainMenuOnClickBack(MainMenu menu, String flag) {
		onBackPressed();
	}
}
