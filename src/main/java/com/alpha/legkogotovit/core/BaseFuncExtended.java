/*
 * Wraps one host Activity with helpers layered on BaseFuncCore: settings accessors keyed by string
 * resource ids, dialogs built from layouts, intents that open other screens, and control of the
 * keep-screen-on window flag. The constructor reads the vibration preference, builds the menu
 * resources, caches the recipe sort order and applies the screen-light preferences. onResume and
 * onReload apply those preferences again, and onPause clears the flag. Several dialogs are held in
 * fields, so later hide and destroy calls act on whichever instance the most recent show created.
 * The sort values cached by getSorting feed the query string built by getAppVersionInParam.
 */
package com.alpha.legkogotovit.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alpha.legkogotovit.MainActivity;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.category.OnSortChanged;
import com.alpha.legkogotovit.feadback.FeedbackActivity;
import com.alpha.legkogotovit.globalmenu.GlobalMenuActivity;
import com.alpha.legkogotovit.globalmenu.GlobalMenuAdapter;
import com.alpha.legkogotovit.items.MenuItem;
import com.alpha.legkogotovit.menu.MainMenu;
import com.alpha.legkogotovit.menu.MainMenuAdapter;
import com.alpha.legkogotovit.menu.MenusResourses;
import com.alpha.legkogotovit.premium.market.PremiumMarketActivity;
import com.alpha.legkogotovit.recipe.cache.CacheActivity;
import com.alpha.legkogotovit.settings.Preference;
import com.alpha.legkogotovit.timer.TimersActivity;
import com.alpha.legkogotovit.tools.LoadingDialogAdapter;
import com.studio2x2.premium.PremiumController;
import com.studio2x2.premium.PremiumSettings;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base methods
 *
 */
public class BaseFuncExtended extends BaseFuncCore{
	/**
	 * Popup image dialog created by popupImg; isPopuped reads it and destroy dismisses it.
	 */
	private Dialog dialog;
	/**
	 * Alert shared by both showAlert overloads, getPlayerInterface, hideAlert and hidePlayer; each
	 * new one replaces the previous reference, so a hide reaches only the latest.
	 */
	private Dialog dAlert;
	/**
	 * Progress dialog made by showCustomDialog; hideCustomDialog and destroy act on it.
	 */
	private ProgressDialog pDialog;
	private Activity activity;
	private boolean vibroStatus	= true;
	private Vibrator vibrator;
	/**
	 * Loading dialog; null until the first showLoadingDialog, and reset to null after a successful
	 * hideLoadingDialog so the next show builds a fresh instance.
	 */
	private ProgressDialog defaultPDialog = null;
	private String TAG = "BaseFuncExtended";
	/**
	 * Settings key holding the date string last written by validateData, in yyyy-MM-dd form.
	 */
	private String VALIDATE_DATE = "valid_date";
	/**
	 * Handler bound to the thread that constructs this object, handed out by handle().
	 */
	private Handler handler = new Handler();
	/**
	 * Created only by validateData; destroy forwards onDestroy to it when it exists.
	 */
	private PremiumController pController;
	private MenusResourses MR;
	private String deviceUID;
	/**
	 * Cached sort field and direction, filled by getSorting and re-read when the sort dialog is
	 * closed with its button.
	 */
	private String sort;
	private String sortWay;
	/**
	 * Settings key marking that the screen is kept on for the current session only;
	 * checkScreenLight clears it.
	 */
	public final static String SETTINGS_LIGHT_ON_SESSION = "screen_on_session";
	public final static String DISPLAY_PARAM_WIDTH = "width";
	public final static String DISPLAY_PARAM_HEIGHT = "height";
	public final static String DISPLAY_LIGHT_FLAG = "display_light";
	public final static String USER_NAME = "user_name";
	public final static String ALARM_SOUND = "alarm_sound";
	public final static String ORDER_BY_DATE = "by_date";
	public final static String ORDER_BY_NAME = "by_name";
	public final static String ORDER_BY_RATING = "by_rating";
	public final static String ORDER_WAY_ASC = "ASC";
	public final static String ORDER_WAY_DESC = "DESC";

	/**
	 * Constructor
	 * @param host Activity from where we'd execute instance
	 */
	public BaseFuncExtended(Activity host) {
		// Settings go through the application context handed to BaseFuncCore, while the Activity
		// itself is kept for windows, dialogs and intents.
		super(host.getApplicationContext());
		activity = host;
		vibrator = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibration preference is read once here, so a later change reaches hapticVibrate only
		// through a new instance.
		vibroStatus = getFromSettings(R.string.pref_vibro, true);
		MR = new MenusResourses(activity);
		// Must run before getAppVersionInParam, which reads sort and sortWay.
		getSorting();
		// Applies the keep-screen-on flag to the host window as soon as the helper exists.
		loadPreferences();
	}
	
	/**
	 * Re-applies the screen-light preferences before the base reload runs.
	 */
	@Override
	public void onReload(){
		loadPreferences();
		super.onReload();
	}
	
	/**
	 * Clears the keep-screen-on flag while the activity is hidden; onResume restores it from
	 * preferences.
	 */
	@Override
	public void onPause(){
		downDisplayLight();
		super.onPause();
	}
	
	@Override
	public void onResume(){
		loadPreferences();
		super.onResume();
	}


	/**
	 * Invoke default mail agent of device to send email
	 * @param srcEmail - Email, which will be preselected to send message
	 * @param srcSubject - Subject of message, may be null
	 * @param srcText - Body text, that will send
	 * @param bUseChooser - show an app chooser instead of sending the intent directly
	 * @param bUseTextPlain - if TRUE, the type is text/plain, else - text/xml
	 * @param resourceIdChooserMessage - chooser message
	 */
	public void SendEmail(String srcEmail, String srcSubject,
			String srcText, boolean bUseChooser, boolean bUseTextPlain,
			int resourceIdChooserMessage) {

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(bUseTextPlain ? "text/plain" : "text/xml");

		// Each extra is added only for a non-null argument, so a null email, subject or body
		// leaves that field blank in the receiving app.
		if (srcEmail != null)
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { srcEmail });

		if (srcSubject != null)
			intent.putExtra(Intent.EXTRA_SUBJECT, srcSubject);

		if (srcText != null)
			intent.putExtra(Intent.EXTRA_TEXT, srcText);

		if (bUseChooser) {
			final Intent chooser_intent = Intent.createChooser(intent, activity
					.getString(resourceIdChooserMessage));
			// Only the chooser intent gets FLAG_ACTIVITY_NEW_TASK; the direct intent is started
			// without it.
			chooser_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(chooser_intent);
		} else {
			activity.startActivity(intent);
		}
	};
	
	/**
	 * Undoes a session-only light: when the session flag is set, clears the window flag and writes
	 * false to both the session flag and pref_screen_on; otherwise nothing changes.
	 */
	public void checkScreenLight() {
		if (getFromSettings(SETTINGS_LIGHT_ON_SESSION, false)) {
			downDisplayLight();
			putToSettings(SETTINGS_LIGHT_ON_SESSION, false);
			putToSettings(activity.getString(R.string.pref_screen_on), false);
		}
	}

	/**
	 * True when the active network reports connected or connecting; false when there is no active
	 * network at all.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Vibrates for ms milliseconds whatever the vibration preference says, unlike hapticVibrate.
	 */
	public void vibroHandler(long ms) {
		if (vibrator != null) {
			vibrator.vibrate(ms);
		}
	}

	/**
	 * Short 30 ms tap feedback, given only when the preference read at construction allowed
	 * vibration.
	 */
	public void hapticVibrate() {
		if (vibroStatus && vibrator != null) {
			vibrator.vibrate(30);
		}
	}

	/**
	 * Does nothing while the loading dialog is already showing; a new title is applied only when
	 * the dialog is first built or re-shown after being hidden.
	 */
	public void showLoadingDialog(String title) {

		if (defaultPDialog == null) {
			defaultPDialog = new ProgressDialog(activity);
			LoadingDialogAdapter LDA = new LoadingDialogAdapter(activity
					.getApplicationContext());
			LDA.setTitle(title);
			LDA.setMessage("Подождите...");
			defaultPDialog.setIndeterminate(true);
			defaultPDialog.setCancelable(false);
			// setContentView runs after show(), once the progress dialog has built its own layout,
			// so the adapter's view replaces that layout.
			defaultPDialog.show();
			defaultPDialog.setContentView(LDA.getView());
		} else if (!defaultPDialog.isShowing()) {
			defaultPDialog.setIndeterminate(true);
			defaultPDialog.setCancelable(false);
			LoadingDialogAdapter LDA = new LoadingDialogAdapter(activity
					.getApplicationContext());
			LDA.setTitle(title);
			LDA.setMessage("Подождите...");
			defaultPDialog.show();
			defaultPDialog.setContentView(LDA.getView());
		}
	}

	/**
	 * The reference is cleared only when dismiss returns normally; if dismiss throws, the old
	 * instance stays and is reused by the next show.
	 */
	public void hideLoadingDialog() {
		if (defaultPDialog != null && defaultPDialog.isShowing()) {
			try {
				defaultPDialog.dismiss();
				defaultPDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a new progress dialog on every call, replacing the reference that hideCustomDialog
	 * uses.
	 */
	public void showCustomDialog(String title, String text) {
		pDialog = new ProgressDialog(activity);
		// The literal string "null", not a null reference, selects an empty title; title itself
		// must be non-null.
		if (!title.equals("null")) {
			pDialog.setTitle(title);
		} else {
			pDialog.setTitle("");
		}
		pDialog.setMessage(text);
		// Exceptions from show are logged and swallowed, so the caller is not told when the dialog
		// failed to appear.
		if (!pDialog.isShowing()) {
			try {
				pDialog.show();
			} catch (Exception e) {
				Log.e("showCustomDialog", "rotation screen");
			}
		}
	}

	/**
	 * Expects showCustomDialog to have run first, since pDialog is used without a null check.
	 */
	public void hideCustomDialog() {
		if (pDialog.isShowing()) {
			try {
				pDialog.dismiss();
			} catch (Exception e) {
				Log.e("hideCustomDialog", "rotation screen");
			}
		}
	}

	/**
	 * Builds a new title-less alert with a transparent background from a layout id, fills an
	 * optional dialogTitle view, shows it and keeps it in dAlert for hideAlert.
	 */
	public Dialog showAlert(int form, String title) {
		dAlert = new Dialog(activity);
		dAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dAlert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dAlert.setContentView(form);
		TextView tView = (TextView) dAlert.findViewById(R.id.dialogTitle);
		if (tView != null) {
			tView.setText(title);
		}
		if (!dAlert.isShowing()) {
			dAlert.show();
		}
		return dAlert;
	}

	/**
	 * Inflates from form only when dAlert is null; otherwise the existing alert keeps its current
	 * content, is retitled and shown again, and form goes unused.
	 */
	public Dialog showAlert(View form, String title) {
		if (dAlert == null) {
			dAlert = new Dialog(activity);
			dAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dAlert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dAlert.setContentView(form);
		}
		TextView tView = (TextView) dAlert.findViewById(R.id.dialogTitle);
		if (tView != null) {
			tView.setText(title);
		}

		if (!dAlert.isShowing()) {
			dAlert.show();
		}
		return dAlert;
	}

	/**
	 * Expects dAlert to exist, created by showAlert or getPlayerInterface.
	 */
	public void hideAlert() {
		if (dAlert.isShowing()) {
			try {
				dAlert.dismiss();
			} catch (Exception e) {
				Log.e("hideAlert", "Screen rotation");
			}
		}
	}

	/**
	 * Same setup as showAlert but returns the dialog unshown and stores no reference, so the
	 * caller must show and dismiss it.
	 */
	public Dialog dialogConstructor(int layOut, String title) {
		Dialog d = new Dialog(activity);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		d.setContentView(layOut);
		TextView tView = (TextView) d.findViewById(R.id.dialogTitle);
		if (tView != null) {
			tView.setText(title);
		}
		return d;
	}
	
	/**
	 * True when the stored name differs from the default "guest"; a user who saved the name guest
	 * therefore counts as having none.
	 */
	public boolean checkUserName(){
		return  !(getUserName().equals("guest")) ? true : false;
	}
	
	public String getUserName(){
		return getFromSettings(USER_NAME, "guest");
	}
	
	/**
	 * Null and empty names are refused with a message via say and nothing is stored.
	 */
	public boolean setUserName(String username){
		if(username != null && !username.equals("")){
			putToSettings(USER_NAME, username);
			return true;
		}else{
			say("Вы не указали имя");
			return false;
		}
	}
	
	public void setUserName(){
		final Dialog userName = dialogConstructor(R.layout.form_user_name, "Укажите имя");
		final EditText userNameField = (EditText) userName.findViewById(R.id.usernameField);
		if(checkUserName()){
			userNameField.setText(getUserName());
		}
		Button saveButton = (Button) userName.findViewById(R.id.saveUserNameButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed and must keep at least two characters; for example " a " trims
				// to "a", length 1, and is refused before setUserName is reached.
				String username = "" + userNameField.getText().toString().trim();
				if(username.length() > 1 ){
					boolean saved = setUserName(username);
					// The dialog stays open on any failure so the user can try again.
					if(saved){
						userName.dismiss();
					}else{
						say("Не удалось сохранить имя. Попробуйте еще раз");
					}
				}else{
					say("Указанное имя слишком короткое");
				}
			}
		});
		userName.show();
	}
	
	/**
	 * Stores the URI as text under ALARM_SOUND; a null URI is refused with a message.
	 */
	public boolean setAlarmSound(String uri){
		if(uri != null){
			putToSettings(ALARM_SOUND, ""+uri);
			return true;
		}else{
			say("Ошибка сохранения данных");
			return false;
		}
	}

	/**
	 * Scales through the base getScaleImage to the given width and wraps the result with the
	 * activity's resources.
	 */
	public Drawable scaleBitmap(Bitmap img, int width) {
		return new BitmapDrawable(activity.getResources(), getScaleImage(img, width));
	}

	public void preference() {
		Intent i = new Intent(activity, Preference.class);
		i.setData(Uri.parse("preferences://activity1"));
		activity.startActivity(i);
	}

	public void showAbout() {
		Dialog d = dialogConstructor(R.layout.template_about_app,
				"О приложении");
		d.show();
	}

	public void openMarket() {
		Intent i = new Intent(activity, PremiumMarketActivity.class);
		activity.startActivity(i);
	}

	/**
	 * Each call creates a new image dialog, replacing the reference read by isPopuped and destroy;
	 * it is returned unshown.
	 */
	public Dialog popupImg() {
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.template_full_image);
		return dialog;
	}

	/**
	 * True when no popup exists or it is not showing; false only while it is on screen.
	 */
	public boolean isPopuped() {
		if (dialog == null) {
			return true;
		}
		if (dialog.isShowing()) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Passing Integer.MAX_VALUE lists running services without a count limit; the first exact
		// class-name match returns true.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.alpha.legkogotovit.LegkogotovitService".equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dismisses dAlert only when it exists and is showing; unlike hideAlert it accepts a null
	 * dAlert and does not catch dismiss errors.
	 */
	public void hidePlayer() {
		if (dAlert != null) {
			if (dAlert.isShowing()) {
				dAlert.dismiss();
			}
		}
	}

	/**
	 * Opens the global menu with a fixed set of start extras, then finishes the current activity.
	 */
	public void goHome(String data) {
		Intent intent = new Intent(activity, GlobalMenuActivity.class);
		intent.putExtra("currentHandler", "Main");
		intent.putExtra("currentPID", 0);
		intent.putExtra("offlineCategoryId", 1);
		intent.putExtra("initPID", -1);
		intent.putExtra("islast", 0);
		// Non-empty data is passed as content with CurrentItem 1; null or empty data sends empty
		// content with CurrentItem 0.
		if (data != null && !data.equals("")) {
			intent.putExtra("content", data);
			intent.putExtra("CurrentItem", 1);
		} else {
			intent.putExtra("content", "");
			intent.putExtra("CurrentItem", 0);
		}
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.fadeinl, R.anim.fadeoutl);
		activity.finish();
	}

	public MainMenuAdapter getMenu(int id, String optionalFlag) {
		// Tests the id against each MenusResourses constant in turn and calls the matching
		// builder; an id matching none yields null.
		return id == MenusResourses.MENU_FOR_GLOBAL_MENU ? MR.getGlobalMenu(optionalFlag) : id == MenusResourses.MENU_FOR_CATGORY_MENU 
				? MR.getCategoryMenu(optionalFlag) : id == MenusResourses.MENU_FOR_RECIPES_HISTORY_MENU
				? MR.getRecipesHistoryMenu(optionalFlag) : id == MenusResourses.MENU_FOR_RECIPES_MENU 
				? MR.getRecipeMenu(optionalFlag) : id == MenusResourses.MENU_FOR_SHARE_MENU 
				? MR.getShareMenu(optionalFlag) : id == MenusResourses.MENU_FOR_TIMERS_MENU 
				? MR.getTimersMenu(optionalFlag) : id == MenusResourses.MENU_FOR_FEADBACK_MENU 
				? MR.getFeedbackMenu(optionalFlag) : id == MenusResourses.MENU_FOR_ROOM_MENU 
				? MR.getRoomMenu(optionalFlag) 
				: id == MenusResourses.MENU_FOR_CACHE_MENU
				? MR.getCacheMenu(optionalFlag)	: null;
	}

	public MenuItem[] getMenuItems(int id, String optionalFlag) {
		// Same id mapping as getMenu, returning item arrays instead of adapters; unknown ids yield
		// null.
		return id == MenusResourses.MENU_FOR_GLOBAL_MENU ? MR.getGlobalMenuItems(optionalFlag) : id == MenusResourses.MENU_FOR_CATGORY_MENU
				? MR.getCategoryMenuItems(optionalFlag) : id == MenusResourses.MENU_FOR_RECIPES_HISTORY_MENU
				? MR.getRecipesHistoryMenuItems(optionalFlag) : id == MenusResourses.MENU_FOR_RECIPES_MENU
				? MR.getRecipeMenuItems(optionalFlag) : id == MenusResourses.MENU_FOR_SHARE_MENU
				? MR.getShareMenuItems(optionalFlag) : id == MenusResourses.MENU_FOR_TIMERS_MENU
				? MR.getTimersMenuItems(optionalFlag) : id == MenusResourses.MENU_FOR_FEADBACK_MENU
				? MR.getFeedbackMenuItems(optionalFlag) : id == MenusResourses.MENU_FOR_ROOM_MENU
				? MR.getRoomMenuItems(optionalFlag)
				: id == MenusResourses.MENU_FOR_CACHE_MENU
				? MR.getCacheMenuItems(optionalFlag) : null;
	}

	public Dialog getPlayerInterface() {
		
		// Replaces dAlert with an unshown player dialog, so hideAlert and hidePlayer later dismiss
		// this one.
		dAlert = new Dialog(activity);
		dAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dAlert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dAlert.setContentView(R.layout.template_player);

		return dAlert;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public int getDisplayParams(String param) {
		int Measuredwidth = 0, Measuredheight = 0;
		Point size = new Point();
		WindowManager w = activity.getWindowManager();
		// API 13 and later read the size through Display.getSize; older versions use the earlier
		// width and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		} else {
			Display d = w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
			Measuredheight = d.getHeight();
		}

		// Any param other than DISPLAY_PARAM_WIDTH, including an unknown string, returns the
		// height.
		return param.equals(DISPLAY_PARAM_WIDTH) ? Measuredwidth : Measuredheight;
	}
	
	public boolean getCommentsState(){
		// Returns the stored comments-disable preference, false when unset.
		return getFromSettings(activity.getString(R.string.pref_recipe_comments_disable),false);
	}

	public int[] getCatIcons() {
		// List type 0 selects the small category icons; any other value selects the large set.
		return getListType() == 0 ? getSmallCatDrawables() : getLargeCatDrawables();
	}

	public String getApplicationVersion() {
		return activity.getResources().getString(R.integer.app_version);
	}
	
	/**
	 * Builds a query fragment that starts with "&", such as
	 * "&appv=...&uid=...&eco=...&list=...&sort=by_date&sortway=ASC&device=...", with only the
	 * device name URL-encoded.
	 */
	public String getAppVersionInParam(){
		String uid = Settings.Secure.getString( activity.getContentResolver(), Settings.Secure.ANDROID_ID );
		String param = "";
		try {
			String deviceName = URLEncoder.encode(getDeviceName(), "UTF-8");
			param = "&appv=" + getApplicationVersion() 
					+ "&uid=" + uid
					+ "&eco=" + getImagesType()
					+ "&list=" + super.getListType()
					+ "&sort=" + this.sort
					+ "&sortway=" + this.sortWay
					+ "&device=" + deviceName; 
		} catch (Exception e) {
			// On any exception the partly built text is dropped and the empty string is returned.
			e.printStackTrace();
		}	
		return param;
	}

	public void exit() {
		// Asks for confirmation first; only the positive button leaves, and any exception on the
		// way out is logged.
		new AlertDialog.Builder(activity)
				.setTitle("Выйти из приложения?")
				.setMessage("Вы действительно не хотите покушать?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									putToSettings("ImagesDisappearanceDetector",
											false);
									dialog.dismiss();
									dialog.cancel();
									// Undoes a session-only screen light before leaving, so it
									// does not carry over to the next launch.
									checkScreenLight();
									Intent i = new Intent(activity,
											MainActivity.class);
									// Moves the task to the back, starts MainActivity and finishes
									// this activity, in that order.
									activity.moveTaskToBack(true);
									activity.startActivity(i);
									activity.finish();
								} catch (Exception e) {
									e.printStackTrace();
									Log.e("exit", "Screen rotation");
								}
							}
						}).show();
	}
	
	/**
	 * higherNow true turns the light on: forHim false marks it session-only for checkScreenLight,
	 * true stores it in pref_screen_on and clears the session marker.
	 */
	public void displayLightHandler(boolean higherNow, boolean forHim) {
		
		if(higherNow){
			upDisplayLight();
			if (forHim == false) {
				putToSettings(SETTINGS_LIGHT_ON_SESSION, true);		
			} else {
				putToSettings(SETTINGS_LIGHT_ON_SESSION, false);
				putToSettings(getString(R.string.pref_screen_on), true);
			}
		}else{
			// Turning off clears pref_screen_on but leaves the session marker as stored, so a
			// marker that is still set turns the light back on at the next loadPreferences.
			downDisplayLight();
			putToSettings(getString(R.string.pref_screen_on), false);
		}
	}

	/**
	 * Finishes the activity, then clears the flag and dismisses the progress, loading and popup
	 * dialogs; dAlert and dialogs from dialogConstructor are left untouched here.
	 */
	public void destroy() {
		if (activity != null) {
			activity.finish();
		}
		downDisplayLight();
		if (pDialog != null) {
			if (pDialog.isShowing()) {
				try {
					pDialog.dismiss();
				} catch (Exception e) {
					Log.e("destroy", "Screen rotation");
				}
			}
		}
		if (defaultPDialog != null) {
			if (defaultPDialog.isShowing()) {
				try {
					defaultPDialog.dismiss();
				} catch (Exception e) {
					Log.e("destroy", "Screen rotation");
				}
			}
		}
		if (dialog != null) {
			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					Log.e("destroy", "Screen rotation");
				}
			}
		}
		// Releases the billing controller only if validateData created one, then the menu
		// resources.
		if(pController != null){
			pController.onDestroy();
		}
		
		if(MR != null){
			MR.onDestroy();
		}
	}

	/**
	 * Opens an SMS composer by MIME type, putting the text under both sms_body and EXTRA_TEXT.
	 */
	public void createSMS(String text) {
		Intent send = new Intent(Intent.ACTION_VIEW);
		send.setType("vnd.android-dir/mms-sms");
		send.putExtra("sms_body", text);
		send.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(send);
	}
	
	public GlobalMenuAdapter getGlobalMenuAdapter(){
		// Category headers use the six-argument put and entries use the four-argument put with a
		// GlobalMenuActivity action constant.
		GlobalMenuAdapter gAdapter = new GlobalMenuAdapter(activity.getApplicationContext());
		//recipes
		gAdapter.put(0, getString(R.string.global_menu_category_recipes), R.drawable.icon_global_menu_category_recipes, true, true, 0);
		gAdapter.put(1, getString(R.string.global_menu_item_online_recipes), R.drawable.button_switch_to_online_blue, GlobalMenuActivity.GLOBAL_MENU_ITEM_ONLINE_RECIPES);
		gAdapter.put(2, getString(R.string.global_menu_item_saved_recipes), R.drawable.button_switch_to_saved_blue, GlobalMenuActivity.GLOBAL_MENU_ITEM_SAVED_RECIPES);
		gAdapter.put(3, getString(R.string.global_menu_item_search_recipes), R.drawable.button_search_blue, GlobalMenuActivity.GLOBAL_MENU_ITEM_SEARCH_RECIPE);
		gAdapter.put(5, getString(R.string.global_menu_item_download_cache), R.drawable.button_download_cache_blue, GlobalMenuActivity.GLOBAL_MENU_ITEM_DOWNLOAD_CACHE);
		//additional
		gAdapter.put(6, getString(R.string.global_menu_category_additional), R.drawable.icon_global_menu_category_tools, true, true, 4);
		gAdapter.put(7, getString(R.string.global_menu_item_display_light_handler), R.drawable.button_brightness_blue, GlobalMenuActivity.GLOBAL_MENU_ITEM_DISPLAY_BRIGHTNESS);
		gAdapter.put(8, getString(R.string.global_menu_item_kitchen_timer), R.drawable.button_timer_blue, GlobalMenuActivity.GLOBAL_MENU_ITEM_KITCHEN_TIMER);
		
		//other
		gAdapter.put(9, getString(R.string.global_menu_category_other), R.drawable.icon_global_menu_category_other, true,true,7);
		gAdapter.put(10, getString(R.string.global_menu_item_settings), R.drawable.button_settings_blue, GlobalMenuActivity.GLOBAL_MENU_ITEM_SETTINGS);
		gAdapter.put(11, getString(R.string.global_menu_item_feadback), R.drawable.button_feedback_blue, GlobalMenuActivity.GLOBAL_MENU_ITEM_FEADBACK);
		gAdapter.put(12, getString(R.string.global_menu_item_about), R.drawable.button_about_blue, GlobalMenuActivity.GLOBAL_MENU_ITEM_ABOUT);
		gAdapter.put(13, getString(R.string.global_menu_item_exit), R.drawable.button_exit_blue, GlobalMenuActivity.GLOBAL_MENU_ITEM_EXIT);
		//recipes history
		gAdapter.put(4, getString(R.string.global_menu_item_recipes_history), R.drawable.button_recipes_history_blue, GlobalMenuActivity.GLOBAL_MENU_ITEM_RECIPES_HISTORY);
		return gAdapter;
	}
	
	/**
	 * A link containing the app folder name is decoded as a full path; any other link is resolved
	 * under getAppRootDir. BitmapFactory yields null when decoding fails.
	 */
	public Bitmap getBitmapFromStoreg(String link){
		Bitmap img;
		if(link.contains("legkogotovit")){
			img = BitmapFactory.decodeFile(link);
		}else{
			img = BitmapFactory.decodeFile(getAppRootDir() + link);
		}
			
		return img;
	}
	
	/**
	 * Deletes recursively; a plain file returns true whatever File.delete reports.
	 */
	public boolean delete(final File path) throws IOException {
		
		if(!path.isDirectory()) {
            path.delete();
        }
        else {
        	if(path.list().length != 0){
        		for(final String pathList : path.list()) {
                    delete(new File(path, pathList));
                }
                // list() is read again after the children are handled: true only when the
                // directory is then empty, false when some child stayed.
                if(path.list().length == 0){
                	path.delete();
                    return true;
                }else{
                	return false;
                }
        	}else{
        		path.delete();
        		return true;
        	}
        }
		return true;
	}
	
	/**
	 * These overloads turn a string resource id into its key and delegate to the matching
	 * String-key version in the base class.
	 */
	public boolean getFromSettings(int key, boolean def) {
		return super.getFromSettings(activity.getResources().getString(key), def);
	}

	public int getFromSettings(int key, int def) {
		return super.getFromSettings(activity.getResources().getString(key), def);
	}
	
	public String getFromSettings(int key, String def) {
		return super.getFromSettings(activity.getResources().getString(key), def);
	}
	
	public long getFromSettings(int key, long def) {
		return super.getFromSettings(activity.getResources().getString(key), def);
	}

	public float getFromSettings(int key, float def) {
		return super.getFromSettings(activity.getResources().getString(key), def);
	}

	/**
	 * Resource-id versions of the base putters; the id resolves to a key through the activity's
	 * resources.
	 */
	public void putToSettings(int key, String val) {
		super.putToSettings(activity.getResources().getString(key), val);
	}
	
	public void putToSettings(int key, boolean val) {
		super.putToSettings(activity.getResources().getString(key), val);
	}

	public void putToSettings(int key, int val) {
		super.putToSettings(activity.getResources().getString(key), val);
	}

	public void putToSettings(int key, float val) {
		super.putToSettings(activity.getResources().getString(key), val);
	}

	public void putToSettings(int key, long val) {
		super.putToSettings(activity.getResources().getString(key), val);
	}

	/**
	 * Shows the screen-light choice in the shared alert; radio0 gives a session-only light, any
	 * other choice makes it permanent and disables the brightness menu entry.
	 */
	public void displayBrightnessHandler(final MainMenu mMenu) {
    	Dialog dAlert = showAlert(
				com.alpha.legkogotovit.R.layout.template_screen_light_dialog,
				getString(R.string.title_screen_light_dialog));
		Button savePref = (Button) dAlert.findViewById(R.id.save_pref);
		final RadioGroup rGroup = (RadioGroup) dAlert.findViewById(R.id.radioGroupScreen);
		savePref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rGroup.getCheckedRadioButtonId() == R.id.radio0){
					displayLightHandler(true, false);
				}else{
					displayLightHandler(true, true);
					mMenu.disableItem(MenusResourses.MENU_ID_BRIGHTNESS_HANDLER);
				}
				// Both choices close through hideAlert, which acts on the dAlert that showAlert
				// just set.
				hideAlert();
			}
		});
    }

	/**
	 * Opens the feedback screen with the rail animation pair, as the timer and cache screens below
	 * do.
	 */
	public void feadback() {
		activity.startActivity(new Intent(activity.getApplicationContext(), FeedbackActivity.class));
		activity.overridePendingTransition(R.anim.rail,	R.anim.un_rail);
	}

	public void kitchenTimers() {
		Intent intent = new Intent(activity.getApplicationContext(), TimersActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.rail,	R.anim.un_rail);
	}
	public void letsDownloadCache() {
		activity.startActivity(new Intent(activity.getApplicationContext(), CacheActivity.class));
		activity.overridePendingTransition(R.anim.rail, R.anim.un_rail);
	}
	public Activity getUI(){
		return activity;
	}
	/**
	 * Cache is on when either the cache purchase flag or the full premium flag is stored true;
	 * both default to false.
	 */
	public boolean isCacheEnabled(){
		return getFromSettings(PremiumSettings.SKU_ENABLE_CACHE, false) || getFromSettings(PremiumSettings.SKU_FULL_PREMIUM,false);
	}
	/**
	 * Ads are off when either the remove-ad flag or the full premium flag is stored true.
	 */
	public boolean isAdsDisabled(){
		return getFromSettings(PremiumSettings.SKU_REMOVE_AD, false) || getFromSettings(PremiumSettings.SKU_FULL_PREMIUM,false); 
	}
	
	public void validateData(){
		boolean forse = true;
		Date cDate = new Date();
		String fDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
		String savedText = getFromSettings(VALIDATE_DATE, "-");
		// When the stored date matches today the same value is written back; on other days the key
		// is left unchanged.
		if(fDate.equals(savedText)){
			forse = true;
			putToSettings(VALIDATE_DATE, fDate);
		}

		// When the condition holds, firstRun is stored false and a new PremiumController replaces
		// any earlier one before onBillingInitialized is called.
		if (isAdsDisabled() || isCacheEnabled() || !containsInSettings("firstRun") || forse) {
			putToSettings("firstRun", false);
			Log.w(TAG, "Checking user data");
			pController = new PremiumController(getUI().getApplicationContext(), this);
			pController.onBillingInitialized();
		}
	}
	
	/**
	 * Refreshes the cached sort values from preferences, defaulting to by date, ascending.
	 */
	private void getSorting(){
		sort = getFromSettings(R.string.pref_recipes_sorting, ORDER_BY_DATE);
		sortWay = getFromSettings(R.string.pref_recipes_sorting_way, ORDER_WAY_ASC);
	}
	
	/**
	 * Each change in the sort dialog is written to preferences at once; the cache is refreshed and
	 * the listener notified only when the close button is used.
	 */
	public void showSortDialog(final OnSortChanged sListener){
		final Dialog d = dialogConstructor(R.layout.template_sort, "Сортировка");
		RadioGroup sorts = (RadioGroup) d.findViewById(R.id.sortGroup);
		CheckBox orderWay = (CheckBox) d.findViewById(R.id.orderWay);
		final RadioButton by_date =  (RadioButton)d.findViewById(R.id.sort_by_date);
		final RadioButton by_name =  (RadioButton)d.findViewById(R.id.sort_by_name);
		final RadioButton by_rating =  (RadioButton)d.findViewById(R.id.sort_by_rating);
		// Preselects the stored sort; an unset key or an unknown value falls back to by date.
		if(containsInSettings(getString(R.string.pref_recipes_sorting))){
			String sort = getFromSettings(R.string.pref_recipes_sorting, ORDER_BY_DATE);
			if(sort.equals(ORDER_BY_DATE)){
				by_date.setChecked(true);
			}else if(sort.equals(ORDER_BY_NAME)){
				by_name.setChecked(true);
			}else if(sort.equals(ORDER_BY_RATING)){
				by_rating.setChecked(true);
			}else{
				by_date.setChecked(true);
			}	
		}else{
			by_date.setChecked(true);
		}
		
		// A checked box means DESC; when the key is unset the layout's own default state is kept.
		if(containsInSettings(getString(R.string.pref_recipes_sorting_way))){
			String way = getFromSettings(R.string.pref_recipes_sorting_way, ORDER_WAY_ASC);
			if(way.equals(ORDER_WAY_DESC)){
				orderWay.setChecked(true);
			}else{
				orderWay.setChecked(false);
			}
		}
		
		// Labels describe the selected direction, for example name order Z to A when descending.
		if(orderWay.isChecked()){
			by_name.setText("По имени [Я-А]");
			by_rating.setText("Лучшее в конец");
			by_date.setText("Свежее в конец");
		}else{
			by_name.setText("По имени [А-Я]");
			by_rating.setText("Лучшее в начало");
			by_date.setText("Свежее в начало");
		}
		
		// Listeners are attached after the preselection, so setting the initial checks does not
		// write them back to settings.
		sorts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.sort_by_date){
					putToSettings(R.string.pref_recipes_sorting, ORDER_BY_DATE);
				}else if(checkedId == R.id.sort_by_name){
					putToSettings(R.string.pref_recipes_sorting, ORDER_BY_NAME);
				}else if(checkedId == R.id.sort_by_rating){
					putToSettings(R.string.pref_recipes_sorting, ORDER_BY_RATING);
				}
			}
		});
		orderWay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					putToSettings(R.string.pref_recipes_sorting_way, ORDER_WAY_DESC);
					
					by_name.setText("По имени [Я-А]");
					by_rating.setText("Лучшее в конец");
					by_date.setText("Свежее в конец");
				}else{
					putToSettings(R.string.pref_recipes_sorting_way, ORDER_WAY_ASC);
					
					by_name.setText("По имени [А-Я]");
					by_rating.setText("Лучшее в начало");
					by_date.setText("Свежее в начало");
				}
			}
		});
		Button close = (Button) d.findViewById(R.id.closeSort);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				// getSorting runs before the listener fires, so its reaction sees the new sort and
				// direction.
				getSorting();
				sListener.OnSortChange();
			}
		});
		d.show();
	}
	
	/**
	 * Returns the shared handler created with this object.
	 */
	public Handler handle(){
		return handler;
	}
	
	/**
	 * Mirrors pref_screen_on, or a session-only light not yet undone by checkScreenLight, onto the
	 * window flag in both directions, so a cleared preference also removes a flag set earlier.
	 */
	private void loadPreferences() {
		if (getFromSettings(R.string.pref_screen_on, false) || getFromSettings(SETTINGS_LIGHT_ON_SESSION, false)) {
			upDisplayLight();
		} else {
			downDisplayLight();
		}
	}
	
	/**
	 * Only the host activity's window keeps the screen on; the system setting is not changed.
	 */
	public void upDisplayLight(){
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public void downDisplayLight(){
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
