/*
 * Builds a slide-out menu into a screen and forwards its taps to one MainMenuOnClickListener.
 * setParentView stores the root view, inflates the menu layout into it and finds the ListView.
 * buildTitle inflates a title bar and binds the menu button, the close buttons and the panel
 * listener. setOnClickListener attaches the row tap handler. setAdapter followed by init hands the
 * adapter to the list. Boolean flags record which of these steps have run and gate the later ones,
 * so the order matters. Panel open and close callbacks update the open state and pass events on,
 * each tagged with _FLAG, and item changes are applied through the handler.
 */
package com.alpha.legkogotovit.menu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.custom.elements.CustomSlidePanel;
import com.alpha.legkogotovit.items.MenuItem;
import com.alpha.legkogotovit.tools.Debug;

// Class for the Items behavior and Iterface
public class MainMenu implements SlidingPaneLayout.PanelSlideListener, MainMenuOnResourcesChangeListener {

	private String TAG = "MainMenu"; // Class Name
	/**
	 * Anonymous listeners use this reference because inside them `this` means the listener, not
	 * the menu.
	 */
	private MainMenu self ; // Pointer to object

	private Context context; // App context
	/**
	 * Bound to the Looper of the thread that creates the MainMenu, so every posted runnable runs
	 * there, one after another in posting order.
	 */
	private Handler handler = new Handler();
	private LayoutInflater inflater; // Template inflater

	private MainMenuAdapter mAdapter; // Items Adapter
	private ListView mList; // Items Table

	private TextView titleText; // Title TexView.

	/**
	 * Passed back with every listener callback, so one listener can serve several menus and tell
	 * them apart.
	 */
	private String _FLAG; // Flag for Multiple Adapters

	private ImageView mainMenuButton; // Standard Mainmenu button
	private int mainMenuButtonId; // ID for the menu button
	private CustomSlidePanel mainMenuHolder; // Custom Slider
	private RelativeLayout _parent; // Parent Layer
	private RelativeLayout manuPlace; // Main Menu holder

	private MainMenuOnClickListener ClickListener; // Click Listener *Event*
	private MainMenuOnResourcesChangeListener onResourcesChangeListener; //Some *Event*

	// Content switches
	private boolean isAdapterSet 	= false;
	/**
	 * Set only at the end of setMenuButton, and toggleMainMenu does nothing until it is true.
	 */
	private boolean isBinded 		= false;
	private boolean isClickListening= false;
	/**
	 * Read by isEnabled and written by setEnabled; row taps are ignored while it is false. It
	 * starts true, but onPanelClosed sets it to false.
	 */
	private boolean isClicked 		= true;
	private boolean isOpened 		= false;
	/**
	 * Set by setParentView; setMenuButton and setTemplate do nothing until it is true.
	 */
	private boolean isRootTemplatSet= false;
	private boolean isTemplated 	= false;

	private View template; // Root View of a layout.


	// ****************************************************************************************//
	// Constructors
	public MainMenu(Context callerContext) {
		// Only the application context is kept, never the caller's context, and the inflater is
		// built from it.
		this.context = callerContext.getApplicationContext();
		inflater  = LayoutInflater.from(context);
		// getOnResorcesChangeListener hands out this object, so callers can push new items through
		// MainMenuChangeAdapter.
		this.onResourcesChangeListener  = this;
		self = this;
	}
	/**
	 * Storing an adapter here leaves isAdapterSet false, so createMenu and updateMenu still wait
	 * for setAdapter.
	 */
	public MainMenu(Context callerContext, MainMenuAdapter adapter) {
		this.context = callerContext.getApplicationContext();
		this.mAdapter = adapter;
		inflater  = LayoutInflater.from(context);
		this.onResourcesChangeListener  = this;
		self = this;
	}

	public MainMenu(Context callerContext, MainMenuAdapter adapter, ListView listView) {
		this.context = callerContext.getApplicationContext();
		this.mAdapter = adapter;
		this.mList = listView;
		inflater  = LayoutInflater.from(context);
		this.onResourcesChangeListener  = this;
		self = this;
	}

	public MainMenu(Context callerContext, MainMenuAdapter adapter, ListView listView, String flag) {
		this.context = callerContext.getApplicationContext();
		this.mAdapter = adapter;
		this.mList = listView;
		this._FLAG = flag;
		inflater  = LayoutInflater.from(context);
		this.onResourcesChangeListener  = this;
		self = this;
	}
	//********************************************************************************

	private void bindGoBackImageButton(ImageView v,final Activity context) {
		if (v != null){
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Back taps are dropped until setOnClickListener has run.
					if (isClickListening){
						ClickListener.MainMenuOnClickBack(self,_FLAG);
					}
				}
			});
		}
		else {
			Debug.e(TAG, "bindGoBackImageButton NULL");
		}
	}

	private void bindGoBackTextButton(TextView v, final Activity context) {
		if (v != null){
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isClickListening){
						ClickListener.MainMenuOnClickBack(self,_FLAG);
					}
				}
			});
		}
		else {
			Debug.e(TAG, "bindGoBackTextButton NULL");
		}
	}
	// Bind a listeners for the render
	private void bindTemplate() {
		final MainMenu menu = this;
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position,
									long id) {
				// A tap needs both a listener and the enabled state. The panel is toggled first,
				// the pre-click event fires at once, and the item event follows 200 ms later on
				// the handler. view.getId() is the id that the adapter's getView stamped on the
				// row.
				if (isClickListening && isClicked){
					toggleMainMenu();
					ClickListener.MainMenuOnPreClickItem(view.getId(),menu,_FLAG);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ClickListener.MainMenuOnClickItem(view.getId(),menu,_FLAG);
						}
					}, 200);
				}
				else {
					Debug.i(TAG, "isClickListening " +isClickListening);
					Debug.i(TAG, "isClicked " +isClicked);
				}
			}
		});
		Debug.i(TAG, "bindTemplate true");
	}

	// Build Menu layout and place it where it supposed to be
	private void buildMenuView() {
		// The root view must contain R.id.menuPlace, and the menu layout must contain
		// R.id.slideMenu, which setTemplate then looks up.
		manuPlace = (RelativeLayout)template.findViewById(R.id.menuPlace);

		View menu = inflater.inflate(R.layout.template_menu, null);
		manuPlace.addView(menu);
		manuPlace.invalidate();
		setTemplate(R.id.slideMenu);
	}
	
	// Create Menu adapter
	private void createMenu() {
		// If either flag is still false the call does nothing and nothing retries it, so init has
		// to be called again once both steps are done.
		if (isTemplated && isAdapterSet ){
			 handler.post(new Runnable() {
					@Override
					public void run() {
						mList.setAdapter(mAdapter);
					}
				 });
				Debug.i(TAG, "createMenu");

		}
	}

	// Update Menu items
	private void updateMenu(final MenuItem[] newItems) {
		if (isTemplated && isAdapterSet ){
			// Items are replaced on the handler thread together with the change notification, so
			// the list never sees a new count before it is told of it.
			handler.post(new Runnable() {
					@Override
					public void run() {
						mAdapter.setItems(newItems);
						mAdapter.notifyDataSetChanged();
					}
				});
			Debug.i(TAG, "createMenu");
		}
	}

	// Display width or height, depending on the API level
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@SuppressWarnings("deprecation")
	private int getDisplayParams(String type) {
		// Any type other than "width" returns the height, and type must not be null.
		int Measuredwidth = 0;
		int Measuredheight = 0;
		Point size = new Point();
		WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		// API 13 and newer fill a Point via getSize; older versions fall back to the deprecated
		// getWidth and getHeight.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		}
		else
		{
			Display d = w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
			Measuredheight = d.getHeight();
		}

		return (type.equals("width"))? Measuredwidth : Measuredheight;
	}

	// Notyfi main app that menu just closed
	private void onMainMenuClose() {
		// With no listener the close event is silently dropped.
		if (isClickListening){
			ClickListener.MainMenuOnMainMenuClose(this,_FLAG);
		}
	}

	// Notyfi main app that menu just opened
	private void onMainMenuOpen() {
		if (isClickListening){
			ClickListener.MainMenuOnMainMenuOpen(this,_FLAG);
		}
		else {
			Debug.w(TAG, "No click listener? o_O");
		}
	}

	// Bind menu button to the template
	private void setMenuButton(int resButton) {
		// The id is stored even before the root view is set, but views are looked up only once
		// isRootTemplatSet is true.
		mainMenuButtonId = resButton;
		if (isRootTemplatSet){
			// The template must hold this button, R.id.slidePanel and R.id.RelativeLayout2; the
			// button and the panel are used straight away.
			mainMenuButton = (ImageView) template.findViewById(mainMenuButtonId);
			mainMenuHolder = (CustomSlidePanel) template.findViewById(R.id.slidePanel);
			_parent = (RelativeLayout) template.findViewById(R.id.RelativeLayout2);

			mainMenuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Debug.i(TAG, "Click On Menu Button");
					// Taps are re-enabled before toggling, because onPanelClosed turned them off.
					setEnabled(true);
					toggleMainMenu();
					if (isClickListening){
						ClickListener.MainMenuOnClickShowMenu(self,_FLAG);
					}
				}
			});


			// Both close controls are optional and are bound only when the template has them.
			ImageView closeButton = (ImageView) template.findViewById(R.id.button_close_main_menu_image);
			TextView closeButtonText = (TextView) template.findViewById(R.id.button_close_main_menu_text);

			if (closeButtonText != null){
				closeButtonText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleMainMenu();
					}
				});
			}

			if (closeButton != null){
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleMainMenu();
					}
				});
			}

			// Registering this object makes the panel call onPanelOpened and onPanelClosed below.
			mainMenuHolder.setPanelSlideListener(this);
			isBinded = true;
			Debug.i(TAG, "isBinded true");
		}
	}

	// Bind menu template (list)
	private void setTemplate(int resView) {
		if (isRootTemplatSet){
			// The list found here replaces any ListView passed to a constructor.
			mList = (ListView) template.findViewById(resView);
			isTemplated = true;
			Debug.i(TAG, "setTemplate true");
		}
	}

	// *********************************************************************************************
	// Handy public things
	public void buildTitle(final Activity context,int res) {
		// Requires setParentView first, since the template is used at once, and the template must
		// contain R.id.titlePlace. res must be a string resource id.
		RelativeLayout titlePlace = (RelativeLayout)template.findViewById(R.id.titlePlace);
		View titleTemplate = inflater.inflate(R.layout.template_title, null);

		titleText = (TextView)titleTemplate.findViewById(R.id.title_text);
		titleText.setText(context.getResources().getString(res));
		titlePlace.addView(titleTemplate);
		template.invalidate();

		// This call is the only path in this class that binds the menu button and the slide panel.
		setMenuButton(R.id.buttonMainMenu);

		// Taps on the title image and on the title text both become MainMenuOnClickBack.
		bindGoBackImageButton((ImageView)titleTemplate.findViewById(R.id.title_image),context);
		bindGoBackTextButton(titleText,context);
	}

	/**
	 * Requires an adapter; the adapter's onDestroy clears its disabled-id list.
	 */
	public void destroy() {
		mAdapter.onDestroy();
		template = null;
		ClickListener = null;
		mainMenuButton = null;
	}

	public void disableItem(int id) {
		// The adapter records the id, and notifyDataSetChanged makes getView rebuild the rows so
		// the row is restyled. Unlike updateMenu, this runs on the caller's thread.
		mAdapter.disableItem(id);
		mAdapter.notifyDataSetChanged();
		Debug.i(TAG, "disableItem " + id);
	}


	public void enableItem(int id) {
		mAdapter.enableItem(id);
		mAdapter.notifyDataSetChanged();
		Debug.i(TAG, "enableItem " + id);
	}


	public MainMenuAdapter getAdapter() {
		return mAdapter;
	}


	public String getFlag() {
		return _FLAG;
	}


	public ListView getTemplate() {
		return mList;
	}

	public void init() {
		// Only attaches the adapter, and only when the template and the adapter flags are both
		// set.
		createMenu();
		Debug.i(TAG, "Init");
	}

	public boolean isAdapterSet() {
		return isAdapterSet;
	}

	public boolean isEnabled(){
		return this.isClicked;
	}

	public boolean isOpened() {
		return isOpened;
	}

	public boolean isTemplated() {
		return isTemplated;
	}

	//	Override sliderPanel methods to provide the ability to stop input
	@Override
	public void onPanelClosed(android.view.View panel) {
		// The touch state is passed on to the panel. Disabling taps here means row taps are
		// ignored until the panel reopens or the menu button is pressed.
		setIsTouched(false);
		setEnabled(false);
		onMainMenuClose();
		isOpened = false;
	}


	@Override
	public void onPanelOpened(android.view.View panel) {
		setIsTouched(true);
		setEnabled(true);
		onMainMenuOpen();
		isOpened = true;
		// The list is explicitly made enabled and clickable again each time the panel opens.
		mList.setEnabled(true);
		mList.setClickable(true);
	}


	@Override
	public void onPanelSlide(android.view.View panel, float slideOffset) {
	}


	public void scaleParent(boolean state) {
		int new_w = 0;
		// The new width is the display width minus 15 px; for example, 720 becomes 705. _parent is
		// set only by setMenuButton, so before that nothing changes.
		new_w = getDisplayParams("width") - 15;
		if (_parent != null){
			ViewGroup.LayoutParams mLP = _parent.getLayoutParams();
			mLP.width = new_w;
		}
	}


	public void setAdapter(MainMenuAdapter adapter) {
		mAdapter = adapter;
		// Does not attach the adapter to the list; init or an update must follow.
		isAdapterSet = true;
		Debug.i(TAG, "setAdapter true");
	}

	public void setEnabled(boolean enabled){
		isClicked = enabled;
		Debug.i(TAG, "setEnabled " + enabled);
	}

	public void setFlag(String flag) {
		_FLAG = flag;
		Debug.i(TAG, "setFlag " + flag);
	}

	public void setIsTouched(boolean touch) {
		Debug.i(TAG, "setIsTouched " + touch);
		// Requires mainMenuHolder, which exists only after setMenuButton.
		mainMenuHolder.setIsTouched(touch);
	}

	public void setOnClickListener(MainMenuOnClickListener clickListener) {
		this.ClickListener = clickListener;
		// bindTemplate needs mList, so setParentView or a ListView constructor must come first. A
		// later call replaces the earlier item listener.
		isClickListening = true;
		bindTemplate();
		Debug.i(TAG, "setOnClickListener true");
	}

	// How much parallax shift will appear on touch
	public void setParallaxDistance(int p) {
		mainMenuHolder.setParallaxDistance(p);
	}


	public void setParentView(View template) {
		this.template = template;
		// The flag is set before buildMenuView because setTemplate, reached from there, checks it.
		isRootTemplatSet = true;
		buildMenuView();
		Debug.i(TAG, "setParentView true");
	}

	// Open or close the menu panel
	public void toggleMainMenu() {

		// Does nothing before setMenuButton has bound the panel. An adapter with no rows (count 0,
		// or no manager) neither opens nor closes the panel.
		if (isBinded && isRootTemplatSet){
			if (mAdapter != null && mAdapter.getCount() != 0){
				if (mainMenuHolder.isOpen()){
					Debug.i(TAG, "Close menu");
					// isOpened is updated before the panel moves, and the panel callbacks set it
					// again when the move ends.
					manuPlace.setVisibility(RelativeLayout.VISIBLE);
					isOpened = false;
					mainMenuHolder.closePane();
				}
				else {
					isOpened = true;
					mainMenuHolder.openPane();
				}
			}
			else {
				Debug.e(TAG, "Menu is empty");
			}
		}
		else {
			Debug.w(TAG, "toggleMainMenu false");
			Debug.w(TAG,"isBinded " + isBinded);
			Debug.w(TAG,"isRootTemplatSet " + isRootTemplatSet);
			Debug.w(TAG, "isClicked "  +isClicked);
		}
	}

	public MainMenuOnResourcesChangeListener getOnResorcesChangeListener() {
		return this.onResourcesChangeListener;
	}

	// Async update resources on the adapter
	@Override
	public void MainMenuChangeAdapter(final MenuItem[] items) {
		// Posted to the handler thread, so calls take effect in the order they were made.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// updateMenu posts once more, so the items are swapped on a later handler pass. If
				// the template or adapter flag is still false at that moment, the update is
				// dropped.
				updateMenu(items);
			}
		});
	}

	// Change displayed title
	public void setTitleText(String title) {
		// Requires buildTitle first, since titleText is created there.
		titleText.setText(title);
	}

	// Hide the standard menu button
	public void hideMenuButton() {
		// Only the button bound by setMenuButton with the default id is affected. INVISIBLE keeps
		// the button's space.
		if (mainMenuButton != null && mainMenuButton.getId() == R.id.buttonMainMenu){
			mainMenuButton.setVisibility(View.INVISIBLE);
			mainMenuButton.setClickable(false);
		}
	}

	// Show the standard menu button
	public void showMenuButton() {
		// Mirrors hideMenuButton: it applies only to the default button and restores its
		// visibility and clicks.
		if (mainMenuButton != null && mainMenuButton.getId() == R.id.buttonMainMenu){
			mainMenuButton.setVisibility(View.VISIBLE);
			mainMenuButton.setClickable(true);
		}
	}
}
