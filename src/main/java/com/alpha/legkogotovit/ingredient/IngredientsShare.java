/*
 * Shows a shopping list built from the HTML "ingredients" extra of the starting Intent, on two
 * pager pages: a list of ingredients that can be ticked, and an editor of the ticked items.
 * onCreate inflates the layout and calls init, which wires the bottom buttons and then builds the
 * page views, the main menu, the adapters and finally the pager, each step relying on the ones
 * before it. Ticks held by the list adapter are copied into the editor adapter whenever the pager
 * leaves the list page. The editor's content is what gets exported by SMS or e-mail. Swiping is
 * turned off, so the bottom buttons, the back key and main menu items are the only ways to move
 * between pages.
 */
package com.alpha.legkogotovit.ingredient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.custom.elements.CustomViewPager;
import com.alpha.legkogotovit.help.HelpController;
import com.alpha.legkogotovit.menu.MainMenu;
import com.alpha.legkogotovit.menu.MainMenuOnClickListener;
import com.alpha.legkogotovit.menu.MainMenuOnResourcesChangeListener;
import com.alpha.legkogotovit.recipe.cache.MainPageAdapter;
import com.alpha.legkogotovit.timer.TimersActivity;
import com.alpha.legkogotovit.tools.GoogleTrackerHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Also receives main menu callbacks: item clicks are routed through mainMenuHandler and the menu's
 * back action through onBackPressed.
 */
public class IngredientsShare extends Activity implements MainMenuOnClickListener{
	
	// инициализация базовых классов
	private BaseFuncExtended  bf = null;
	/**
	 * Holds the parsed ingredients and which rows are ticked; its selection is the source the
	 * editor adapter is refilled from.
	 */
	private IngredientsAdapter iAdapter = null;
	/**
	 * Shows and exports the selected ingredients; it only changes when updateIngredients is called
	 * with iAdapter's current selection.
	 */
	private IngredientsShareAdapter eAdapter = null;
	private ListView list = null;
	private ListView listEditor = null;
	private LayoutInflater inflater = null;
	private CustomViewPager viewPager;
	private MainPageAdapter pagerAdapter;
	/**
	 * Page views in pager order; index 0 must be the list view and index 1 the editor view to
	 * match the PAGE_ constants.
	 */
	private List<View> pages = new ArrayList<View>();
	private HelpController hController;
	/**
	 * Starts false in every new instance, so each createData run stores the setting again.
	 */
	private boolean showListInstruction =  false;
	private MainMenu mMenu;
	/**
	 * Flags passed to the main menu to pick the item set for the current page; the list flag is
	 * also the menu's starting flag.
	 */
	private String FLAG_INGREDIENTS_LIST = "List";
	private String FLAG_INGREDIENTS_EDITOR = "Editor";
	/**
	 * Pager indices used by toggleButtons, onKeyDown, onBackPressed and the page listener; they
	 * depend on the add order in buildViewPager.
	 */
	private int PAGE_INGREDIENTS_LIST = 0;
	private int PAGE_INGREDIENTS_EDITOR = 1;
	private GoogleTrackerHelper GTH;
	private View mainView;
	private View ingredientsListView;
	private View ingredientsEditorView;
	/**
	 * Taken from the menu in createMainMenu so the page listener can swap menu items; it is null
	 * until then.
	 */
	private MainMenuOnResourcesChangeListener mMenuOnResourcesChangeListener; 

 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this.getApplicationContext());
		// Inflated with no parent and kept, because buttons, the pager and the menu are all looked
		// up inside this view later.
		mainView = inflater.inflate(R.layout.activity_ingredients_share, null);
		bf = new BaseFuncExtended(this);
		// The content view is set before the HelpController is built on mainView and before init
		// looks up views in it.
		setContentView(mainView);
		//Tracking
		GTH = new GoogleTrackerHelper(this); 
		GTH.view("/IngredientsShareActivity");
		// Help
		hController = new HelpController(bf , mainView);
		// init runs last because its final step may ask the already created help controller to
		// listen for the sharing event.
		init();
	}

	@Override
	protected void onRestart() {
		// A new tracker helper is made both on restart and on resume.
		GTH = new GoogleTrackerHelper(this); 
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		GTH = new GoogleTrackerHelper(this); 
		bf.onResume();
		if (hController.isEnabled()) hController.refresh();
		// Блокировка дисплея
		if (bf.getFromSettings(getString(R.string.pref_screen_on), false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(mMenu.isTemplated()) 
				mMenu.disableItem(6);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(mMenu.isTemplated())
				mMenu.enableItem(6);
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		bf.onPause();
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = newConfig.orientation;
		}
	}
	
	/**
	 * Order matters: both page views must exist before createData looks up its lists in them, and
	 * the pager comes last because its page listener and initial setCurrentItem use both adapters
	 * and the menu listener.
	 */
	public void init () {
		bottomMenuHandler();
		// One drawable instance is shared as the background of both pages, centred, with alpha 80
		// out of 255.
		BitmapDrawable savedBackground = ((BitmapDrawable) getResources().getDrawable(R.drawable.button_shoping_list));
		savedBackground.setGravity(Gravity.CENTER);
		savedBackground.setAlpha(80);
		
		buildIgrediantsListView(savedBackground);
		buildIgrediantsListEditorView(savedBackground);
		createMainMenu();
		createData();
		buildViewPager();
		
		if(hController.isEnabled()) hController.listen(HelpController.EVENT_OPEN_SHARING_INGREDIENTS);
	}
	
	private void createMainMenu() {
		mMenu = new MainMenu(this);
		mMenu.setFlag(FLAG_INGREDIENTS_LIST);
		mMenu.setAdapter(bf.getMenu(4, FLAG_INGREDIENTS_LIST));
		mMenu.setParentView(mainView);
		mMenu.setOnClickListener(this);
		mMenu.init();
		mMenu.buildTitle(this, R.string.title_activity_ingredients_share);
		mMenu.setIsTouched(false);
		mMenu.setEnabled(true);
		this.mMenuOnResourcesChangeListener = mMenu.getOnResorcesChangeListener();
	}
	
	private void createData(){
		String ingredientsString = "";
		// Получение данных из вызывающей активности
		ingredientsString = ingredientsString + Html.fromHtml(getIntent().getExtras().getString("ingredients")).toString().replace("<br>","").trim();
		try {
			 // Парсинг индгрединтов
			 if (ingredientsString != null) {
				 String[] ingredients = ingredientsString.split(";\\s*");
				 int iCount = ingredients.length;
				 int id[] = new int[iCount];
				 String[] name = new String[iCount];
				 String[] quantity = new String[iCount];
				 String[] dim = new String[iCount];
				 String[] hints = new String[iCount];
				 // Each hint is also copied here, and both arrays are handed to the editor
				 // adapter.
				 String[] hintsBackup = new String[iCount];
				 String[] iData;
				 String[] ingradient;
				 // Without any "name:" entry the arrays keep their defaults: id 0 and null
				 // strings.
				 if(ingredientsString.contains(":")) {
					 for(int i=0; i<iCount;i++){
						 if (ingredients[i] != null) {
							 // An entry without ':' gets an empty hint, and a quantity without a unit
							 // (or no quantity at all) an empty dim, so one such entry loses no list.
							 ingradient = ingredients[i].split(":");
							 id[i] = i;
							 name[i] = ingradient[0];
							 hints[i] = ingradient.length > 1 ? ingradient[1] : "";
							 hintsBackup[i] = hints[i];
							 iData = hints[i].split(" ");
							 quantity[i] = iData.length > 0 ? iData[0] : "";
							 dim[i] = iData.length > 1 ? iData[1] : "";
						 }
					 }
				 }
				 // The list adapter gets the split fields, while the editor adapter gets the raw
				 // text after each colon.
				 iAdapter = new IngredientsAdapter(id, name, quantity, dim, bf);
				 eAdapter = new IngredientsShareAdapter(this, hints, hintsBackup,bf);
				 list = (ListView) ingredientsListView.findViewById(R.id.iList);
				 listEditor = (ListView) ingredientsEditorView.findViewById(R.id.iScroll);
				 if(list!=null) list.setAdapter(iAdapter); else bf.say("fail list");
				 if(listEditor!=null) {listEditor.setItemsCanFocus(true); listEditor.setAdapter(eAdapter);}else bf.say("fail editor");
				 // bindList does nothing when the list view was not found.
				 bindList(list);
				 // The editor gets the initial selection straight away.
				 eAdapter.updateIngredients(iAdapter.getSelectedId(),iAdapter.getSelectedName(), iAdapter.getSelectedQuantity(), iAdapter.getSelectedDim());
				 // The checkbox state is passed straight to iAdapter.setIsSelected and the list is
				 // redrawn.
				 CheckBox selectAll = (CheckBox) ingredientsListView.findViewById(R.id.selectAll);
				 selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							iAdapter.setIsSelected(isChecked);
							iAdapter.notifyDataSetChanged();
						}
					});
				 // Инструкция 
				 if (!showListInstruction) {
					 showListInstruction = true;
					 bf.putToSettings("showListInstruction", true);
				 }
				}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Create ingredients exception:", ""+e.getMessage());
		}
	}
	
	/**
	 * Inflated without a parent and later handed to the pager as page 0.
	 */
	private void buildIgrediantsListView (Drawable savedBackground) {
		ingredientsListView = inflater.inflate(R.layout.ingredients_list, null);
		ingredientsListView.setBackgroundDrawable(savedBackground);
	}
	
	private void buildIgrediantsListEditorView (Drawable savedBackground) {
		ingredientsEditorView = inflater.inflate(R.layout.ingredients_scroll, null);
		ingredientsEditorView.setBackgroundDrawable(savedBackground);
	}

	/**
	 * Paging is disabled, so the page changes only through setCurrentItem calls.
	 */
	private void buildViewPager () {
		pages.add(ingredientsListView);
		pages.add(ingredientsEditorView);
		pagerAdapter = new MainPageAdapter(this,pages);
		viewPager = (CustomViewPager) mainView.findViewById(R.id.pager);
		viewPager.setPagingEnabled(false);
		viewPager.setAdapter(pagerAdapter);
		
		// listen and change View
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	        @Override
	        public void onPageSelected(int i) {
	        	toggleButtons();
	        	if(viewPager.getCurrentItem() != PAGE_INGREDIENTS_LIST) {
	        		eAdapter.updateIngredients(iAdapter.getSelectedId(),iAdapter.getSelectedName(), iAdapter.getSelectedQuantity(), iAdapter.getSelectedDim());
		            eAdapter.notifyDataSetChanged();
	        	}
				if(viewPager.getCurrentItem() == PAGE_INGREDIENTS_EDITOR)
					mMenuOnResourcesChangeListener.MainMenuChangeAdapter(bf.getMenuItems(4, FLAG_INGREDIENTS_EDITOR));
				else 
					mMenuOnResourcesChangeListener.MainMenuChangeAdapter(bf.getMenuItems(4, FLAG_INGREDIENTS_LIST));
	        }
	        @Override
	        public void onPageScrolled(int i, float v, int i2) { }
	        @Override
	        public void onPageScrollStateChanged(int i) { }
	    });
		// Set after the listener, so opening on the editor page shows its buttons and menu.
		viewPager.setCurrentItem(getIntent().getIntExtra("CurrentItem", PAGE_INGREDIENTS_LIST));
	}
	
	public void bindList(ListView list) {
		if (list != null) {
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Toggles the checkbox of the clicked row, then redraws the row; position is the
				// adapter position.
				toggleCheckbox(view, position);
				view.invalidate();
				
			}
		});
		}
	}
	
	/**
	 * Returns the view it was given; a null view or a row without a checkbox leaves everything
	 * unchanged.
	 */
	public View toggleCheckbox (View v, int position) {
		if (v != null) {
			CheckBox iBox = (CheckBox) v.findViewById(R.id.iCheckBox);
			if (iBox != null ) {
				// A ticked or unticked row stays so when it is drawn again.
				iAdapter.manualSelect();
				iBox.toggle();
				if (iBox.isChecked()) {
					iAdapter.addToSelected(position);
				} else {
					iAdapter.removeFromSelected(position);
				}
			}
		}
		return v;
	}
	
	/**
	 * Opens the add form; the Add button and the Enter key both add the typed text, refresh the
	 * list and close the dialog.
	 */
	public void addIngredient () {
		final Dialog addIngredientDialog = bf.dialogConstructor(R.layout.form_add_ingredient ,"Добавить ингредиент");
		if (addIngredientDialog != null) {
			Button addButton = (Button)addIngredientDialog.findViewById(R.id.addIgredientButton);
			final EditText input = (EditText)addIngredientDialog.findViewById(R.id.addIngredienInput);
			if (addButton != null && input != null) {
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						iAdapter.addIngredient(input.getText().toString());
						iAdapter.notifyDataSetChanged();
						addIngredientDialog.dismiss();
					}
				});
			}
			input.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// If the event is a key-down event on the "enter" button
					if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
							(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						// Метод для добавления нового ингредиетна в список 
						iAdapter.addIngredient(""+input.getText().toString());
						iAdapter.notifyDataSetChanged();
						addIngredientDialog.dismiss();
					}
					// Returning false lets the field handle the key as well after the ingredient
					// is added.
					return false;
				}
			});
			addIngredientDialog.show();
		}
	}
	
	/**
	 * An empty editor asks for confirmation first; Yes opens the send dialog and No does nothing.
	 */
	public void sendList(){
		if (eAdapter.getCount() == 0) {
			new AlertDialog.Builder(this)
		    .setTitle("Список покупок пуст")
		    .setMessage("Текущий список покупок пуст, продолжить?")
		    .setNegativeButton(android.R.string.no, null)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            messageBuilder();
		        }
		    }).show();
		} else messageBuilder();
		
	}
	
	public void messageBuilder () {
		final Dialog d = bf.dialogConstructor(R.layout.form_send_list,"Отправка списка ингредиентов");
		d.show();
		final CheckBox trans = (CheckBox) d.findViewById(R.id.transliterate);
		final RadioButton sms = (RadioButton) d.findViewById(R.id.via_sms);
		final RadioButton mail = (RadioButton) d.findViewById(R.id.via_mail);
		Button send = (Button) d.findViewById(R.id.send_list);
		final RadioGroup methods = (RadioGroup) d.findViewById(R.id.exportList);
		// Both texts are built once when the dialog opens: the false argument gives the SMS text
		// and true gives the mail text.
		final String messageSms = eAdapter.exportList(false);
		final String messageMail = eAdapter.exportList(true);
		
		// Choosing mail unchecks and locks the transliterate box and dims its label; any other
		// choice unlocks it and shows the label in white.
		methods.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == mail.getId()) {
					trans.setClickable(false);
					trans.setChecked(false);
					trans.setTextColor(getResources().getColor(R.color.softblack));
				} else {
					trans.setClickable(true);
					trans.setTextColor(getResources().getColor(R.color.white));;
				}
			}
		});
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SMS is used only when the SMS button is checked; any other state, including none
				// checked, takes the e-mail path, and each path logs its own tracker action.
				if (methods.getCheckedRadioButtonId() == sms.getId()) {
					if(trans.isChecked()) {
						bf.createSMS(bf.transliterate(messageSms));
						GTH.action("IngredientsShare", "Send", "via sms-translit", 0);
					} else {
						bf.createSMS(messageSms);
						GTH.action("IngredientsShare", "Send", "via sms", 0);
					}
				} else {
					bf.SendEmail("" , "Список покупок" , messageMail , false, true, 0);
					GTH.action("IngredientsShare", "Send", "via other application", 0);
				}
				d.dismiss();
			}
		});
	}
	
	/**
	 * Each bottom button is ignored while the main menu is open; otherwise it vibrates and then
	 * runs its action.
	 */
	public void bottomMenuHandler () {
		//Add ingredient
		final ImageView addIngredient = (ImageView) mainView.findViewById(R.id.button_addIngredient);
		//next step
		final ImageView nextStep = (ImageView) mainView.findViewById(R.id.button_nextStep);
		//prevStep
		final ImageView prevStep = (ImageView) mainView.findViewById(R.id.button_toPrevstep);
		//send list
		final ImageView sendList = (ImageView) mainView.findViewById(R.id.button_sendlist);
		//cancel
		final ImageView goHome = (ImageView) mainView.findViewById(R.id.button_go_home);
		
		addIngredient.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mMenu.isOpened() && !mMenu.isOpened()) {
					bf.hapticVibrate();
					GTH.action("IngredientsShare", "Add", "Ingredient", 0);
					addIngredient();
				}
			}
		});
		
		nextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mMenu.isOpened() && !mMenu.isOpened()) {
					bf.hapticVibrate();
					viewPager.setCurrentItem(PAGE_INGREDIENTS_EDITOR);
				}
			}
		});
		
		prevStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mMenu.isOpened() && !mMenu.isOpened()) {
					bf.hapticVibrate();
					viewPager.setCurrentItem(PAGE_INGREDIENTS_LIST);
				}
			}
		});
		
		sendList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mMenu.isOpened() && !mMenu.isOpened()) {
					bf.hapticVibrate();
					sendList();
				}
			}
		});
		
		goHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mMenu.isOpened() && !mMenu.isOpened()) {
					bf.hapticVibrate();
					// Goes through onBackPressed, so on the list page this asks before discarding
					// the list.
					onBackPressed();
				}
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		int item = this.viewPager.getCurrentItem();
		if (mMenu.isOpened() || mMenu.isOpened()) {
			if (mMenu.isOpened())
				mMenu.toggleMainMenu();
			if (mMenu.isOpened())
				mMenu.toggleMainMenu();
		} else {
			if (item > 0)   {
				item--;
				viewPager.setCurrentItem(item);
			}else {
				new AlertDialog.Builder(this)
			    .setTitle("Отменить список покупок?")
			    .setMessage("Текущий список покупок будет удален, продолжить?")
			    .setNegativeButton(android.R.string.no, null)
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            destroy();
			        }
			    }).show();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) ) {
			this.onBackPressed();
		} else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_MENU) ) {
			if (viewPager.getCurrentItem() == PAGE_INGREDIENTS_LIST ) {
				mMenu.toggleMainMenu();
			} else if (viewPager.getCurrentItem() == PAGE_INGREDIENTS_EDITOR ) {
				mMenu.toggleMainMenu();
			}
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	@Override
	public void destroy() {
		hController.onDestroy();
		finish();
		overridePendingTransition(R.anim.rail, R.anim.un_rail);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void MainMenuOnMainMenuOpen(MainMenu mainMenu,
			String flag) {
		
	}

	@Override
	public void MainMenuOnMainMenuClose(MainMenu mainMenu,
			String flag) {
		
	}

	@Override
	public void MainMenuOnClickItem(int id, MainMenu mainMenu, String flag) {
		mainMenuHandler(id);
	}
	
	/**
	 * Routes ids: 17 editor page, 18 list page, 19 add ingredient, 20 send list, 6 brightness
	 * handler, 7 timers activity, 8 preferences with a transition, 9 feadback, 10 about, 11 exit;
	 * any other id is ignored.
	 */
	public void mainMenuHandler(int pos) {
		if (pos == 17) viewPager.setCurrentItem(PAGE_INGREDIENTS_EDITOR);
		else if (pos == 18) viewPager.setCurrentItem(PAGE_INGREDIENTS_LIST);
		else if (pos == 19) addIngredient();
		else if (pos == 20) sendList();
		else if (pos == 6) bf.displayBrightnessHandler(mMenu);
		else if (pos == 7) {
			Intent intent = new Intent(this.getApplicationContext(),TimersActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.rail, R.anim.un_rail);
		} else if (pos == 8) {
			bf.preference();
			overridePendingTransition(R.anim.rail, R.anim.un_rail);
		} else if (pos == 9) bf.feadback(); 
		else if (pos == 10) bf.showAbout();
		else if (pos == 11) bf.exit();
	}

	@Override
	public void MainMenuOnPreClickItem(int id, MainMenu mainMenu,
			String flag) {
		// Every menu item click vibrates before MainMenuOnClickItem handles it.
		bf.hapticVibrate();
	}

	@Override
	public void MainMenuOnClickShowMenu(MainMenu mainMenu,
			String flag) {
		
	}
	
	/**
	 * Buttons are looked up on each call; the list page shows add, next and home, and any other
	 * page shows only back-to-list and send.
	 */
	public void toggleButtons () {
		final ImageView addIngredient = (ImageView) mainView.findViewById(R.id.button_addIngredient);
		final ImageView nextStep = (ImageView) mainView.findViewById(R.id.button_nextStep);
		final ImageView prevStep = (ImageView) mainView.findViewById(R.id.button_toPrevstep);
		final ImageView sendList = (ImageView) mainView.findViewById(R.id.button_sendlist);
		final ImageView goHome = (ImageView) mainView.findViewById(R.id.button_go_home);
		if (viewPager.getCurrentItem() == PAGE_INGREDIENTS_LIST) {
			addIngredient.setVisibility(View.VISIBLE);
			nextStep.setVisibility(View.VISIBLE);
			goHome.setVisibility(View.VISIBLE);
			prevStep.setVisibility(View.GONE);
			sendList.setVisibility(View.GONE);
		} else {
			addIngredient.setVisibility(View.GONE);
			nextStep.setVisibility(View.GONE);
			goHome.setVisibility(View.GONE);
			prevStep.setVisibility(View.VISIBLE);
			sendList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void MainMenuOnClickBack(MainMenu mainMenu, String flag) {
		// The menu's back action behaves the same as the hardware back key.
		this.onBackPressed();
	}
}
