/*
 * Builds the item lists for nine menus from the activity's string and drawable resources, each as
 * a MenuItemsManager filled with positioned MenuItem entries. Every menu has a private builder
 * that creates a new manager and puts its entries in position order. For each menu, a public
 * getXMenu method wraps a fresh build in a MainMenuAdapter, and a getXMenuItems method takes the
 * entries out as an array, destroys the manager and keeps the array in the shared items field.
 * Entries are either section headers with no icon and id -1, or actions that carry one of the
 * MENU_ID_ constants so a selection can be told apart. Some builders read optionalFlag to put
 * extra variant entries, and onDestroy puts an empty array back in the shared field.
 */
package com.alpha.legkogotovit.menu;

import android.app.Activity;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.items.MenuItem;

/**
 * Keeps no state beyond the activity, used only for its resources, and the last array handed out
 * by a getXMenuItems call. Because nothing is cached, each call reads every string and drawable
 * again.
 */
public class MenusResourses {
	
	/**
	 * Menu kind codes 0 to 8, one for each builder pair below. The values are all distinct, so a
	 * caller can switch on them.
	 */
	public static final int MENU_FOR_GLOBAL_MENU = 0;
	public static final int MENU_FOR_CATGORY_MENU = 1;
	public static final int MENU_FOR_RECIPES_HISTORY_MENU = 2;
	public static final int MENU_FOR_RECIPES_MENU = 3;
	public static final int MENU_FOR_SHARE_MENU = 4;
	public static final int MENU_FOR_TIMERS_MENU = 5;
	public static final int MENU_FOR_FEADBACK_MENU = 6;
	public static final int MENU_FOR_ROOM_MENU = 7;
	public static final int MENU_FOR_CACHE_MENU = 8;

	// menu items
	public static final int MENU_ID_GO_HOME = 0;
	/**
	 * Action ids run from 0 to 25 with no gaps and no repeats across all menus, so an id names one
	 * action whichever menu it came from. Headers use -1, which matches none of these.
	 */
	public static final int MENU_ID_SAVED_RECIPES = 1;			
	public static final int MENU_ID_ONLINE_RECIPES = 2;		
	public static final int MENU_ID_SEARCH_RECIPES = 3;			
	public static final int MENU_ID_RECIPES_HISORY = 4;
	public static final int MENU_ID_DOWNLOAD_RECIPES_CACHE = 5;
	
	/**
	 * Brightness and kitchen timer entries are put by every builder except the timers and cache
	 * menus.
	 */
	public static final int MENU_ID_BRIGHTNESS_HANDLER = 6;
	public static final int MENU_ID_KITCHEN_TIMER = 7;
	
	/**
	 * Settings, about and exit close every one of the nine menus. The feedback entry is put by
	 * every builder except the feedback and room menus.
	 */
	public static final int MENU_ID_SETTINGS = 8;
	public static final int MENU_ID_FEADBACK = 9;
	public static final int MENU_ID_ABOUT = 10;
	public static final int MENU_ID_EXIT = 11;
	
	// feadback menu
	public static final int MENU_ID_NEW_FEADBACK_MESSAGE = 12;
	/**
	 * Refresh is put by both the feedback and room menus, while new message is put only by the
	 * feedback menu.
	 */
	public static final int MENU_ID_REFRESH_FEADBACK_MESSAGES = 13;
	
	// recipes detail menu
	public static final int MENU_ID_SAVE_RECIPE = 14;
	/**
	 * Share ingredients is put only by the recipe menu. Remove recipe is put only when that menu
	 * is built with the offlineRecipe flag.
	 */
	public static final int MENU_ID_SHARE_INGREDIENTS = 15;
	public static final int MENU_ID_REMOVE_RECIPE = 16;
	
	// ingredients share menu
	public static final int MENU_ID_INGREDIENTS_SHARE_NEXT_STEP = 17;
	/**
	 * Next step and add ingredient come from the base share menu. Previous step and send list are
	 * put only when the share menu's flag is Editor.
	 */
	public static final int MENU_ID_INGREDIENTS_SHARE_PREV_STEP = 18;
	public static final int MENU_ID_INGREDIENTS_SHARE_ADD_INGREDIENT = 19;
	public static final int MENU_ID_INGREDIENTS_SHARE_SEND_LIST = 20;
	
	// timers menu
	public static final int MENU_ID_ADD_TIMER = 21;
	/**
	 * Used only by the timers menu.
	 */
	public static final int MENU_ID_CANCEL_ALL_TIMERS = 22;
	
	// recipes history menu
	public static final int MENU_ID_CLEAR_RECIPES_HISTORY = 23;
	
	// cache menu
	public static final int MENU_ID_AVAILABLE_TO_DOWNLOAD_RECIPES = 24;
	/**
	 * Used only by the cache menu, whose titles for these two are literal strings rather than
	 * string resources.
	 */
	public static final int MENU_ID_DOWNLOADED_RECIPES = 25;
	
	/**
	 * Set once by the constructor, and every builder calls getResources on it. A null activity
	 * makes the first menu request throw NullPointerException.
	 */
	Activity activity;
	
	/**
	 * Starts as an empty array rather than null. Each getXMenuItems call overwrites it with the
	 * array it returns, so it holds the latest result whichever menu produced it, and onDestroy
	 * puts an empty array back.
	 */
	private MenuItem[] items = new MenuItem[0];
	
	/**
	 * Only stores the activity. No resources are read until a menu is requested.
	 */
	public MenusResourses(Activity activity) 
	{
		this.activity = activity;		
	}
	
	//################################## recipes history menu ######################################
	// item type argument: 1 - category header (no icon, id -1), 0 - action item
	private MenuItemsManager getRecipesHistoryMenuManger(String optionalFlag) 
	{
		// Menu for the recipe history screen, with 14 entries at positions 0 to 13 and headers at
		// 0, 6 and 9. It matches the global menu except that position 1 holds clear history, and
		// the history entry itself is absent. optionalFlag is never read, so null is accepted.
		MenuItemsManager mItemsManager = new MenuItemsManager();

		// Header entry: a null drawable and id -1, so it carries no action.
		mItemsManager.put(new MenuItem(0,activity.getResources()
				.getString(R.string.menu_category_recipes), null,
				1, -1));
		
		// This is the only entry that differs from the global menu's actions. The history screen
		// offers clearing history in place of opening it.
		mItemsManager.put(new MenuItem(1,
				activity.getResources().getString(R.string.menu_item_clear_recipes_history), activity.getResources().getDrawable(
						R.drawable.button_delete_recipe),
						0, MENU_ID_CLEAR_RECIPES_HISTORY));

		// Saved and online recipes both appear in the base list here. The category menu puts
		// online only under the offlineRecipe flag.
		mItemsManager
				.put(new MenuItem(
						2,
						activity.getResources().getString(
								R.string.menu_item_saved_recipes),						
								activity.getResources()
										.getDrawable(
												R.drawable.button_switch_to_saved),
						0,
						MENU_ID_SAVED_RECIPES));

		mItemsManager
				.put(new MenuItem(
						3,
						activity.getResources().getString(
								R.string.menu_item_online_recipes),						
								activity.getResources()
										.getDrawable(
												R.drawable.button_switch_to_online),
						0,
						MENU_ID_ONLINE_RECIPES));
		
		mItemsManager.put(new MenuItem(
						4,
						activity.getResources().getString(
								R.string.menu_item_download_cache),						
								activity.getResources()
										.getDrawable(
												R.drawable.button_download_cache),
						0,
						MENU_ID_DOWNLOAD_RECIPES_CACHE));

		mItemsManager.put(new MenuItem(
						5,
						activity.getResources().getString(
								R.string.menu_item_recipe_search),
						activity.getResources()
						.getDrawable(R.drawable.button_search),
						0,
						MENU_ID_SEARCH_RECIPES));
		

		// The headers at 0, 6 and 9 split the 11 actions into groups of 5, 2 and 4.
		mItemsManager.put(new MenuItem(6,
						activity.getResources().getString(
								R.string.menu_category_aditional),
						null,
						1, -1));

		mItemsManager.put(new MenuItem(
						7,
						activity.getResources().getString(
								R.string.menu_item_light_control),
						activity.getResources().getDrawable(
								R.drawable.button_brightness),
						0,
						MENU_ID_BRIGHTNESS_HANDLER));
		
		mItemsManager.put(new MenuItem(8,
						activity.getResources().getString(
								R.string.menu_item_kitchen_timer),
						activity.getResources().getDrawable(
								R.drawable.button_timer),
						0,
						MENU_ID_KITCHEN_TIMER));

		// The last group holds settings, feedback, about and exit, at positions 10 to 13.
		mItemsManager.put(new MenuItem(9,
						activity.getResources().getString(
								R.string.menu_category_other),
						null,
						1, -1));
		mItemsManager.put(new MenuItem(10,
						activity.getResources().getString(
								R.string.menu_item_settings),
						activity.getResources().getDrawable(
								R.drawable.button_settings),
						0,
						MENU_ID_SETTINGS));

		mItemsManager.put(new MenuItem(11,
						activity.getResources().getString(
								R.string.menu_item_feedback),
						activity.getResources().getDrawable(
								R.drawable.button_feedback),
						0,
						MENU_ID_FEADBACK));

		mItemsManager.put(new MenuItem(12,
						activity.getResources().getString(
								R.string.menu_item_about),
						activity.getResources()
						.getDrawable(R.drawable.button_about),
						0,
						MENU_ID_ABOUT));

		mItemsManager.put(new MenuItem(13,
						activity.getResources().getString(
								R.string.menu_item_exit),
						activity.getResources().getDrawable(
								R.drawable.button_exit),
						0,
						MENU_ID_EXIT));
		
		// Returned without destroy, so the caller chooses between wrapping it in an adapter and
		// extracting its items.
		return mItemsManager;
	}

	/**
	 * Builds a new manager on every call and hands it intact to MainMenuAdapter. The manager is
	 * not destroyed here, because the adapter receives it, and the shared items field is left
	 * untouched.
	 */
	public MainMenuAdapter getRecipesHistoryMenu(String optionalFlag) 
	{
		return new MainMenuAdapter(activity,getRecipesHistoryMenuManger(optionalFlag));
	}

	/**
	 * Array form of the same menu, with the flag passed through unchanged.
	 */
	public MenuItem[] getRecipesHistoryMenuItems(String optionalFlag) 
	{
		MenuItemsManager m = getRecipesHistoryMenuManger(optionalFlag);
		// getItems has to run before destroy, since the manager is not used after that. The array
		// also replaces whatever the shared field held from any earlier menu.
		items = m.getItems();
		m.destroy();
		// The caller gets the same reference the field now holds. A later getXMenuItems call
		// reassigns the field but leaves this caller's array alone.
		return items;
	}

	//################################## global menu ###############################################
	private MenuItemsManager getGlobalMenuManger(String optionalFlag) 
	{
		// Default menu, with 14 entries at positions 0 to 13 and headers at 0, 6 and 9. The
		// recipes group offers saved, online, download cache, search and history. optionalFlag is
		// never read, so null is accepted.
		MenuItemsManager mItemsManager = new MenuItemsManager();

		mItemsManager.put(new MenuItem(0,activity.getResources()
				.getString(R.string.menu_category_recipes), null,
				1, -1));
		mItemsManager
				.put(new MenuItem(
						1,
						activity.getResources().getString(
								R.string.menu_item_saved_recipes),						
								activity.getResources()
										.getDrawable(
												R.drawable.button_switch_to_saved),
						0,
						MENU_ID_SAVED_RECIPES));

		mItemsManager
				.put(new MenuItem(
						2,
						activity.getResources().getString(
								R.string.menu_item_online_recipes),						
								activity.getResources()
										.getDrawable(
												R.drawable.button_switch_to_online),
						0,
						MENU_ID_ONLINE_RECIPES));
		
		mItemsManager.put(new MenuItem(
						3,
						activity.getResources().getString(
								R.string.menu_item_download_cache),						
								activity.getResources()
										.getDrawable(
												R.drawable.button_download_cache),
						0,
						MENU_ID_DOWNLOAD_RECIPES_CACHE));

		mItemsManager.put(new MenuItem(
						4,
						activity.getResources().getString(
								R.string.menu_item_recipe_search),
						activity.getResources()
						.getDrawable(R.drawable.button_search),
						0,
						MENU_ID_SEARCH_RECIPES));
		
		// The history entry sits at position 5 here and in the category menu. The history screen's
		// own menu leaves it out.
		mItemsManager.put(new MenuItem(5,
						activity.getResources().getString(
								R.string.menu_item_recipes_history),
						activity.getResources().getDrawable(
								R.drawable.button_recipes_history),
						0,
						MENU_ID_RECIPES_HISORY));

		// The additional group, brightness at 7 and timer at 8, is the same in the history, global
		// and category menus.
		mItemsManager.put(new MenuItem(6,
						activity.getResources().getString(
								R.string.menu_category_aditional),
						null,
						1, -1));

		mItemsManager.put(new MenuItem(
						7,
						activity.getResources().getString(
								R.string.menu_item_light_control),
						activity.getResources().getDrawable(
								R.drawable.button_brightness),
						0,
						MENU_ID_BRIGHTNESS_HANDLER));
		
		mItemsManager.put(new MenuItem(8,
						activity.getResources().getString(
								R.string.menu_item_kitchen_timer),
						activity.getResources().getDrawable(
								R.drawable.button_timer),
						0,
						MENU_ID_KITCHEN_TIMER));

		mItemsManager.put(new MenuItem(9,
						activity.getResources().getString(
								R.string.menu_category_other),
						null,
						1, -1));
		mItemsManager.put(new MenuItem(10,
						activity.getResources().getString(
								R.string.menu_item_settings),
						activity.getResources().getDrawable(
								R.drawable.button_settings),
						0,
						MENU_ID_SETTINGS));

		mItemsManager.put(new MenuItem(11,
						activity.getResources().getString(
								R.string.menu_item_feedback),
						activity.getResources().getDrawable(
								R.drawable.button_feedback),
						0,
						MENU_ID_FEADBACK));

		mItemsManager.put(new MenuItem(12,
						activity.getResources().getString(
								R.string.menu_item_about),
						activity.getResources()
						.getDrawable(R.drawable.button_about),
						0,
						MENU_ID_ABOUT));

		mItemsManager.put(new MenuItem(13,
						activity.getResources().getString(
								R.string.menu_item_exit),
						activity.getResources().getDrawable(
								R.drawable.button_exit),
						0,
						MENU_ID_EXIT));
		
		return mItemsManager;
	}

	/**
	 * Each call builds a new manager, so two adapters never share one.
	 */
	public MainMenuAdapter getGlobalMenu(String optionalFlag) 
	{
		return new MainMenuAdapter(activity,getGlobalMenuManger(optionalFlag));
	}

	/**
	 * Same extract-then-destroy order as the other getXMenuItems methods. The result replaces the
	 * shared field.
	 */
	public MenuItem[] getGlobalMenuItems(String optionalFlag) 
	{
		MenuItemsManager m = getGlobalMenuManger(optionalFlag);
		items = m.getItems();
		m.destroy();
		return items;
	}

	
	//###################################### category menu  ###############################################
	private MenuItemsManager getCategoryMenuManger(String optionalFlag) 
	{
		// Menu for category listings, with the same layout as the global menu except that position
		// 1 returns to the categories list and the base list has no online entry. equals is called
		// on optionalFlag, so a null flag throws NullPointerException after all base entries are
		// built.
		MenuItemsManager mItemsManager = new MenuItemsManager();

		mItemsManager.put(new MenuItem(0,activity.getResources()
				.getString(R.string.menu_category_recipes), null,
				1, -1));
		
		// The go home id is 0, the lowest action id. It differs from the header id -1, so the two
		// are never confused.
		mItemsManager.put(new MenuItem(1,
				activity.getResources().getString(R.string.menu_item_categories_list), activity.getResources().getDrawable(
						R.drawable.button_go_home),
						0, MENU_ID_GO_HOME));
		
		mItemsManager
				.put(new MenuItem(
						2,
						activity.getResources().getString(
								R.string.menu_item_saved_recipes),						
								activity.getResources()
										.getDrawable(
												R.drawable.button_switch_to_saved),
						0,
						MENU_ID_SAVED_RECIPES));
		
		mItemsManager.put(new MenuItem(
						3,
						activity.getResources().getString(
								R.string.menu_item_download_cache),						
								activity.getResources()
										.getDrawable(
												R.drawable.button_download_cache),
						0,
						MENU_ID_DOWNLOAD_RECIPES_CACHE));

		mItemsManager.put(new MenuItem(
						4,
						activity.getResources().getString(
								R.string.menu_item_recipe_search),
						activity.getResources()
						.getDrawable(R.drawable.button_search),
						0,
						MENU_ID_SEARCH_RECIPES));
		
		mItemsManager.put(new MenuItem(5,
						activity.getResources().getString(
								R.string.menu_item_recipes_history),
						activity.getResources().getDrawable(
								R.drawable.button_recipes_history),
						0,
						MENU_ID_RECIPES_HISORY));

		mItemsManager.put(new MenuItem(6,
						activity.getResources().getString(
								R.string.menu_category_aditional),
						null,
						1, -1));

		mItemsManager.put(new MenuItem(
						7,
						activity.getResources().getString(
								R.string.menu_item_light_control),
						activity.getResources().getDrawable(
								R.drawable.button_brightness),
						0,
						MENU_ID_BRIGHTNESS_HANDLER));
		
		mItemsManager.put(new MenuItem(8,
						activity.getResources().getString(
								R.string.menu_item_kitchen_timer),
						activity.getResources().getDrawable(
								R.drawable.button_timer),
						0,
						MENU_ID_KITCHEN_TIMER));

		mItemsManager.put(new MenuItem(9,
						activity.getResources().getString(
								R.string.menu_category_other),
						null,
						1, -1));
		mItemsManager.put(new MenuItem(10,
						activity.getResources().getString(
								R.string.menu_item_settings),
						activity.getResources().getDrawable(
								R.drawable.button_settings),
						0,
						MENU_ID_SETTINGS));

		mItemsManager.put(new MenuItem(11,
						activity.getResources().getString(
								R.string.menu_item_feedback),
						activity.getResources().getDrawable(
								R.drawable.button_feedback),
						0,
						MENU_ID_FEADBACK));

		mItemsManager.put(new MenuItem(12,
						activity.getResources().getString(
								R.string.menu_item_about),
						activity.getResources()
						.getDrawable(R.drawable.button_about),
						0,
						MENU_ID_ABOUT));

		mItemsManager.put(new MenuItem(13,
						activity.getResources().getString(
								R.string.menu_item_exit),
						activity.getResources().getDrawable(
								R.drawable.button_exit),
						0,
						MENU_ID_EXIT));
		
		// Only the exact, case-sensitive string offlineRecipe adds an entry. Any other value,
		// including an empty string, leaves the 14 base entries.
		if (optionalFlag.equals("offlineRecipe")){
			// Reuses position 2, already held by saved recipes, which gives 15 put calls. How the
			// repeated position ends up in the list is decided by MenuItemsManager.put.
			mItemsManager
			.put(new MenuItem(
					2,
					activity.getResources().getString(
							R.string.menu_item_online_recipes),						
							activity.getResources()
									.getDrawable(
											R.drawable.button_switch_to_online),
					0,
					MENU_ID_ONLINE_RECIPES));
		}
		
		return mItemsManager;
	}

	/**
	 * The flag reaches the builder unchanged, so passing offlineRecipe here adds the online entry
	 * to the adapter's list.
	 */
	public MainMenuAdapter getCategoryMenu(String optionalFlag) 
	{
		return new MainMenuAdapter(activity,getCategoryMenuManger(optionalFlag));
	}

	/**
	 * Extracts the array and stores it in the shared field, with the same flag handling as
	 * getCategoryMenu.
	 */
	public MenuItem[] getCategoryMenuItems(String optionalFlag) 
	{
		MenuItemsManager m = getCategoryMenuManger(optionalFlag);
		items = m.getItems();
		m.destroy();
		return items;
	}

	//############################# feadback menu ########################################
	private MenuItemsManager getFeedbackMenuManger(String optionalFlag) 
	{
		// Menu for the feedback screen, with 13 entries at positions 0 to 12 and headers at 0, 3,
		// 6 and 9. Feedback actions come first, and the recipes group offers only the categories
		// list and download cache. optionalFlag is never read.
		MenuItemsManager mItemsManager = new MenuItemsManager();

		mItemsManager
				.put(new MenuItem(
						0,
						activity.getResources().getString(
								R.string.menu_category_feedback),
						null,
						1, -1));

		mItemsManager
				.put(new MenuItem(
						1,
						activity.getResources().getString(
								R.string.menu_item_new_message),
						activity.getResources().getDrawable(
								R.drawable.button_add_to_list),
						0,
						MENU_ID_NEW_FEADBACK_MESSAGE));

		// Refresh reuses the add-to-list icon of the new message entry, so only the titles tell
		// the two apart.
		mItemsManager.put(new MenuItem(
				2,
				activity.getResources().getString(
						R.string.menu_item_refresh_messages),
				activity.getResources().getDrawable(
						R.drawable.button_add_to_list),
				0,
				MENU_ID_REFRESH_FEADBACK_MESSAGES));

		// Positions keep counting across headers. This recipes header is entry 3, not a new 0.
		mItemsManager.put(new MenuItem(3,
						activity.getResources().getString(
								R.string.menu_category_recipes),
						null,
						1, -1));
		mItemsManager.put(new MenuItem(
						4,
						activity.getResources().getString(
								R.string.menu_item_categories_list),
						activity.getResources().getDrawable(
								R.drawable.button_go_home),
						0, MENU_ID_GO_HOME));
		mItemsManager.put(new MenuItem(
						5,
						activity.getResources().getString(
								R.string.menu_item_download_cache),						
								activity.getResources()
										.getDrawable(
												R.drawable.button_download_cache),
						0,
						MENU_ID_DOWNLOAD_RECIPES_CACHE));

		mItemsManager.put(new MenuItem(6,
						activity.getResources().getString(
								R.string.menu_category_aditional),
						null,
						1, -1));

		mItemsManager.put(new MenuItem(
						7,
						activity.getResources().getString(
								R.string.menu_item_light_control),
						activity.getResources().getDrawable(
								R.drawable.button_brightness),
						0,
						MENU_ID_BRIGHTNESS_HANDLER));
		
		mItemsManager.put(new MenuItem(8,
						activity.getResources().getString(
								R.string.menu_item_kitchen_timer),
						activity.getResources().getDrawable(
								R.drawable.button_timer),
						0,
						MENU_ID_KITCHEN_TIMER));

		mItemsManager.put(new MenuItem(9,
						activity.getResources().getString(
								R.string.menu_category_other),
						null,
						1, -1));
		mItemsManager.put(new MenuItem(10,
						activity.getResources().getString(
								R.string.menu_item_settings),
						activity.getResources().getDrawable(
								R.drawable.button_settings),
						0,
						MENU_ID_SETTINGS));

		// This menu has no feedback entry, so the last group is settings, about and exit at
		// positions 10 to 12.
		mItemsManager.put(new MenuItem(11,
						activity.getResources().getString(
								R.string.menu_item_about),
						activity.getResources()
						.getDrawable(R.drawable.button_about),
						0,
						MENU_ID_ABOUT));

		mItemsManager.put(new MenuItem(12,
						activity.getResources().getString(
								R.string.menu_item_exit),
						activity.getResources().getDrawable(
								R.drawable.button_exit),
						0,
						MENU_ID_EXIT));
		
		return mItemsManager;
	}

	/**
	 * Wraps a fresh feedback build in an adapter. The flag is passed through but never read.
	 */
	public MainMenuAdapter getFeedbackMenu(String optionalFlag) 
	{
		return new MainMenuAdapter(activity,getFeedbackMenuManger(optionalFlag));
	}

	/**
	 * Extracts, destroys and stores the feedback entries like the other array getters.
	 */
	public MenuItem[] getFeedbackMenuItems(String optionalFlag) 
	{
		MenuItemsManager m = getFeedbackMenuManger(optionalFlag);
		items = m.getItems();
		m.destroy();
		return items;
	}

	//################################## recipe menu ###############################################
	private MenuItemsManager getRecipeMenuManger(String optionalFlag) 
	{
		// Menu for a single recipe, with 13 entries at positions 0 to 12 and headers at 0, 4 and
		// 8. The additional group holds three actions, ingredient sharing among them. equals is
		// called on optionalFlag, so null is rejected with NullPointerException.
		MenuItemsManager mItemsManager = new MenuItemsManager();

		mItemsManager.put(new MenuItem(
						0,
						activity.getResources().getString(
								R.string.menu_category_recipes),
						null,
						1, -1));

		mItemsManager.put(new MenuItem(
						1,
						activity.getResources().getString(
								R.string.menu_item_categories_list),
						activity.getResources().getDrawable(
								R.drawable.button_go_home),
						0, MENU_ID_GO_HOME));

		// Save sits at position 2, the same position the offlineRecipe branch below uses for
		// remove.
		mItemsManager.put(new MenuItem(
						2,
						activity.getResources().getString(
								R.string.menu_item_save_recipe),
								activity.getResources()
										.getDrawable(
												R.drawable.button_save_recipe),
						0,
						MENU_ID_SAVE_RECIPE));
		
		mItemsManager
		.put(new MenuItem(
				3,
				activity.getResources().getString(
						R.string.menu_item_download_cache),						
						activity.getResources()
								.getDrawable(
										R.drawable.button_download_cache),
				0,
				MENU_ID_DOWNLOAD_RECIPES_CACHE));
		
		// The additional header moves to position 4 here because the recipes group holds only
		// three actions.
		mItemsManager.put(new MenuItem(4,
						activity.getResources().getString(
								R.string.menu_category_aditional),
						null,
						1, -1));

		mItemsManager.put(new MenuItem(
						5,
						activity.getResources().getString(
								R.string.menu_item_light_control),
						activity.getResources().getDrawable(
								R.drawable.button_brightness),
						0,
						MENU_ID_BRIGHTNESS_HANDLER));

		mItemsManager.put(new MenuItem(6,
						activity.getResources().getString(
								R.string.menu_item_kitchen_timer),
						activity.getResources().getDrawable(
								R.drawable.button_timer),
						0,
						MENU_ID_KITCHEN_TIMER));

		// Ingredient sharing is put only in this menu, at the end of the additional group.
		mItemsManager.put(new MenuItem(7,
						activity.getResources().getString(
								R.string.menu_item_send_ingredients),
						activity.getResources().getDrawable(
								R.drawable.button_shoping_list),
						0,
						MENU_ID_SHARE_INGREDIENTS));

		mItemsManager.put(new MenuItem(8,
				activity.getResources().getString(
						R.string.menu_category_other),
				null,
				1, -1));
		mItemsManager.put(new MenuItem(9,
						activity.getResources().getString(
								R.string.menu_item_settings),
						activity.getResources().getDrawable(
								R.drawable.button_settings),
						0,
						MENU_ID_SETTINGS));

		mItemsManager.put(new MenuItem(10,
						activity.getResources().getString(
								R.string.menu_item_feedback),
						activity.getResources().getDrawable(
								R.drawable.button_feedback),
						0,
						MENU_ID_FEADBACK));

		mItemsManager.put(new MenuItem(11,
						activity.getResources().getString(
								R.string.menu_item_about),
						activity.getResources()
						.getDrawable(R.drawable.button_about),
						0,
						MENU_ID_ABOUT));

		mItemsManager.put(new MenuItem(12,
						activity.getResources().getString(
								R.string.menu_item_exit),
						activity.getResources().getDrawable(
								R.drawable.button_exit),
						0,
						MENU_ID_EXIT));
		
		// For the flag offlineRecipe, remove is put at position 2, the position already held by
		// save, so there are 14 put calls instead of 13. How the doubled position resolves rests
		// on MenuItemsManager.put. Any other non-null flag keeps only save.
		if (optionalFlag.equals("offlineRecipe")){
			mItemsManager.put(new MenuItem(2,
					activity.getResources().getString(
							R.string.menu_item_remove_recipe),
					activity.getResources().getDrawable(
							R.drawable.button_delete_recipe),
					0,
					MENU_ID_REMOVE_RECIPE));
		}
		
		return mItemsManager;
	}

	/**
	 * The flag decides whether the remove entry is added, so it must be non-null here as well.
	 */
	public MainMenuAdapter getRecipeMenu(String optionalFlag) 
	{
		return new MainMenuAdapter(activity,getRecipeMenuManger(optionalFlag));
	}

	/**
	 * Same extract-then-destroy sequence, and the array replaces the shared field.
	 */
	public MenuItem[] getRecipeMenuItems(String optionalFlag) 
	{
		MenuItemsManager m = getRecipeMenuManger(optionalFlag);
		items = m.getItems();
		m.destroy();
		return items;
	}

	//########################### room menu ###############################################
	private MenuItemsManager getRoomMenuManger(String optionalFlag) 
	{
		// Menu for a room screen, with 12 entries at positions 0 to 11 and headers at 0, 2, 5 and
		// 8. It equals the feedback menu minus its new message entry. equals is called on
		// optionalFlag, so it must not be null.
		MenuItemsManager mItemsManager = new MenuItemsManager();

		mItemsManager
				.put(new MenuItem(
						0,
						activity.getResources().getString(
								R.string.menu_category_feedback),
						null,
						1, -1));

		mItemsManager
				.put(new MenuItem(
						1,
						activity.getResources().getString(
								R.string.menu_item_refresh_messages),
						activity.getResources().getDrawable(
								R.drawable.button_add_to_list),
						0,
						MENU_ID_REFRESH_FEADBACK_MESSAGES));

		// The recipes header at position 2 directly follows the single refresh action.
		mItemsManager
				.put(new MenuItem(
						2,
						activity.getResources().getString(
								R.string.menu_category_recipes),
						null,
						1, -1));
		mItemsManager.put(new MenuItem(
						3,
						activity.getResources().getString(
								R.string.menu_item_categories_list),
						activity.getResources().getDrawable(
								R.drawable.button_go_home),
						0, MENU_ID_GO_HOME));
		
		mItemsManager.put(new MenuItem(
						4,
						activity.getResources().getString(
								R.string.menu_item_download_cache),						
								activity.getResources()
										.getDrawable(
												R.drawable.button_download_cache),
						0,
						MENU_ID_DOWNLOAD_RECIPES_CACHE));

		mItemsManager.put(new MenuItem(5,
						activity.getResources().getString(
								R.string.menu_category_aditional),
						null,
						1, -1));

		mItemsManager.put(new MenuItem(
						6,
						activity.getResources().getString(
								R.string.menu_item_light_control),
						activity.getResources().getDrawable(
								R.drawable.button_brightness),
						0,
						MENU_ID_BRIGHTNESS_HANDLER));

		mItemsManager.put(new MenuItem(7,
						activity.getResources().getString(
								R.string.menu_item_kitchen_timer),
						activity.getResources().getDrawable(
								R.drawable.button_timer),
						0,
						MENU_ID_KITCHEN_TIMER));

		mItemsManager.put(new MenuItem(8,
						activity.getResources().getString(
								R.string.menu_category_other),
						null,
						1, -1));
		mItemsManager.put(new MenuItem(9,
						activity.getResources().getString(
								R.string.menu_item_settings),
						activity.getResources().getDrawable(
								R.drawable.button_settings),
						0,
						MENU_ID_SETTINGS));

		mItemsManager.put(new MenuItem(10,
						activity.getResources().getString(
								R.string.menu_item_about),
						activity.getResources()
						.getDrawable(R.drawable.button_about),
						0,
						MENU_ID_ABOUT));

		mItemsManager.put(new MenuItem(11,
						activity.getResources().getString(
								R.string.menu_item_exit),
						activity.getResources().getDrawable(
								R.drawable.button_exit),
						0,
						MENU_ID_EXIT));
		
		// Whatever the flag, the list stays the same 12 entries.
		if ((optionalFlag.equals("room"))){

		}		
		
		return mItemsManager;
	}

	/**
	 * The flag must be non-null because the builder compares it, even though the entries do not
	 * depend on it.
	 */
	public MainMenuAdapter getRoomMenu(String optionalFlag) 
	{
		return new MainMenuAdapter(activity,getRoomMenuManger(optionalFlag));
	}

	/**
	 * Extracts the room entries into the shared field and destroys the manager.
	 */
	public MenuItem[] getRoomMenuItems(String optionalFlag) 
	{
		MenuItemsManager m = getRoomMenuManger(optionalFlag);
		items = m.getItems();
		m.destroy();
		return items;
	}

	//################# share ingredients menu ###############################
	private MenuItemsManager getShareMenuManger(String optionalFlag) 
	{
		// Menu for the ingredient list, with 11 entries at positions 0 to 10 and headers at 0, 3
		// and 6. The first group holds next step and add ingredient. equals is called on
		// optionalFlag, so null fails.
		MenuItemsManager mItemsManager = new MenuItemsManager();

		mItemsManager
				.put(new MenuItem(
						0,
						activity.getResources().getString(
								R.string.menu_item_ingredients_list),
						null,
						1, -1));

		// Next step at 1 and add ingredient at 2 are the positions where the Editor branch below
		// puts its own entries.
		mItemsManager
				.put(new MenuItem(
						1,
						activity.getResources().getString(
								R.string.menu_item_proceed),
						activity.getResources().getDrawable(
								R.drawable.button_next_step),
						0,
						MENU_ID_INGREDIENTS_SHARE_NEXT_STEP));
		
		mItemsManager
				.put(new MenuItem(
						2,
						activity.getResources().getString(
								R.string.menu_item_add_ingredient),
						activity.getResources().getDrawable(
								R.drawable.button_add_to_list),
						0,
						MENU_ID_INGREDIENTS_SHARE_ADD_INGREDIENT));

		mItemsManager.put(new MenuItem(3,
						activity.getResources().getString(
								R.string.menu_category_aditional),
						null,
						1, -1));

		mItemsManager.put(new MenuItem(
						4,
						activity.getResources().getString(
								R.string.menu_item_light_control),
						activity.getResources().getDrawable(
								R.drawable.button_brightness),
						0,
						MENU_ID_BRIGHTNESS_HANDLER));
		
		mItemsManager.put(new MenuItem(5,
						activity.getResources().getString(
								R.string.menu_item_kitchen_timer),
						activity.getResources().getDrawable(
								R.drawable.button_timer),
						0,
						MENU_ID_KITCHEN_TIMER));
		
		mItemsManager.put(new MenuItem(6,
						activity.getResources().getString(
								R.string.menu_category_other),
						null,
						1, -1));
		mItemsManager.put(new MenuItem(7,
						activity.getResources().getString(
								R.string.menu_item_settings),
						activity.getResources().getDrawable(
								R.drawable.button_settings),
						0,
						MENU_ID_SETTINGS));
		
		mItemsManager.put(new MenuItem(8,
						activity.getResources().getString(
								R.string.menu_item_feedback),
						activity.getResources().getDrawable(
								R.drawable.button_feedback),
						0,
						MENU_ID_FEADBACK));

		mItemsManager.put(new MenuItem(9,
						activity.getResources().getString(
								R.string.menu_item_about),
						activity.getResources().getDrawable(
								R.drawable.button_about),
						0,
						MENU_ID_ABOUT));
		
		mItemsManager.put(new MenuItem(10,
						activity.getResources().getString(
								R.string.menu_item_exit),
						activity.getResources().getDrawable(
								R.drawable.button_exit),
						0,
						MENU_ID_EXIT));
		
		// Requires an exact, case-sensitive match. For example, editor in lower case leaves only
		// the base 11 entries.
		if(optionalFlag.equals("Editor"))
		{
			// Previous step at 1 and send list at 2 mirror next step and add ingredient, giving 13
			// put calls in total. How the repeated positions resolve is left to
			// MenuItemsManager.put.
			mItemsManager
					.put(new MenuItem(
							1,
							activity.getResources().getString(
									R.string.menu_item_to_ingredients_list),
							activity.getResources().getDrawable(
									R.drawable.button_prev_step),
							0,
							MENU_ID_INGREDIENTS_SHARE_PREV_STEP));
			mItemsManager
					.put(new MenuItem(
							2,
							activity.getResources().getString(
									R.string.menu_item_send_list),
							activity.getResources().getDrawable(
									R.drawable.button_send_list),
							0,
							MENU_ID_INGREDIENTS_SHARE_SEND_LIST));
		}
		
		return mItemsManager;
	}

	/**
	 * Passing Editor here builds the variant with the previous step and send list entries.
	 */
	public MainMenuAdapter getShareMenu(String optionalFlag) 
	{
		return new MainMenuAdapter(activity, getShareMenuManger(optionalFlag));
	}

	/**
	 * The flag chooses the variant exactly as in getShareMenu. The array replaces the shared
	 * field.
	 */
	public MenuItem[] getShareMenuItems(String optionalFlag) 
	{
		MenuItemsManager m = getShareMenuManger(optionalFlag);
		items = m.getItems();
		m.destroy();
		return items;
	}

	//################# timers menu ###############################
	private MenuItemsManager getTimersMenuManger(String optionalFlag) 
	{
		// Menu for the timers screen, with 8 entries at positions 0 to 7 and headers at 0 and 3.
		// It holds add and cancel all, then settings, feedback, about and exit, with no brightness
		// or timer link. optionalFlag is never read.
		MenuItemsManager mItemsManager = new MenuItemsManager();

		mItemsManager.put(new MenuItem(
						0,
						activity.getResources().getString(
								R.string.menu_category_timers),
						null,
						1, -1));

		mItemsManager.put(new MenuItem(
						1,
						activity.getResources().getString(
								R.string.menu_item_add_timer),
						activity.getResources().getDrawable(
								R.drawable.button_add_timer),
						0,
						MENU_ID_ADD_TIMER));
		
		// Cancel all is the second and last timer action. The other header follows at position 3.
		mItemsManager.put(new MenuItem(
				2,
				activity.getResources().getString(
						R.string.menu_item_cancel_all_timers),
				activity.getResources().getDrawable(
						R.drawable.button_cancel_all_timers),
				0,
				MENU_ID_CANCEL_ALL_TIMERS));

		mItemsManager.put(new MenuItem(3,
						activity.getResources().getString(
								R.string.menu_category_other),
						null,
						1, -1));
		mItemsManager.put(new MenuItem(
				4,
						activity.getResources().getString(
								R.string.menu_item_settings),
						activity.getResources().getDrawable(
								R.drawable.button_settings),
						0,
						MENU_ID_SETTINGS));

		mItemsManager.put(new MenuItem(
				5,
						activity.getResources().getString(
								R.string.menu_item_feedback),
						activity.getResources().getDrawable(
								R.drawable.button_feedback),
						0,
						MENU_ID_FEADBACK));

		mItemsManager.put(new MenuItem(
				6,
						activity.getResources().getString(
								R.string.menu_item_about),
						activity.getResources().getDrawable(
								R.drawable.button_about),
						0,
						MENU_ID_ABOUT));
		
		mItemsManager.put(new MenuItem(
				7,
						activity.getResources().getString(
								R.string.menu_item_exit),
						activity.getResources().getDrawable(
								R.drawable.button_exit),
						0,
						MENU_ID_EXIT));
		
		return mItemsManager;
	}

	/**
	 * A fresh timers build handed to the adapter. The flag is ignored.
	 */
	public MainMenuAdapter getTimersMenu(String optionalFlag) 
	{
		return new MainMenuAdapter(activity, getTimersMenuManger(optionalFlag));
	}

	/**
	 * Same extract-then-destroy pattern, and the result replaces the shared field.
	 */
	public MenuItem[] getTimersMenuItems(String optionalFlag) 
	{
		MenuItemsManager m = getTimersMenuManger(optionalFlag);
		items = m.getItems();
		m.destroy();
		return items;
	}

	//################# cache menu ###############################
	private MenuItemsManager getCacheMenuManger(String optionalFlag) 
	{
		// Menu for recipe caching, laid out like the timers menu with 8 entries at positions 0 to
		// 7 and headers at 0 and 3, but with two cache actions. optionalFlag is never read.
		MenuItemsManager mItemsManager = new MenuItemsManager();

		mItemsManager.put(new MenuItem(
						0,
						activity.getResources().getString(
								R.string.menu_category_timers),
						null,
						1, -1));
		
		// The title is a literal string, not looked up through getResources, so alternative
		// resource folders have no effect on it, unlike the other titles.
		mItemsManager.put(new MenuItem(
				1,
						"Доступные для загрузки",
						activity.getResources().getDrawable(
								R.drawable.button_download_cache),
						0,
						MENU_ID_AVAILABLE_TO_DOWNLOAD_RECIPES));
		
		// Also a literal title, with the switch-to-saved icon reused from the other menus.
		mItemsManager.put(new MenuItem(
				2,
				"Загруженные рецепты",
				activity.getResources().getDrawable(
						R.drawable.button_switch_to_saved),
				0,
				MENU_ID_DOWNLOADED_RECIPES));

		// From here on, the entries match the timers menu's last group at positions 3 to 7.
		mItemsManager.put(new MenuItem(3,
						activity.getResources().getString(
								R.string.menu_category_other),
						null,
						1, -1));
		mItemsManager.put(new MenuItem(
				4,
						activity.getResources().getString(
								R.string.menu_item_settings),
						activity.getResources().getDrawable(
								R.drawable.button_settings),
						0,
						MENU_ID_SETTINGS));

		mItemsManager.put(new MenuItem(
				5,
						activity.getResources().getString(
								R.string.menu_item_feedback),
						activity.getResources().getDrawable(
								R.drawable.button_feedback),
						0,
						MENU_ID_FEADBACK));

		mItemsManager.put(new MenuItem(
				6,
						activity.getResources().getString(
								R.string.menu_item_about),
						activity.getResources().getDrawable(
								R.drawable.button_about),
						0,
						MENU_ID_ABOUT));
		
		mItemsManager.put(new MenuItem(
				7,
						activity.getResources().getString(
								R.string.menu_item_exit),
						activity.getResources().getDrawable(
								R.drawable.button_exit),
						0,
						MENU_ID_EXIT));
		
		return mItemsManager;
	}

	/**
	 * A fresh cache build handed to the adapter. The flag is ignored.
	 */
	public MainMenuAdapter getCacheMenu(String optionalFlag) 
	{
		return new MainMenuAdapter(activity, getCacheMenuManger(optionalFlag));
	}

	/**
	 * Extracts the cache entries, destroys the manager and stores the array in the shared field.
	 */
	public MenuItem[] getCacheMenuItems(String optionalFlag) 
	{
		MenuItemsManager m = getCacheMenuManger(optionalFlag);
		items = m.getItems();
		m.destroy();
		return items;
	}
	
	/**
	 * Puts an empty array, not null, in the shared field, so reading it afterwards gives length
	 * zero. Arrays already returned to callers are not affected, since only the field is
	 * reassigned.
	 */
	public void onDestroy()
	{
		items = new MenuItem[0];
	}
}
