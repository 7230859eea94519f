/*
 * Screen for choosing recipe categories to download for offline use, and for updating or removing
 * categories already stored. onCreate starts the background service and prepares two list
 * builders. The real setup in init() waits until the binding made in onStart delivers the service,
 * because the CacheController is kept on the service so that a running download outlives the
 * activity. The category list is fetched over HTTP as JSON and parsed into the cache field; it
 * becomes the online rows, while the offline rows come from a cursor over the locally cached
 * dishes. Ticking rows queues category ids for download, or id/version pairs for update, on the
 * controller, and the controller's cancel and finish callbacks tear the lists down and rebuild a
 * fresh controller and its bindings.
 */
package com.alpha.legkogotovit.recipe.cache;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alpha.legkogotovit.LegkogotovitService;
import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.category.CategoriesAdapter;
import com.alpha.legkogotovit.connection.InternetConnection;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.custom.elements.CustomViewPager;
import com.alpha.legkogotovit.help.HelpController;
import com.alpha.legkogotovit.items.CategoryItem;
import com.alpha.legkogotovit.menu.MainMenu;
import com.alpha.legkogotovit.menu.MainMenuOnClickListener;
import com.alpha.legkogotovit.menu.MenusResourses;
import com.alpha.legkogotovit.recipe.RecipeAdapter;
import com.alpha.legkogotovit.tools.Debug;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.studio2x2.premium.PremiumController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the menu listener, but most of its callbacks are empty; only item clicks, back and
 * pre-click do any work.
 */
public class CacheActivity extends Activity implements MainMenuOnClickListener {
	private final String 					TAG 									= "CacheActivity";
			
	/**
	 * Started in onCreate and bound in onStart. Because the service is started as well as bound,
	 * it stays alive after unbinding until onDestroy calls stopSelf.
	 */
	private Intent 							serviceIntent;
	/**
	 * Created in runService, which onCreate calls before onStart binds with it, so it is set by
	 * bind time.
	 */
	private ServiceConnection 				mConnection;

	private PremiumController 				PC;
	/**
	 * May be taken from the service, or replaced by initCachController after a cancel, a finish or
	 * a limited wipe. Listeners read this field at click time, so they act on the current
	 * controller.
	 */
	private CacheController					cController;
	/**
	 * Nulled in onDestroy; the HTTP callbacks check it for null because they can arrive after
	 * that.
	 */
	private BaseFuncExtended 				bf;
	/**
	 * Set true only after init() returns in onServiceConnected; onDestroy unbinds only when it is
	 * true.
	 */
	private boolean 						bound;
	
	private MainMenu						mMenu;
	private NotificationManager 			NM;
	
	/**
	 * Null until the binding connects; init and everything it calls depend on it.
	 */
	private LegkogotovitService				lService;
	
	private CategoriesAdapter 				dishesAdapter;
	private RecipeAdapter 					rAdapter;
	private Context 						context;
	private LayoutInflater 					inflater;

	private LinearLayout					onlineCacheIndicators, offlineCacheIndicators;
	private TextView 						buttonSwitchToOnline, buttonSwitchToOffline;
	/**
	 * Holds the last parsed list response; the createList runnable reads it later, when it runs on
	 * the handler.
	 */
	private JSONObject						cache;
	private RelativeLayout					indicatorsPlace;
	private AsyncHttpClient 				client;

	private Button							downloadCacheButton;

	private CustomViewPager 				viewPager;
	private MainPageAdapter 				pagerAdapter;
	
	private View							onlineCategories, offlineCategories;
	private LinearLayout					onlineList, offlineList, onlineListDisable;
	
	private View								contentV; /* It's a main activity xml view content *.xml file */
	/**
	 * Created while the activity is constructed on the main thread, so the builders posted to it
	 * run on the UI thread.
	 */
	private Handler 							handler = new Handler();
	/**
	 * Index 0 holds the online page and index 1 the offline page; toggleInterface, the switch
	 * buttons and the menu all rely on that order.
	 */
	private List<View>						pages = new ArrayList<View>();
	/**
	 * Built once in initVariables and reused; posting them again rebuilds the pages.
	 */
	private Runnable						createList, createOfflineList;
	private HelpController hController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context			= this;

		/* INITIALIZATING HTTP CLIENT */
		client 			= new InternetConnection().getInstance();
		inflater 		= LayoutInflater.from(getApplicationContext());
		contentV 		= inflater.inflate(R.layout.activity_cache, null);
		
		setContentView(contentV);
		
		bf				= new BaseFuncExtended(this);
		bf.validateData();

		serviceIntent	= new Intent(getApplicationContext(), LegkogotovitService.class);
		rAdapter 		= new RecipeAdapter(context);
		dishesAdapter 	= new CategoriesAdapter(bf);
		
		indicatorsPlace	= (RelativeLayout)contentV.findViewById(R.id.indicatorsPlace);
		hController 	= new HelpController(bf, contentV);
		
		// The runnables must exist before any list response can arrive.
		initVariables();
		
		// Only starts the service and prepares the connection; binding happens in onStart, and
		// init() runs once the service connects.
		runService();
		
	}
	
	/**
	 * Runs from onServiceConnected, so lService is set. The order matters: buildTemplate finds the
	 * views that the controller setup and bindView use, and initPager needs the two pages that
	 * buildTemplate inflates.
	 */
	private void init() {
		Debug.i(TAG, "Initializing...");
		
		createMainMenu();
		buildTemplate();
		initCachController();
		bindView();
		initPager();
		// A controller restored from the service may still be downloading; its list state and the
		// pause button are brought back to match before init().
		if(cController.inProgress()){
			cController.toggleList();
			switchButtons();
		}
		cController.init();

		
		if(getIntent().getDataString() != null){			
			final String path = getIntent().getDataString().replace("file://", "");
			cController.toggleList();
			new Thread(new Runnable(){
				public void run() {
					Debug.i(TAG, " File from " + path + " moved to " + bf.getAppRootDir() + "/_tmp/_tc.lgc");
					cController.showSmallProgressBar();
					cController.fakeInProgress();
					cController.unZip(path, bf.getAppRootDir()+"/_tmp/"+"cache");
				}
			}).start();
		} 
		
		
		// Help hints listen for this screen only when help is enabled.
		if(hController.isEnabled()) hController.listen(HelpController.EVENT_OPEN_CACHE_DOWNLOADER);
	}
	
	private void initPager(){
		pages.add(onlineCategories);
		pages.add(offlineCategories);

		pagerAdapter = new MainPageAdapter(this, pages);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
	}
	
	/**
	 * Wires the current controller to the indicator views and the pager, and sets the click
	 * handlers. It runs again after each controller replacement so that the new controller gets
	 * the indicators.
	 */
	private void bindView() {
		cController.setCatCountIndicator((TextView)findViewById(R.id.catCountIndicator));
		cController.setMemoryIndicator((TextView)findViewById(R.id.memoryIndicator));
		cController.setToLoadIndicator((TextView)findViewById(R.id.toLoadIndicator));
		cController.setAvailableMemoryIndicator((TextView)findViewById(R.id.availableMemoryIndicator));
		cController.setRootList(viewPager);

		final Button pause = (Button)findViewById(R.id.toLoadPause);
		final Button resum = (Button)findViewById(R.id.toLoadResume);
		
		// Pause and resume swap visibility, so only one of them shows at a time.
		pause.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				cController.pause();
				pause.setVisibility(View.GONE);
				resum.setVisibility(View.VISIBLE);
			}
		});
		
		resum.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				cController.resume();
				pause.setVisibility(View.VISIBLE);
				resum.setVisibility(View.GONE);
			}
		});
		
		buttonSwitchToOnline.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
		
		buttonSwitchToOffline.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});
		
		// Only page selection matters; it restyles the tabs and the indicator panels.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageSelected(int pageNumber) { toggleInterface(pageNumber); }
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
		});
		
		downloadCacheButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				/* check internet */
				if(bf.isOnline()){
					if(bf.isOnWiFi()){
						/* back ground proccess */
						cController.getCache();
						// Hands the controller back to the service if a cancel or finish dropped
						// it, so that the service holds it while it downloads.
						if(!lService.isCacheControllerSet())
							lService.setCacheController(cController);
						switchButtons();
					} else {
						new AlertDialog.Builder(context)
						.setTitle("\u0412\u041d\u0418\u041c\u0410\u041d\u0418\u0415! \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f EDGE/3G \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435!")
						.setMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0440\u0435\u0446\u0435\u043f\u0442\u043e\u0432 \u0447\u0435\u0440\u0435\u0437 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u043c\u043e\u0436\u0435\u0442 \u043f\u0440\u0438\u0432\u0435\u0441\u0442\u0438 \u043a \u043f\u0435\u0440\u0435\u0440\u0430\u0441\u0441\u0445\u043e\u0434\u0443 \u0442\u0440\u0430\u0444\u0438\u043a\u0430 \u0438\u043b\u0438 \u0443\u0442\u0440\u0430\u0442\u0435 \u0434\u0435\u043d\u0435\u0436\u043d\u044b\u0445 \u0441\u0440\u0435\u0434\u0441\u0442\u0432, \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c?")
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								/* back ground proccess */
								cController.getCache();
								if(!lService.isCacheControllerSet())
									lService.setCacheController(cController);
								switchButtons();
							}
						})
						.show();
					}
				}
			}
		});
	}
	
	/**
	 * Reuses the service's controller when one exists, so a download in progress outlives the
	 * activity; otherwise it creates a new controller and hands it to the service. Every call adds
	 * the controller's template to indicatorsPlace.
	 */
	private void initCachController() {
		/* INITIALIZATING CACHE CONTROLLER */
		if(lService.isCacheControllerSet()) {
			cController = lService.getCacheController();
			Debug.e(TAG, "RESTORED");
		} else {
			Debug.e(TAG, "CREATE NEW");
			if(bf == null) bf = new BaseFuncExtended(this);
			cController	= new CacheController(getApplicationContext(), bf, PC, rAdapter);
			lService.setCacheController(cController);
		}
		indicatorsPlace.addView(cController.getTemplate());

		// Limited mode is on exactly when the cache feature is not enabled in bf.
		cController.setLimited(!bf.isCacheEnabled());
		cController.setOnChageStateListener(new CacheStateListener() {
			
			public void onRemove(int categoryId) {
				// Offline rows are tagged child_<id> in createOfflineList; the matching row is
				// hidden, not removed.
				View v = offlineList.findViewWithTag("child_"+categoryId);
				if(v != null){
					v.setVisibility(View.GONE);
				}else{
					Debug.e(TAG, "ERROR! View child_"+categoryId+" NOT FOUND!");
				}
				offlineList.invalidate();
			}

			public void onPause() {}
			
			public void onLimitChange(boolean enabled) {
				Debug.i(TAG, "Limit change on " + enabled);
			}
			
			public void onContinue() {}
			
			// Cancel and finish both unqueue and empty the lists, drop the controller from the
			// service, and run initCachController and bindView again so a fresh controller takes
			// over. They differ only in when switchButtons runs.
			public void onCancel() {
				toggleGlobaleList(onlineList, false);
				onlineList.removeAllViews();
				onlineList.invalidate();
				offlineList.removeAllViews();
				onlineListDisable.removeAllViews();
				
				lService.setCacheController(null);
				switchButtons();
				initCachController();
				bindView();
			}

			public void isFinish() {
				// Hides the download and pause buttons before rebuilding.
				Button button = (Button)findViewById(R.id.downloadCacheButton);
				((Button)findViewById(R.id.toLoadPause)).setVisibility(View.GONE);
				button.setVisibility(View.GONE);
				toggleGlobaleList(onlineList, false);
				
				onlineList.removeAllViews();
				onlineList.invalidate();
				offlineList.removeAllViews();
				onlineListDisable.removeAllViews();
				
				lService.setCacheController(null);
				initCachController();
				bindView();
				switchButtons();
			}
		});
		
		((CheckBox)findViewById(R.id.wizardSelectAll)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Select-all acts on the page currently shown: page 0 is the online list, any other
			// page the offline list.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(viewPager.getCurrentItem() == 0){
					toggleGlobaleList(onlineList, isChecked);
				} else {
					toggleGlobaleList(offlineList, isChecked);
				}
			}
		});
		
		// checkLinks reports an unfinished task left from before. If nothing is running, the user
		// chooses between discarding its history and fetching a fresh list, or restoring it and
		// continuing the download. In the other branches the loading dialog is hidden, and a fresh
		// list is fetched only when nothing is running.
		if(cController.checkLinks()){
			if(!cController.inProgress()){
				new AlertDialog.Builder(context)
				.setTitle("\u041e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d\u0430 \u043d\u0435\u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043d\u0430\u044f \u0437\u0430\u0434\u0430\u0447\u0430!")
				.setMessage("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u043e\u0446\u0435\u0441\u0441 \u0438 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c?")
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cController.clearDownloadHistory();
						getCacheList();
					}
				})
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/* INIT CACHE CONTROLLER */
						cController.init();
						
						/* RESTORE AND DUMP FROM BACKUP FILE */
						cController.restoreLinks();
						
						/* SHOW DOWNLOAD PROPOSITION */
						cController.getCache();
						downloadCacheButton.setVisibility(View.GONE);
						
						/* ON INIT */
						if(!lService.isCacheControllerSet()) {
							lService.setCacheController(cController);
						}
						bf.hideLoadingDialog();
						switchButtons();
					}
				})
				.show();
			} else {
				bf.hideLoadingDialog();
			}
		} else {
			if(!cController.inProgress()){
				getCacheList();
			} else {
				bf.hideLoadingDialog();
			}
		}
		
		Button buttonUpdateCache = (Button)offlineCacheIndicators.findViewById(R.id.button_update_offline_cache);
		Button buttonRemoveCache = (Button)offlineCacheIndicators.findViewById(R.id.button_remove_offline_cache);
		
		// Update follows the same connectivity rule as download: nothing happens offline, it runs
		// at once on Wi-Fi, and after confirmation on any other connection.
		buttonUpdateCache.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/* back ground proccess */
				if(bf.isOnline()){
					if(bf.isOnWiFi()){
						cController.update();
					} else {
						new AlertDialog.Builder(context)
						.setTitle("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0447\u0435\u0440\u0435\u0437 EDGE/3G")
						.setMessage("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0440\u0435\u0446\u0435\u043f\u0442\u043e\u0432 \u0447\u0435\u0440\u0435\u0437 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u043c\u043e\u0436\u0435\u0442 \u043f\u0440\u0438\u0432\u0435\u0441\u0442\u0438 \u043a \u043f\u0435\u0440\u0435\u0440\u0430\u0441\u0441\u0445\u043e\u0434\u0443 \u0442\u0440\u0430\u0444\u0438\u043a\u0430 \u0438\u043b\u0438 \u043f\u043e\u0442\u0435\u0440\u0438 \u0434\u0435\u043d\u0435\u0436\u043d\u044b\u0445 \u0441\u0440\u0435\u0434\u0441\u0442\u0432, \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c?")
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								cController.update();
							}
						})
						.show();
					}
				}
			}
		});
		
		buttonRemoveCache.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks before removing only when the update queue is not empty, and the dialog
				// quotes that count. An empty queue gets a short message instead.
				if(cController.getToUpdatesLength() > 0){
					new AlertDialog.Builder(context)
					.setTitle("\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0440\u0435\u0446\u0435\u043f\u0442\u043e\u0432")
					.setMessage("\u0411\u0443\u0434\u0435\u0442 \u0443\u0434\u0430\u043b\u0435\u043d\u043e "
							+ cController.getToUpdatesLength()
							+ " \u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u0439, \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c?")
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cController.removeCache();
						}
					})
					.show();
				} else {
					bf.say("\u0412\u044b \u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043b\u0438 \u043d\u0438 \u043e\u0434\u043d\u043e\u0439 \u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u0438");
				}
			}
		});
	}
	
	/**
	 * Shows pause instead of download only when download is visible and the controller is busy;
	 * every other case shows download and hides pause. So after a download starts it flips to
	 * pause, but when download is already hidden it brings download back. The resume button is not
	 * touched.
	 */
	private void switchButtons(){
		Button pauseButton = (Button)findViewById(R.id.toLoadPause);
		if(downloadCacheButton.getVisibility() == View.VISIBLE && cController.inProgress()){
			downloadCacheButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			downloadCacheButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * The whole online row is clickable. A visible checkbox is toggled, and its description, a
	 * plain category id such as "42", queues or unqueues that download. When the checkbox is
	 * hidden, the click sends the user to the market instead.
	 */
	public void bindList(View row) {
		if(row != null){
			LinearLayout item = (LinearLayout)row.findViewById(R.id.iItem);
			
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox ch = (CheckBox)v.findViewById(R.id.iCheckBox);
					
					if(ch != null){
						if(ch.getVisibility() != View.GONE) {
							ch.toggle();
							
							if (ch.isChecked()) {
								cController.addToDownload(Integer.parseInt(ch.getContentDescription()+""));
							} else {
								cController.removeFromDownload(Integer.parseInt(ch.getContentDescription()+""));
							}
						} else {
							bf.openMarket();
						}
					} else {
						Debug.e(TAG, "CHECKBOX NULL");
					}
				}
			});
		}
	}
	
	/**
	 * Works as bindList does, but for stored rows, whose description is id_version. For example,
	 * "42_3" queues an update of id 42 at version 3, and unticking removes 42 from that queue.
	 */
	public void bindOfflineList(View row) {
		if(row != null){
			LinearLayout item = (LinearLayout)row.findViewById(R.id.iItem);
			
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox ch = (CheckBox)v.findViewById(R.id.iCheckBox);

					if(ch != null){
						if(ch.getVisibility() != View.GONE) {
							ch.toggle();
							String[] idAndVersion = ch.getContentDescription().toString().split("_");
							if (ch.isChecked()) {
								cController.addToUpdate(Integer.parseInt(idAndVersion[0]), Integer.parseInt(idAndVersion[1]));
							} else {
								cController.removeFromToUpdate(Integer.parseInt(idAndVersion[0]));
							}
						} else {
							bf.openMarket();
						}
					} else {
						Debug.e(TAG, "CHECKBOX NULL");
					}
				}
			});
		}
	}

	/**
	 * The toggle acts on the rows of its own section, on either page.
	 */
	public void bindToggleButton(ToggleButton t) {
		// Relies on the toggle sitting two levels below the section root of template_list, whose
		// listContent holds the rows.
		t.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleList((LinearLayout)((View)buttonView.getParent().getParent()).findViewById(R.id.listContent), isChecked);
			}
		});
	}

	
	/**
	 * Invalid JSON is only logged and nothing is built. Both builders run through the handler,
	 * offline first: it may wipe the cache and replace cController before the online builder uses
	 * it. Each replaces its page's rows, since a list asked for before an import can arrive after
	 * the one asked for when it finished.
	 */
	public void createList(String result){
		try {
			cache = new JSONObject(result);
			handler.post(createOfflineList);
			handler.post(createList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void getCacheList(){
		// A failure to show the loading dialog is only logged; the request is sent anyway.
		try{
			bf.showLoadingDialog("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...");
		} catch(Exception e){
			e.printStackTrace();
		}
		
		// The app version parameter is appended to the query. Both outcomes hide the loading
		// dialog, and a failure also shows a message. bf is checked first because onDestroy may
		// already have nulled it.
		client.get("http://www.cookbook.example/get/api_v2/api.php/?action=getCacheList"+bf.getAppVersionInParam(), new AsyncHttpResponseHandler(){
			public void onFailure(Throwable error, String content) {
				error.printStackTrace();
				if(bf != null){
					bf.hideLoadingDialog();
					bf.say("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u0441\u043f\u0438\u0441\u043a\u0430. \u0421\u0435\u0440\u0432\u0435\u0440 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
				}
			}

			public void onSuccess(String result) {
				Debug.i(TAG, "getCacheList =>" + result);
				
				// Only parses the result and posts the builders, so the dialog is hidden before
				// the rows are actually built.
				createList(result);

				if(bf != null){
					bf.hideLoadingDialog();
				}
			}
		});
	}
	
	/**
	 * The premium controller gets the first chance at the result; results it does not handle go to
	 * the default handling.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    /* IN APP BILLING SERVICE  */
		if (!PC.handlResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    } else {
	        Debug.i(TAG, "onActivityResult handled by IABUtil.");
	    }
	    
	}
	
	public void onClickItem(int id, MainMenu menu, String dataToClose) {}
	public void	onClickShowMenu(MainMenu menu, String dataToClose) {}

	/**
	 * Returns true without inflating any items, so the platform options menu adds nothing.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		// The help controller is released first, whether or not the service is bound.
		hController.onDestroy();
		
		if(bound){

			// Without a running download the controller is cancelled and a timer-free service stopped; with
			// one, the service keeps running and the controller is only hidden via the service's
			// notification manager.
			if(cController != null && !cController.inProgress()){
				// Stop service
				cController.cancel();
				cController = null;
				if(lService.getTimersController().getCountTimers() < 1) lService.stopSelf();
			} else {
				cController.hide(lService.getNotificationManager());
			}
			
			// bf is destroyed and nulled so that late HTTP callbacks skip their dialog work.
			if(bf != null){
				bf.hideLoadingDialog();
				bf.destroy();
				bf = null;
			}
			
			/* disconect service */
			unbindService(mConnection);
			bound = false;
		} else {
			// Not bound means the service never connected or was lost, so there is nothing to
			// unbind.
			Debug.i(TAG, "Service unbinded");
		}
		
		super.onDestroy();
	}

	public void onMainMenuClose(MainMenu menu, String dataToClose) {}
	public void onMainMenuOpen(MainMenu menu, String dataToClose) {}

	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; the connection callback then runs
		// init().
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Does nothing; the binding lasts until onDestroy.
	 */
	protected void onStop() {
		super.onStop();
		
	}
	
	/**
	 * root is a page list whose children are section views, each with a listContent of rows. A row
	 * changes only if its checkbox is VISIBLE and it has no buy_me view at all, unlike toggleList,
	 * which also accepts a GONE buy_me. setChecked does not run the row click listener from
	 * bindList, so the queue is updated here: "42" queues or unqueues download 42, and "42_3"
	 * queues an update of 42 at version 3 or unqueues 42.
	 */
	public void toggleGlobaleList(LinearLayout root, boolean state) {
		if(root != null){
			int counts = root.getChildCount();
			for(int i = 0; i < counts; i++){
				LinearLayout child = (LinearLayout)root.getChildAt(i).findViewById(R.id.listContent);
				int countsChild = child.getChildCount();
			
				for(int j = 0; j < countsChild; j++){
					CheckBox ch = (CheckBox)child.getChildAt(j).findViewById(R.id.iCheckBox);
					ImageView buyMe = (ImageView)child.getChildAt(j).findViewById(R.id.buy_me);
					
					if(ch != null && ch.getVisibility() == View.VISIBLE && buyMe == null){
						ch.setChecked(state);

						String[] idAndVersion = ch.getContentDescription().toString().split("_");
						if (ch.isChecked()) {
							
							/* Go and download it */
							if(idAndVersion.length == 1){
								cController.addToDownload(Integer.parseInt(ch.getContentDescription()+""));
							} else {
								cController.addToUpdate(Integer.parseInt(idAndVersion[0]), Integer.parseInt(idAndVersion[1]));
							}
							
						} else {
							if(idAndVersion.length == 1){
								cController.removeFromDownload(Integer.parseInt(ch.getContentDescription()+""));
							} else {
								cController.removeFromToUpdate(Integer.parseInt(idAndVersion[0]));
							}
						}
					}
				}
			}
		} else {
			Debug.e(TAG, "ROOT IS NULL");
		}
	}
	
	/**
	 * root is one section list of item rows. A row qualifies if its checkbox exists and buy_me is
	 * absent or GONE; when the first clause fails with a checkbox present, buy_me is non-null, so
	 * the second never dereferences null. As in toggleGlobaleList, a description without "_"
	 * queues a download, "id_version" an update.
	 */
	public void toggleList(LinearLayout root, boolean state) {
		if(root != null){
			int counts = root.getChildCount();
			for(int i = 0; i < counts; i++){
				// Rows are direct children of root here, one level shallower than in
				// toggleGlobaleList.
				CheckBox ch = (CheckBox)root.getChildAt(i).findViewById(R.id.iCheckBox);
				ImageView buyMe = (ImageView)root.getChildAt(i).findViewById(R.id.buy_me);
				
				if((ch != null && buyMe == null) || (ch != null && buyMe.getVisibility() == View.GONE)){
					ch.setChecked(state);
					
					String[] idAndVersion = ch.getContentDescription().toString().split("_");
					if (ch.isChecked()) {
						if(idAndVersion.length == 1) cController.addToDownload(Integer.parseInt(idAndVersion[0]));
						else cController.addToUpdate(Integer.parseInt(idAndVersion[0]), Integer.parseInt(idAndVersion[1]));
					} else {
						if(idAndVersion.length == 1) cController.removeFromDownload(Integer.parseInt(idAndVersion[0]));
						else cController.removeFromToUpdate(Integer.parseInt(idAndVersion[0]));
					}
				}
			}
		} else {
			Debug.e(TAG, "ROOT IS NULL");
		}
	}
	
	/**
	 * The menu uses the cache screen's item set with this activity as its listener. The title view
	 * is built from the activity title, and then its text is set to the app name.
	 */
	private void createMainMenu(){
		mMenu = new MainMenu(this);
		mMenu.setAdapter(bf.getMenu(MenusResourses.MENU_FOR_CACHE_MENU, ""));
		mMenu.setParentView(contentV);
		mMenu.setOnClickListener(this);
		mMenu.init();
		mMenu.buildTitle(this, R.string.title_activity_cache_activity);
		mMenu.setIsTouched(false);
		mMenu.setEnabled(true);
		mMenu.setTitleText(bf.getString(R.string.app_name));
	}
	
	/**
	 * Both pages are inflated from the same cache_list layout, so cacheContent is looked up inside
	 * each page to tell them apart, and only the online page's cacheContentDisable is kept. This
	 * must run before initCachController, bindView and initPager, which use these fields.
	 */
	private void buildTemplate() {
		buttonSwitchToOnline		= (TextView)findViewById(R.id.button_switch_caches_online);
		buttonSwitchToOffline		= (TextView)findViewById(R.id.button_switch_caches_offline);
		onlineCacheIndicators		= (LinearLayout)findViewById(R.id.onlineCacheIndicators);
		offlineCacheIndicators		= (LinearLayout)findViewById(R.id.offlineCacheIndicators);
		onlineCategories			= inflater.inflate(R.layout.cache_list, null);
		offlineCategories			= inflater.inflate(R.layout.cache_list, null);
		viewPager					= (CustomViewPager)findViewById(R.id.pager);
		onlineList					= (LinearLayout)onlineCategories.findViewById(R.id.cacheContent);
		onlineListDisable			= (LinearLayout)onlineCategories.findViewById(R.id.cacheContentDisable);
		offlineList					= (LinearLayout)offlineCategories.findViewById(R.id.cacheContent);
		downloadCacheButton			= (Button)findViewById(R.id.downloadCacheButton);
	}
	
	private void runService() {
		
		// defines callbacks for service binding, passed to bindService()
		mConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className, IBinder service) {
		        // We've bound to the service, cast the IBinder and get the service instance
		        LegkogotovitService.ServiceLegkogotovitBinder binder 	= (LegkogotovitService.ServiceLegkogotovitBinder) service;
		        lService 							= binder.getService();
		        // init() needs lService, so it runs here, and bound is set only after init()
		        // returns.
		        init();
		        bound 								= true;
		    }

			public void onServiceDisconnected(ComponentName className) {
				// Only clears the flag; the views and the controller stay as they were.
				bound 								= false;
			}
		};
		
		// The service is started as well as bound, so unbinding alone does not stop it; onDestroy
		// calls stopSelf when nothing is running.
		startService(serviceIntent);
	}
	
	/**
	 * Page 0 highlights the online tab and shows its indicators; any other page shows the offline
	 * ones. The animations are loaded fresh on each call, and fillAfter keeps each animation's
	 * final frame on its view.
	 */
	private void toggleInterface(int page){
		
		Animation fadeoutl = AnimationUtils.loadAnimation(getApplicationContext(), 
				R.anim.fadeoutl);
		Animation anim_un_rail = AnimationUtils.loadAnimation(getApplicationContext(), 
				R.anim.un_rail);
		Animation anim_fadein = AnimationUtils.loadAnimation(getApplicationContext(), 
				R.anim.fadein);
		Animation anim_rail = AnimationUtils.loadAnimation(getApplicationContext(), 
				R.anim.rail);

		anim_un_rail.setFillAfter(true);
		fadeoutl.setFillAfter(true);
		anim_fadein.setFillAfter(true);
		anim_rail.setFillAfter(true);
		
		if(page == 0){
			buttonSwitchToOnline.setBackgroundResource(R.drawable.menu_category_item);
			buttonSwitchToOffline.setBackgroundResource(R.drawable.menu_category_item_disable);

			onlineCacheIndicators.setVisibility(View.VISIBLE);
			onlineCacheIndicators.startAnimation(anim_rail);
			offlineCacheIndicators.startAnimation(anim_un_rail);
			offlineCacheIndicators.setVisibility(View.GONE);
		} else {
			buttonSwitchToOnline.setBackgroundResource(R.drawable.menu_category_item_disable);
			buttonSwitchToOffline.setBackgroundResource(R.drawable.menu_category_item);
			
			onlineCacheIndicators.startAnimation(fadeoutl);
			onlineCacheIndicators.setVisibility(View.GONE);
			offlineCacheIndicators.setVisibility(View.VISIBLE);
			offlineCacheIndicators.startAnimation(anim_fadein);
		}

	}
	
	/**
	 * Two items switch pages (0 for available recipes, 1 for downloaded ones), and the rest go to
	 * bf. Unknown ids do nothing.
	 */
	public void MainMenuOnClickItem(int id, MainMenu menu, String dataToClose) {
		
		if(id == MenusResourses.MENU_ID_AVAILABLE_TO_DOWNLOAD_RECIPES)
			viewPager.setCurrentItem(0);
		
		else if(id == MenusResourses.MENU_ID_DOWNLOADED_RECIPES)
			viewPager.setCurrentItem(1);
		
		else if(id == MenusResourses.MENU_ID_SETTINGS)
			bf.preference();
		
		else if(id == MenusResourses.MENU_ID_FEADBACK)
			bf.feadback();
		
		else if(id == MenusResourses.MENU_ID_ABOUT)
			bf.showAbout();
		
		else if(id == MenusResourses.MENU_ID_EXIT)
			bf.exit();
		
	}

	public void MainMenuOnClickShowMenu(MainMenu menu, String dataToClose) {}
	public void MainMenuOnMainMenuClose(MainMenu menu, String dataToClose) {}
	public void MainMenuOnMainMenuOpen(MainMenu menu, String dataToClose) {}

	/**
	 * Back in the menu acts like the system back button.
	 */
	public void MainMenuOnClickBack(MainMenu menu, String dataToClose) {
		onBackPressed();
	}
	
	public void MainMenuOnPreClickItem(int id, MainMenu menu, String dataToClose) {
		// Gives haptic feedback on each pre-click.
		bf.hapticVibrate();
	}
	
	/**
	 * Only builds the two runnables; they run when createList posts them.
	 */
	private void initVariables() {
		createList = new Runnable(){
			// Expects cache to hold content (parent entries with id and title), sub (arrays of
			// dishes keyed by the parent id as a string) and c_data, which goes to the controller.
			// Any exception stops the build and leaves the rows added so far.
			public void run() {
				try {
					onlineList.removeAllViews();
					JSONObject subDishes		= cache.getJSONObject("sub");
					JSONArray parentDishes		= cache.getJSONArray("content");
					cController.setCategoriesData(cache.getJSONArray("c_data"));

					for(int j = 0, len =  parentDishes.length(); j<len; j++){
						JSONObject parentDish	= parentDishes.getJSONObject(j);
						View v 					= inflater.inflate(R.layout.template_list, null);
						LinearLayout list 		= (LinearLayout)v.findViewById(R.id.listContent);
						ToggleButton toggle 	= (ToggleButton)v.findViewById(R.id.toggleButton1);
						toggle.setContentDescription("list_"+j);
						list.setTag("list_"+j);
						((TextView)v.findViewById(R.id.listName)).setText(parentDish.get("title")+"");
						
						// A parent with no entry in sub gets an empty section, which is hidden
						// below.
						if(subDishes.has(parentDish.getInt("id")+"")){
							JSONArray mainList 	= subDishes.getJSONArray(parentDish.getInt("id")+"");
							
							/* IF ITEMS IS EXIST */
							for(int i =0, l = mainList.length(); i<l; i++){
								JSONObject dish = mainList.getJSONObject(i);

								// Dishes already stored locally are skipped.
								if(dish != null && !dishesAdapter.checkDishFromCahce(dish.getInt("cat_id"))){

									View child;
									
									// A limited row is used when the controller is limited, the
									// dish has a positive file_size, the cache feature is off and
									// the parent id is not 12; such dishes are not queued. Every
									// other dish is queued for download at once; for example, a
									// file_size of 0 gives a normal, queued row.
									if(cController.isLimited() && dish.optInt("file_size") > 0 && !bf.isCacheEnabled() && parentDish.getInt("id") != 12){
										child = inflater.inflate(R.layout.cache_item_limited, null);
									} else {
										child = inflater.inflate(R.layout.cache_item, null);
										cController.addToDownload(dish.getInt("cat_id"));
									}
									
									TextView title = (TextView)child.findViewById(R.id.iName);
									CheckBox ch = (CheckBox)child.findViewById(R.id.iCheckBox);
									// The description holds the bare cat_id, which bindList and
									// the toggles parse back.
									ch.setContentDescription(dish.getInt("cat_id")+"");
									title.setText(dish.getString("name")+"");
									bindList(child);
									
									list.addView(child);
								}
							}
						}
						
						bindToggleButton(toggle);
						
						// Empty sections are hidden but still added, so section j keeps the tag
						// list_j.
						if(list.getChildCount() == 0)
							v.setVisibility(View.GONE);
						
						onlineList.addView(v);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
		};

		 /* create most parent view with child and keep last _id */
         createOfflineList = new Runnable(){
			// Groups cursor rows by PID into sections, inflating a new section view when a row's
			// PID differs from the previous row's. Rows that share a PID share a section only if
			// they are adjacent in the cursor.
			public void run() {
				try{
					offlineList.removeAllViews();
					Cursor c 		= rAdapter.getDishesFromCache();
					View view 		= inflater.inflate(R.layout.template_list, null);
					CategoryItem d	= null;
					// Starts at 0. A first row with PID 0 uses the initial view, which is never
					// added, and it gets no item row, since only rows with PID > 0 get one.
					int currentPid 	= 0;
					
					boolean hasLimited = false;
					
					if(c.moveToFirst()){
						Debug.i(TAG, "Founded " + c.getCount());
						while(!c.isAfterLast()){
							d = dishesAdapter.cursor2Item(c);
					    	Debug.w(TAG, "Current category " + d.getTitle() + " width pid " + d.getPID() + " at pos " + currentPid);

							if(currentPid != d.getPID()){	
								view = inflater.inflate(R.layout.template_list, null);
								CategoryItem parentDish = dishesAdapter.getDish(d.getPID());
										
								Debug.w(TAG, " Get dish " + parentDish.getTitle());
								TextView title = (TextView)view.findViewById(R.id.listName);
								title.setText(parentDish.getTitle());

								ToggleButton toggle = (ToggleButton)view.findViewById(R.id.toggleButton1);
								// The toggle is tagged with the id of the section's first child.
								toggle.setContentDescription("list_"+d.getId());
								bindToggleButton(toggle);
							}
							
							LinearLayout list 		= (LinearLayout)view.findViewById(R.id.listContent);
							// The tag is overwritten on every row, so it ends with the last
							// child's id.
							list.setTag("list_"+d.getId());
							
							if(d.getPID() > 0){
								View v 		= inflater.inflate(R.layout.cache_item, null);
								TextView t	= (TextView)v.findViewById(R.id.iName);
								CheckBox ch = (CheckBox)v.findViewById(R.id.iCheckBox);
								// The description is id_version, for example "42_3", and the tag
								// child_42 lets onRemove find the row.
								ch.setContentDescription(d.getId()+"_"+d.getVersion());
								t.setText(d.getTitle()+"");
								v.setTag("child_"+d.getId());

								// Each stored child is queued for update as it is built.
								cController.addToUpdate(d.getId(), d.getVersion());
								bindOfflineList(v);
								Debug.w(TAG, "Adding " + d.getTitle());
								list.addView(v);
								cController.setForUpdate(d.getId(), d.getVersion());
							}
							
							// The section is attached once, after its first row; later rows go
							// into the same view object and appear with it.
							if(currentPid != d.getPID()){
								currentPid 	= d.getPID();
								offlineList.addView(view);
							}
							
							// In limited mode, any row whose PID is not 12 marks the stored cache
							// for wiping.
							if(cController.isLimited() && d.getPID() != 12) hasLimited = true;
							
							c.moveToNext();
						}
						
						offlineList.postInvalidate();
						
						// Wipes every stored item, empties the lists and rebuilds a fresh
						// controller and its bindings as onCancel does, then hides the loading
						// dialog.
						if(hasLimited){
							rAdapter.removeAllItemFromCach();
							onlineList.removeAllViews();
							onlineList.invalidate();
							offlineList.removeAllViews();
							onlineListDisable.removeAllViews();
							
							lService.setCacheController(null);
							initCachController();
							bindView();
							
							bf.hideLoadingDialog();

						}

					} else {
						// With an empty cursor, the offline page stays empty.
						Debug.e(TAG, "No entries from cache founded");
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
	}
}
