/*
 * Runs the app's start screen: a ViewPager with saved recipe categories, an optional global menu
 * grid, online categories and viewed-recipe history, plus a slide-out main menu and a bar of
 * navigation buttons. onCreate builds the helpers and calls init, which creates the menu, then the
 * pages in pager order, then the search engine that links the two category lists to the history
 * page. Page positions are static fields that init rewrites from the global-menu setting. Every
 * click handler, key handler and onPageSelected compares against those fields. Selecting a page
 * posts a delayed update that sets the bar buttons, sort button, title and menu items for that
 * page. Lifecycle callbacks pass pause and resume to the three Categories and redraw through
 * refreshRender.
 */
package com.alpha.legkogotovit.globalmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.category.Categories;
import com.alpha.legkogotovit.category.OnSortChanged;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.custom.elements.CustomViewPager;
import com.alpha.legkogotovit.help.HelpController;
import com.alpha.legkogotovit.images.loader.DefaultImageLoader;
import com.alpha.legkogotovit.items.GlobalMenuItem;
import com.alpha.legkogotovit.items.MenuItem;
import com.alpha.legkogotovit.items.PageIndicator;
import com.alpha.legkogotovit.menu.MainMenu;
import com.alpha.legkogotovit.menu.MainMenuOnClickListener;
import com.alpha.legkogotovit.menu.MainMenuOnResourcesChangeListener;
import com.alpha.legkogotovit.menu.MenusResourses;
import com.alpha.legkogotovit.pageindicator.PagesManager;
import com.alpha.legkogotovit.recipe.Recipes;
import com.alpha.legkogotovit.recipe.SearchEngine;
import com.alpha.legkogotovit.recipe.cache.MainPageAdapter;
import com.alpha.legkogotovit.settings.Settings;
import com.alpha.legkogotovit.timer.TimersActivity;
import com.alpha.legkogotovit.tools.Debug;

import java.util.ArrayList;
import java.util.List;

public class GlobalMenuActivity extends Activity implements GlobalMenuOnClickListener, MainMenuOnClickListener, MainMenuOnResourcesChangeListener, ViewPager.OnPageChangeListener{
	
	
	/**
	 * Pager positions of the pages. They are static, so every instance shares them, and init()
	 * writes them again on each start. With the global menu on they are saved 0, main 1, online 2,
	 * history 3. With it off only online and history move, to 1 and 2, because no global menu page
	 * is added.
	 */
	public static int VIEW_PAGER_PAGE_SAVED_RECIPES = 0;
	public static int VIEW_PAGER_PAGE_MAIN_PAGE = 1;
	public static int VIEW_PAGER_PAGE_ONLINE_RECIPES = 2;
	public static int VIEW_PAGER_PAGE_RECIPES_HISTORY = 3;
	
	/**
	 * Item ids reported by the global menu adapter. They are matched in GlobalMenuOnClickItem; -1
	 * matches no branch there.
	 */
	public static int GLOBAL_MENU_ITEM_EXIT = 9;
	public static int GLOBAL_MENU_ITEM_ABOUT = 8;
	public static int GLOBAL_MENU_ITEM_FEADBACK = 7;
	public static int GLOBAL_MENU_ITEM_SETTINGS = 6;
	public static int GLOBAL_MENU_ITEM_KITCHEN_TIMER = 5;
	public static int GLOBAL_MENU_ITEM_DISPLAY_BRIGHTNESS = 4;
	public static int GLOBAL_MENU_ITEM_RECIPES_HISTORY = 10;
	public static int GLOBAL_MENU_ITEM_DOWNLOAD_CACHE = 11;
	public static int GLOBAL_MENU_ITEM_SEARCH_RECIPE = 3;
	public static int GLOBAL_MENU_ITEM_SAVED_RECIPES = 2;
	public static int GLOBAL_MENU_ITEM_ONLINE_RECIPES = 1;
	public static int GLOBAL_MENU_ITEM_MAIN_PAGE = -1;
	
	/**
	 * Created first in init because each Categories page receives it through setMainMenu.
	 */
	private MainMenu mMenu;
	
	/**
	 * Taken from mMenu itself. onPageSelected hands it a new item set for each page, so the menu
	 * contents follow the visible page.
	 */
	private MainMenuOnResourcesChangeListener mMenuOnResourcesChangeListener;
	
	private View mainView;
	
	
	private MainPageAdapter pAdapter;
	private GlobalMenuAdapter gAdapter;
	
	
	/**
	 * Page views in pager order. A view's index in this list is the position that the
	 * VIEW_PAGER_PAGE_* fields must name, so the add order in init decides the numbering.
	 */
	private List<View> pages = new ArrayList<View>();
	
	private HelpController hController;
	
	private LayoutInflater inflater;
	
	private CustomViewPager viewPager;
	
	private BaseFuncExtended bf;
	
	
	private Categories onlineCategories;
	private Categories offlineCategories;
	
	private SearchEngine search;
	
	private Categories recipesHistory;
	
	private PagesManager pManager;
	
	private String TAG = "GlobalMenuActivity";
	
	private DefaultImageLoader dImageLoader;
	
	/**
	 * Read from settings in init, with true as the default. It decides whether the global menu
	 * page and its indicator exist, and so how the pages are numbered.
	 */
	private boolean isGlobalMenuEnabled = true;
	
	
	/**
	 * Order matters here. bf is validated before anything reads from it. dImageLoader and
	 * hController must exist before init(), which gives the image loader to each Categories and
	 * uses the help controller in bindInterface.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Debug.w(TAG, "CATEGORIES IS PARSED");
		super.onCreate(savedInstanceState);
		
		// Built from the application context and kept in a field, because createGlobalMenu
		// inflates with it later.
		inflater = LayoutInflater.from(getApplicationContext());
		// initialize main view
		mainView = inflater.inflate(R.layout.activity_category, null);
		setContentView(mainView);
		
		
		viewPager = (CustomViewPager)findViewById(R.id.pager);
		
		bf = new BaseFuncExtended(this);
		bf.validateData();
		
		dImageLoader = new DefaultImageLoader(this);
		hController = new HelpController(bf, mainView);
		
		init();
		
		
	}
	
	
	
	
	@Override
	protected void onStart(){
		super.onStart();
	
		
	}
	
	/**
	 * Only the title is refreshed here. onResume runs next and redraws the rest.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		
		refreshTitle();
		
	}
	
	
	/**
	 * Also runs right after the first onCreate, so the first full render happens here. It wakes
	 * bf, resumes the three lists, redraws everything for the current display width, and then
	 * refreshes the page indicators and the help controller.
	 */
	@Override
	protected void onResume() {
		
		
		
		super.onResume();
			
		if (bf != null){
			bf.onReload();
		}
		
		recipesHistory.onResume();
        offlineCategories.onResume();
        onlineCategories.onResume();
        
       
		refreshRender(bf.getDisplayParams("width"));
		
		pManager.onResume();
		
		hController.refresh();
	}
	
	/**
	 * Mirrors onResume for bf and the three category lists.
	 */
	@Override
	protected void onPause() {
		
		bf.onPause();
		
		super.onPause();
		
		recipesHistory.onPause();
        offlineCategories.onPause();
        onlineCategories.onPause();
	}
	
	
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	/**
	 * Each helper is null-checked, so teardown still reaches super.onDestroy() if onCreate stopped
	 * partway.
	 */
	@Override
	protected void onDestroy() {
		
		if(bf != null) bf.destroy();
		
		if (dImageLoader != null) dImageLoader.onDestroy();
		
		if (hController != null) hController.onDestroy();
		
			
			super.onDestroy();
	}
	
	/**
	 * Landscape scales the menu's parent and portrait undoes it. Any other orientation value
	 * leaves the scale unchanged. The width is then read again and everything is re-rendered,
	 * because the global menu grid is built for a given width.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	       mMenu.scaleParent(true);
	    }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	        mMenu.scaleParent(false);
	    }
	    
	    refreshRender(bf.getDisplayParams("width"));
	    
	  }
	
	
	
	/**
	 * Order of steps: menu, setting, saved page, optional global menu, indicators, online page,
	 * search engine, history page, adapter, start page. Each step uses something built by an
	 * earlier one.
	 */
	public void init(){
		
		
		this.createMainMenu();
		
		this.isGlobalMenuEnabled = bf.getFromSettings(R.string.pref_enable_global_menu, true);
		
		// The saved page is always added first, so position 0 is correct in both layouts.
		this.pages.add(createSavedCategoriesView());
		if (this.isGlobalMenuEnabled){
			VIEW_PAGER_PAGE_SAVED_RECIPES = 0;
			VIEW_PAGER_PAGE_MAIN_PAGE = 1;
			VIEW_PAGER_PAGE_ONLINE_RECIPES = 2;
			VIEW_PAGER_PAGE_RECIPES_HISTORY = 3;
			this.pages.add(createGlobalMenu());
		}else{
			VIEW_PAGER_PAGE_ONLINE_RECIPES = 1;
			VIEW_PAGER_PAGE_RECIPES_HISTORY = 2;
		}	
		
		// Must follow the renumbering, because each indicator stores the page position it had at
		// this moment.
		this.initPagesManager();
		this.pages.add(createCategoriesView());
		
		// Needs both category lists, and must come before the history page, which loads its rows
		// from this engine.
		this.search = new SearchEngine(this.viewPager, onlineCategories, offlineCategories, bf);
		this.pages.add(createRecipesHistoryView());
		
		
		
		// The adapter gets the finished list. Later data changes reach the pager through
		// refreshRender's notifyDataSetChanged.
		pAdapter = new MainPageAdapter(this, this.pages);
		viewPager.setAdapter(pAdapter);
		
		
		
		// Set before the listener is attached, so the first selection does not go through
		// onPageSelected. bindInterface() fires the first-start help event instead; a start on
		// another page sets up its bars through onPageSelected.
		int startPage = getIntent().getIntExtra("CurrentItem", VIEW_PAGER_PAGE_MAIN_PAGE);
		viewPager.setCurrentItem(startPage);
		viewPager.setOnPageChangeListener(this);
		
		this.bindInterface();
		// For any other start page the listener was not attached when the pager moved, so the bar
		// setup is run by hand. For example, CurrentItem 2 with the global menu on opens online
		// recipes and posts that page's layout.
		if (startPage != VIEW_PAGER_PAGE_MAIN_PAGE) onPageSelected(startPage);
		
		
		
		
	}

	/**
	 * gAdapter is assigned only here, so it stays null when the global menu is off. The grid is
	 * filled into the table at the current display width, and this activity receives the item
	 * clicks.
	 */
	private View createGlobalMenu(){
		
		View globalMenu = inflater.inflate(R.layout.global_menu_template, null);
		
		gAdapter = bf.getGlobalMenuAdapter();
		
		gAdapter.setOnClickListener(this);
			
	    TableLayout contentList = (TableLayout) globalMenu.findViewById(R.id.globalMenuTable);
	    gAdapter.build(contentList, bf.getDisplayParams("width"));
		
	    
	    // The home button starts hidden. onPageSelected shows it again only on a category page
	    // that has history.
	    mainView.findViewById(R.id.button_go_home).setVisibility(View.GONE);
	    
		return globalMenu;
	}
	
	
	private View createCategoriesView(){
	
		this.onlineCategories = new Categories(this, this.mainView, bf, dImageLoader);
		this.onlineCategories.setCategoryType(Categories.CATEGORY_TYPE_ONLINE);
		this.onlineCategories.setMainMenu(mMenu);
		
		
		// The list is first run with the intent's "content" extra, and its scroller is set up only
		// after that data is in.
		this.onlineCategories.execActionsWithData(getIntent().getStringExtra("content"));
		this.onlineCategories.initScroller();
		
		return this.onlineCategories.getPage();
		
		
	}
	
	private View createSavedCategoriesView(){
		this.offlineCategories = new Categories(this, this.mainView, bf, dImageLoader);
		this.offlineCategories.setCategoryType(Categories.CATEGORY_TYPE_SAVED);
		this.offlineCategories.setMainMenu(mMenu);
		// The same call that both go-home actions repeat for the saved list.
		this.offlineCategories.getCategoriesFromDB(0, 1, 0, 20);
		
		return this.offlineCategories.getPage();
		
	}
	
	/**
	 * No category type or main menu is set for this list. Its rows come from the search engine's
	 * history, so search must already exist.
	 */
	private View createRecipesHistoryView(){
		this.recipesHistory = new Categories(this, this.mainView, bf, dImageLoader);
		this.recipesHistory.execActionsWithData(this.search.getRecipesFromHistory());
		
		return this.recipesHistory.getPage();
	}
	
	
	/**
	 * Vibrates when bf exists, then dispatches on the id. Page items move the pager with smooth
	 * scrolling to the current position of that page. The other items are handed to bf or to
	 * search.
	 */
	@Override
	public void GlobalMenuOnClickItem(int id, GlobalMenuItem item) {
	
		if (bf != null){
			bf.hapticVibrate();
		}
		
		if (id == GLOBAL_MENU_ITEM_ONLINE_RECIPES){
			viewPager.setCurrentItem(VIEW_PAGER_PAGE_ONLINE_RECIPES, true);
		}else if (id == GLOBAL_MENU_ITEM_SAVED_RECIPES){
			viewPager.setCurrentItem(VIEW_PAGER_PAGE_SAVED_RECIPES, true);
		}else if (id == GLOBAL_MENU_ITEM_KITCHEN_TIMER){
			bf.kitchenTimers();
		}else if (id == GLOBAL_MENU_ITEM_EXIT){
			bf.exit();
		}else if (id == GLOBAL_MENU_ITEM_SEARCH_RECIPE){
			this.search.simpleSearch();
		}else if (id == GLOBAL_MENU_ITEM_RECIPES_HISTORY){
			viewPager.setCurrentItem(VIEW_PAGER_PAGE_RECIPES_HISTORY, true);
		}else if (id == GLOBAL_MENU_ITEM_FEADBACK){
			bf.feadback();
		}else if (id == GLOBAL_MENU_ITEM_DISPLAY_BRIGHTNESS){
			
			bf.displayBrightnessHandler(this.mMenu);
		}else if (id == GLOBAL_MENU_ITEM_SETTINGS){
			bf.preference();
		}else if (id == GLOBAL_MENU_ITEM_ABOUT){
			bf.showAbout();
		}else if (id == GLOBAL_MENU_ITEM_EXIT){
			bf.exit();
		}else if(id == GLOBAL_MENU_ITEM_DOWNLOAD_CACHE){
			bf.letsDownloadCache();
		}
	 
		
	}

	/**
	 * The adapter and parent view are set before init(). The title and the resource listener are
	 * read after it, and the title text is then replaced with the app name.
	 */
	private void createMainMenu(){
		this.mMenu = new MainMenu(this);
		this.mMenu.setAdapter(this.bf.getMenu(MenusResourses.MENU_FOR_GLOBAL_MENU, ""));
		this.mMenu.setParentView(this.mainView);
		this.mMenu.setOnClickListener(this);
		this.mMenu.init();
		
		
		this.mMenu.buildTitle(this, R.string.title_activity_category);
		this.mMenu.setIsTouched(false);
		this.mMenu.setEnabled(true);
		
		this.mMenuOnResourcesChangeListener = this.mMenu.getOnResorcesChangeListener();
		
		this.mMenu.setTitleText(getResources().getString(R.string.app_name));
	}
	
	/**
	 * Gives only haptic feedback. The action itself runs in MainMenuOnClickItem.
	 */
	@Override
	public void MainMenuOnPreClickItem(int id, MainMenu mainMenu, String flag) {
		
		
		if (this.bf != null){
			this.bf.hapticVibrate();
		}
		
		
	}

	@Override
	public void MainMenuOnClickItem(int id, MainMenu mainMenu, String flag) {
		
		if (id == MenusResourses.MENU_ID_SAVED_RECIPES){
			viewPager.setCurrentItem(VIEW_PAGER_PAGE_SAVED_RECIPES, true);
		}else if(id == MenusResourses.MENU_ID_GO_HOME){
			
			// On the online page this reloads the page named by the first Settings.Handlers entry.
			// On every other page, including history and main, it reloads the saved list from the
			// database.
			if (viewPager.getCurrentItem() == VIEW_PAGER_PAGE_ONLINE_RECIPES) this.onlineCategories.execAction("page_"+Settings.Handlers[0], 0, false, false);
			else this.offlineCategories.getCategoriesFromDB(0, 1, 0, 20);
			
		}else if(id == MenusResourses.MENU_ID_ONLINE_RECIPES){
			
			viewPager.setCurrentItem(VIEW_PAGER_PAGE_ONLINE_RECIPES, true);
		
		}else if(id == MenusResourses.MENU_ID_DOWNLOAD_RECIPES_CACHE){
			bf.letsDownloadCache();
			
			
			
		}else if(id == MenusResourses.MENU_ID_SEARCH_RECIPES){
						
			search.simpleSearch();
			
			
			
		}else if(id == MenusResourses.MENU_ID_RECIPES_HISORY){
			
			viewPager.setCurrentItem(VIEW_PAGER_PAGE_RECIPES_HISTORY, true);
		}else if(id == MenusResourses.MENU_ID_BRIGHTNESS_HANDLER){

			bf.displayBrightnessHandler(this.mMenu);
			
			
			
		}else if(id == MenusResourses.MENU_ID_KITCHEN_TIMER){
			// overridePendingTransition is called right after startActivity so the slide
			// animations apply to this launch.
			Intent timers = new Intent(getApplicationContext(), TimersActivity.class);
			this.startActivity(timers);
			this.overridePendingTransition(R.anim.rail, R.anim.un_rail);
			
		}else if(id == MenusResourses.MENU_ID_SETTINGS){
			
			bf.preference();
			
			
		}else if(id == MenusResourses.MENU_ID_FEADBACK){
				
			bf.feadback();
			
			
		}else if(id == MenusResourses.MENU_ID_ABOUT){
			bf.showAbout();
			
			
		}else if(id == MenusResourses.MENU_ID_EXIT){
			bf.exit();
			
			
		}else if(id == MenusResourses.MENU_ID_CLEAR_RECIPES_HISTORY){
			
			
			// Asks before clearing, and "no" only closes the dialog. On "yes" the history is
			// cleared, then the list view is refreshed and filled again from what the engine now
			// returns.
			new AlertDialog.Builder(this)
		    .setTitle("Очистка истории")
		    .setMessage("История просмотренных рецептов будет очищена, продолжить?")	    
		    .setNegativeButton(android.R.string.no, null)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	search.clearHistory();
		        	recipesHistory.refresh();
		    		recipesHistory.execActionsWithData(search.getRecipesFromHistory());
		        }
		    }).show();
			
			
			
		}
		
		
	}

	
	
	/**
	 * Left empty. Item sets go to the menu's own listener (mMenuOnResourcesChangeListener)
	 * instead.
	 */
	@Override
	public void MainMenuChangeAdapter(MenuItem[] items) {
		
	}

	/**
	 * Only haptic feedback when the menu is shown; if bf is missing, a warning is logged.
	 */
	@Override
	public void MainMenuOnClickShowMenu(MainMenu mainMenu, String flag) {		
		
		if (bf != null){
			bf.hapticVibrate();
		}else{
			Debug.w(TAG, "Base functions is null or not visible! -_-");
		}
		
		
	}

	@Override
	public void MainMenuOnMainMenuClose(MainMenu mainMenu, String flag) {
		
	}

	@Override
	public void MainMenuOnMainMenuOpen(MainMenu mainMenu, String flag) {
		
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Consumes only the key-down of back, search and menu and returns true for them. Every
		// other event goes on to super, so the views and the activity still receive it.
		boolean ret = true;
		
	
	    if((event.getAction()==KeyEvent.ACTION_DOWN)&& (event.getKeyCode()==KeyEvent.KEYCODE_BACK))
	    {
	    	// Back goes straight to onBackPressed, so super never receives the key-down.
	    	onBackPressed();
	        
	    }else if((event.getAction()==KeyEvent.ACTION_DOWN)&& (event.getKeyCode()==KeyEvent.KEYCODE_SEARCH)){
	    	this.search.simpleSearch();
	    }else if((event.getAction()==KeyEvent.ACTION_DOWN)&& (event.getKeyCode()==KeyEvent.KEYCODE_MENU)){
	    	// The hardware menu key opens or closes the slide-out menu.
	    	mMenu.toggleMainMenu();
	    }
	    
	    else
	    {
	        ret = super.dispatchKeyEvent(event);    
	    }
	   
	    
	    return ret;

	}
	
	
	/**
	 * Back works in layers: an open menu closes; on a category page with history, that list steps
	 * back; any other page except main returns to main; on main the app exits. For example, on the
	 * online page with no history, the first back goes to main and the second exits.
	 */
	@Override
	public void onBackPressed() {
	
		
		if (mMenu.isOpened()){
			mMenu.toggleMainMenu();
		}else{
			if(viewPager.getCurrentItem() == VIEW_PAGER_PAGE_ONLINE_RECIPES && this.onlineCategories.isCategoryHistoryEnabled()){
				this.onlineCategories.execFromHistory();
	    	}else if(viewPager.getCurrentItem() == VIEW_PAGER_PAGE_SAVED_RECIPES && this.offlineCategories.isCategoryHistoryEnabled()){
	    		this.offlineCategories.execFromHistory();
	    	}else if (viewPager.getCurrentItem() != VIEW_PAGER_PAGE_MAIN_PAGE){
	    		viewPager.setCurrentItem(VIEW_PAGER_PAGE_MAIN_PAGE, true);
	    	}else{
	    		bf.exit();
	    	}
		}
	}

	/**
	 * The menu's own back button behaves exactly like hardware back.
	 */
	@Override
	public void MainMenuOnClickBack(MainMenu mainMenu, String flag) {
		onBackPressed();
		
	}




	/**
	 * Must run only after init, because pAdapter, search and recipesHistory are used without null
	 * checks.
	 */
	public void refreshRender(int dWidth){
		this.pAdapter.notifyDataSetChanged();
		
		// Guarded by the setting because gAdapter is null when the global menu page was never
		// built.
		if (this.isGlobalMenuEnabled) this.gAdapter.refresh(dWidth);
		
		this.offlineCategories.refreshDataFromBd();
		
		// search.init() runs before the history is read, so the history list gets current rows.
		this.search.init();
		this.recipesHistory.setAdapterData(this.search.getRecipesFromHistory());
		this.recipesHistory.refresh();
		this.refreshTitle();
	
	}
	
	
	/**
	 * Adds one indicator per page, with its position, title and icon. The global menu indicator is
	 * added only when that page exists, so there are four indicators or three.
	 */
	private void initPagesManager(){
		this.pManager = new PagesManager(viewPager, bf);
		this.pManager.put(new PageIndicator(VIEW_PAGER_PAGE_SAVED_RECIPES, bf.getString(R.string.title_saved_recipes), R.drawable.button_switch_to_saved, true));
		if (this.isGlobalMenuEnabled) this.pManager.put(new PageIndicator(VIEW_PAGER_PAGE_MAIN_PAGE, "Глобальное меню", R.drawable.button_switch_to_global_menu, true));
		this.pManager.put(new PageIndicator(VIEW_PAGER_PAGE_ONLINE_RECIPES, "Онлайн рецепты", R.drawable.button_switch_to_online, true));
		this.pManager.put(new PageIndicator(VIEW_PAGER_PAGE_RECIPES_HISTORY, "История", R.drawable.button_recipes_history, true));
		
		// The main page position is the starting highlight, whatever page the intent asks for.
		this.pManager.init((LinearLayout)mainView.findViewById(R.id.PageIndicatorRoot), VIEW_PAGER_PAGE_MAIN_PAGE);
	}




	@Override
	public void onPageScrollStateChanged(int state) {
		
	}




	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		
	}


	/**
	 * Created with the activity, so it posts to the main thread that activities are built on. It
	 * carries the delayed bar updates.
	 */
	private final Handler handler = new Handler();
	/**
	 * The indicator switches at once, and all view changes run 200 ms later. Each selection posts
	 * its own runnable, and runnables with the same delay run in posting order. After a quick
	 * swipe across two pages, the last page's layout is the one that remains.
	 */
	@Override
	public void onPageSelected(final int pageIndex) {
		
		// Skipped when the pages manager reports itself disabled; the delayed update still runs.
		if (this.pManager.isEnabled())this.pManager.swtchTo(pageIndex);
		
		
		handler.postDelayed(new Runnable(){
			public void run() {

				 
				refreshTitle();
				
				// Looked up on each run and null-checked. It is shown only on the two category
				// pages.
				ImageView sort = (ImageView) mainView.findViewById(R.id.button_sort_list); 
				if (pageIndex == VIEW_PAGER_PAGE_SAVED_RECIPES){
					
					if (sort != null) sort.setVisibility(View.VISIBLE);
					
					offlineCategories.refreshDataFromBd();
					
					if (hController.isEnabled()) hController.listen(HelpController.EVENT_ABOUT_SAVED_RECIPES);
					
					// The saved page has only one forward button, placed at the right edge. That
					// is the global menu button when enabled, and the online button otherwise.
					RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					
					if (isGlobalMenuEnabled){
						
						mainView.findViewById(R.id.button_go_to_global_menu).setLayoutParams(lParams);
						mainView.findViewById(R.id.button_go_to_global_menu).setVisibility(View.VISIBLE);
						mainView.findViewById(R.id.button_to_online).setVisibility(View.GONE);
					}else{
						
						mainView.findViewById(R.id.button_to_online).setLayoutParams(lParams);
						mainView.findViewById(R.id.button_to_online).setVisibility(View.VISIBLE);
						mainView.findViewById(R.id.button_go_to_global_menu).setVisibility(View.GONE);
					}
					
					mainView.findViewById(R.id.button_to_saved).setVisibility(View.GONE);
					mainView.findViewById(R.id.button_go_to_history).setVisibility(View.GONE);
					
					
					
					
					// The menu switches to the category item set, flagged for offline recipes.
					mMenuOnResourcesChangeListener.MainMenuChangeAdapter( bf.getMenuItems(MenusResourses.MENU_FOR_CATGORY_MENU, Recipes.RECIPE_FLAG_OFFLINE_RECIPE));
					
					// Home is shown only when the saved list has history to return through. The
					// online branch below uses the same rule.
					if (offlineCategories.isCategoryHistoryEnabled()) mainView.findViewById(R.id.button_go_home).setVisibility(View.VISIBLE);
					else mainView.findViewById(R.id.button_go_home).setVisibility(View.GONE);
					
				}else if (pageIndex == VIEW_PAGER_PAGE_ONLINE_RECIPES){
					
					if (sort != null) sort.setVisibility(View.VISIBLE);
					
					if (hController.isEnabled()) hController.listen(HelpController.EVENT_ABOUT_ONLINE_RECIPES);
					
					
					
					mainView.findViewById(R.id.button_to_online).setVisibility(View.GONE);
					mainView.findViewById(R.id.button_go_to_history).setVisibility(View.VISIBLE);
					
					// On the online page, the global menu button is set to the left edge and the
					// history button is shown.
					RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					
					
					if (isGlobalMenuEnabled){
						mainView.findViewById(R.id.button_go_to_global_menu).setLayoutParams(lParams);
						mainView.findViewById(R.id.button_go_to_global_menu).setVisibility(View.VISIBLE);
						mainView.findViewById(R.id.button_to_saved).setVisibility(View.GONE);
					}else{
						// Shown without new layout params, so it keeps the position its params
						// already hold.
						mainView.findViewById(R.id.button_to_saved).setVisibility(View.VISIBLE);
						mainView.findViewById(R.id.button_go_to_global_menu).setVisibility(View.GONE);
					}
					
					
					mMenuOnResourcesChangeListener.MainMenuChangeAdapter(bf.getMenuItems(MenusResourses.MENU_FOR_CATGORY_MENU, Recipes.RECIPE_FLAG_ONLINE_RECIPE));
					
					
					if (onlineCategories.isCategoryHistoryEnabled()) mainView.findViewById(R.id.button_go_home).setVisibility(View.VISIBLE);
					else mainView.findViewById(R.id.button_go_home).setVisibility(View.GONE);
					
				}else if (pageIndex == VIEW_PAGER_PAGE_RECIPES_HISTORY){
					if (sort != null) sort.setVisibility(View.GONE);
					if (hController.isEnabled()) hController.listen(HelpController.EVENT_ABOUT_RECIPES_HISTORY);
					
					mainView.findViewById(R.id.button_go_to_history).setVisibility(View.GONE);
					
					// The history page shows only the online button, at the left edge. Everything
					// else is hidden, including home.
					RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					
					mainView.findViewById(R.id.button_to_online).setLayoutParams(lParams);
					mainView.findViewById(R.id.button_to_online).setVisibility(View.VISIBLE);		
					mainView.findViewById(R.id.button_to_saved).setVisibility(View.GONE);
					mainView.findViewById(R.id.button_go_to_global_menu).setVisibility(View.GONE);
					
					


					// Uses the history menu set with the online-recipe flag.
					mMenuOnResourcesChangeListener.MainMenuChangeAdapter( bf.getMenuItems(MenusResourses.MENU_FOR_RECIPES_HISTORY_MENU, Recipes.RECIPE_FLAG_ONLINE_RECIPE));
					mainView.findViewById(R.id.button_go_home).setVisibility(View.GONE);
				
				}else if (pageIndex == VIEW_PAGER_PAGE_MAIN_PAGE){
					if (sort != null) sort.setVisibility(View.GONE);
					if (hController.isEnabled()) hController.listen(HelpController.EVENT_FIRST_APP_START);
					
					// On the main page the online button goes to the right edge and the saved
					// button is shown with its current params.
					RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					
					
					mainView.findViewById(R.id.button_to_online).setLayoutParams(lParams);
					mainView.findViewById(R.id.button_go_to_global_menu).setVisibility(View.GONE);
					mainView.findViewById(R.id.button_go_to_history).setVisibility(View.GONE);
					
					mainView.findViewById(R.id.button_to_online).setVisibility(View.VISIBLE);
					mainView.findViewById(R.id.button_to_saved).setVisibility(View.VISIBLE);
					
					
					// The menu gets the global item set again, the same one createMainMenu started
					// with.
					mMenu.setTitleText(getResources().getString(R.string.app_name));
					mMenuOnResourcesChangeListener.MainMenuChangeAdapter(bf.getMenuItems(MenusResourses.MENU_FOR_GLOBAL_MENU, ""));
					
					mainView.findViewById(R.id.button_go_home).setVisibility(View.GONE);
				}
			}
			}, 200);
	}




	/**
	 * Wires the bar buttons and the sort button, then fires the first-start help event. Unlike
	 * onPageSelected, that call does not check hController.isEnabled().
	 */
	private void bindInterface() {
		
		
		mainView.findViewById(R.id.button_go_home).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v) {
	        	// Acts only on the two category pages. On the online page it uses the literal
	        	// "page_Main", while the menu's go-home item uses Settings.Handlers[0].
	        	if (viewPager.getCurrentItem() == VIEW_PAGER_PAGE_ONLINE_RECIPES){
	        		onlineCategories.execAction("page_Main", 0, false, false);
	        	}else if (viewPager.getCurrentItem() == VIEW_PAGER_PAGE_SAVED_RECIPES){
	        		offlineCategories.getCategoriesFromDB(0, 1, 0, 20);
	        	}
	        }
	    });
		
		mainView.findViewById(R.id.button_to_online).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v) {
	        	// Moves without smooth scrolling and calls onPageSelected directly, so the bar
	        	// updates even if the pager sends no selection event. When the pager does send
	        	// one, the update is posted twice; the same pattern applies to the next three
	        	// buttons.
	        	viewPager.setCurrentItem(VIEW_PAGER_PAGE_ONLINE_RECIPES);
	        	onPageSelected(VIEW_PAGER_PAGE_ONLINE_RECIPES);
	        	
	        }
	    });
		
		mainView.findViewById(R.id.button_go_to_history).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v) {

	        	 viewPager.setCurrentItem(VIEW_PAGER_PAGE_RECIPES_HISTORY);
	        	 onPageSelected(VIEW_PAGER_PAGE_RECIPES_HISTORY);
	        	
	        }
	    });
		
		mainView.findViewById(R.id.button_go_to_global_menu).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v) {

	        	 viewPager.setCurrentItem(VIEW_PAGER_PAGE_MAIN_PAGE);
	        	 onPageSelected(VIEW_PAGER_PAGE_MAIN_PAGE);
	        	
	        }
	    });
		
		mainView.findViewById(R.id.button_to_saved).setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v) {

	        	 viewPager.setCurrentItem(VIEW_PAGER_PAGE_SAVED_RECIPES);
	        	 onPageSelected(VIEW_PAGER_PAGE_SAVED_RECIPES);
	        	
	        }
	    });
		
		final ImageView sort = (ImageView) mainView.findViewById(R.id.button_sort_list); 
		if (sort != null){
			sort.setOnClickListener(new android.view.View.OnClickListener() {
		        public void onClick(View v) {
		        	
		        	// The callback reads the current page when the sort changes, not when the
		        	// button was pressed. Only the two category lists reload.
		        	bf.showSortDialog(new OnSortChanged() {
					
						@Override
						public void OnSortChange() {
							int page = viewPager.getCurrentItem();
							
							if (page == VIEW_PAGER_PAGE_ONLINE_RECIPES){
								onlineCategories.reload();
							}else if (page == VIEW_PAGER_PAGE_SAVED_RECIPES){
								offlineCategories.reload();
							}
							
						}
					});
		        	
		        }
			});
		}
		
		// Runs on every start, whatever the start page is.
		hController.listen(HelpController.EVENT_FIRST_APP_START);
	}
	
	
	
	
	
	
	/**
	 * Category pages supply their own title, and history and main set fixed strings. Any other
	 * position leaves the title as it is.
	 */
	private void refreshTitle(){
		int currentView = viewPager.getCurrentItem();
		
		
		if (currentView == VIEW_PAGER_PAGE_ONLINE_RECIPES){
			onlineCategories.refreshTitle();
		}else if(currentView == VIEW_PAGER_PAGE_SAVED_RECIPES){
			this.offlineCategories.refreshTitle();
		}else if (currentView == VIEW_PAGER_PAGE_RECIPES_HISTORY){
			mMenu.setTitleText(bf.getString(R.string.title_recipes_history));
		}else if(currentView == VIEW_PAGER_PAGE_MAIN_PAGE){
			mMenu.setTitleText(bf.getString(R.string.app_name));
		}
	}
	
	
	
	
}
